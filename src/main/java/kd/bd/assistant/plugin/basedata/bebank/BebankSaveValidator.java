/*
 * Checks each bank's province and city text fields against its country when it is saved.
 * CountryHelper.isChina means both fields are required, CountryHelper.isHkOrMoOrTwn means only the
 * city is required, and any other country needs neither. Each missing field adds its own error, so
 * a mainland bank with both fields blank gets two messages.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 保存时
 * 对于中国大陆，省份、城市需要进行检查；对于港澳台，城市需要进行检查
 */
public class BebankSaveValidator extends AbstractValidator {

    public static final String BD_ASSISTANT_OPPLUGIN = "bd-assistant-opplugin";

    public static final String COUNTRY = "country";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject country = data.getDynamicObject(COUNTRY);
            String provinceTxt = data.getString("provincetxt");
            String cityTxt = data.getString("citytxt");
            // The country classification comes entirely from CountryHelper, which receives the
            // country as loaded, possibly null.
            boolean isChinaMainland = CountryHelper.isChina(country);
            if (isChinaMainland) {
                if (isEmpty(provinceTxt)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("省份（银企）字段不允许为空，请确认。", "BebankSaveValidator_1", BD_ASSISTANT_OPPLUGIN));
                }
                if (isEmpty(cityTxt)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("城市（银企）字段不允许为空，请确认。", "BebankSaveValidator_2", BD_ASSISTANT_OPPLUGIN));
                }
            } else {
                // For countries that are neither, a blank city is accepted without an error.
                if (isEmpty(cityTxt) && CountryHelper.isHkOrMoOrTwn(country)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("城市（银企）字段不允许为空，请确认。", "BebankSaveValidator_2", BD_ASSISTANT_OPPLUGIN));
                }
            }
        }
    }

    /**
     * Whitespace counts as empty: "  " trims to length 0 and returns true, as does null.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

}
