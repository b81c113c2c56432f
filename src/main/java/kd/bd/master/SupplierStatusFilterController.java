/*
 * Adds a supplier-status condition to supplier base-data lists and pickers.
 * buildBaseDataCoreFilter returns without adding a filter when custom parameters ask for all
 * suppliers. Otherwise it finds which form entity the lookup comes from and loads a cached
 * bd_billquerycontrol record for that entity and bd_supplier. It then restricts supplier_status to
 * that record's whitelist, or to SupplierStatusConst.SUPPLIERSTATUS_NORMAL when no record exists.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.List;

import kd.bd.master.consts.SupplierStatusConst;
import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class SupplierStatusFilterController extends AbstractBasedataController {

    private static final long serialVersionUID = 1L;

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {

        Object showAllListSupplier = event.getListShowParameter().getCustomParam("showAllListSupplier");
        Object setShowAll = event.getListShowParameter().getCustomParam("setSupStatusShowAll");

        String entityType = "bd_supplier";

        // 指定显示全部时不按供应商状态过滤
        if ((setShowAll != null && "true".equals(setShowAll.toString()))
                || (showAllListSupplier != null)
                && Boolean.parseBoolean(showAllListSupplier.toString())) {
            return;
        }

          // Only lookups use the calling form's entity: originFormId, replaced by the field's own
          // view entity during fuzzy search, with bd_supplier as the fallback when empty;
          // non-lookup lists keep bd_supplier.
          if (event.getListShowParameter().isLookUp()) {
              // 取来源表单标识
              entityType = (String) event.getListShowParameter().getCustomParam("originFormId");

              /**
               * 模糊查询时，取字段所在界面的实体标识
               */
              if (BasedataControllerSourceEnum.FUZZY.equals(event.getSourceEnum())) {
                  BasedataEdit dt = (BasedataEdit) event.getSource();
                  entityType = dt.getView().getEntityId();
              }

              if ( StringUtils.isEmpty(entityType)) {
                  entityType = "bd_supplier"; // 未取到时默认为供应商
              }
          }

        /**
         * 从缓存中获取单据与基础资料对应类型的限制设置
         * 无限制设置时使用默认的供应商状态过滤
         */
        DynamicObject billquerycontrol = BusinessDataServiceHelper.loadSingleFromCache("bd_billquerycontrol",
                new QFilter[] { new QFilter("object", "=", entityType),
                        new QFilter("basedatatype", "=", "bd_supplier") });

        // A record with an empty whitelist adds no status filter at all, unlike a missing record,
        // which falls back to the normal status.
        if (billquerycontrol != null) {
            DynamicObjectCollection supwhitelist = billquerycontrol.getDynamicObjectCollection("supwhitelist");
            if (supwhitelist != null && supwhitelist.size() > 0) {
                List<Long> ids = new ArrayList<>(supwhitelist.size());
                for (DynamicObject supplierStaus : supwhitelist) {
                    // Each whitelist row holds its status id in fbasedataid_id.
                    ids.add(supplierStaus.getLong("fbasedataid_id"));
                }
                event.getQfilters().add(new QFilter("supplier_status", "in", ids));
            }
        }else {
            event.getQfilters().add(new QFilter("supplier_status", "in", SupplierStatusConst.SUPPLIERSTATUS_NORMAL));
        }
    }
}
