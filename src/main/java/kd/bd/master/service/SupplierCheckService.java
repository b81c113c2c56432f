/*
 * Checks supplier data entities for uniqueness before save or other operations, as the
 * MatserCheckInf implementation. The two-argument entry points pass to private methods, where
 * CheckDataUtil checks each entity and fills grouping maps. Then one duplicate query is run
 * against bd_supplier for each group. An operate of exactly "save" selects the save error
 * messages, and any other value selects the submit ones. The one-argument methods do no checking.
 */
package kd.bd.master.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.enums.MasterUniquenessError;
import kd.bd.master.enums.QFilterType;
import kd.bd.master.helper.MasterValidatorCfgHelper;
import kd.bd.master.inf.MatserCheckInf;
import kd.bd.master.util.CheckDataUtil;
import kd.bd.master.vo.ErrorVo;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 供应商的校验服务
 */
@SdkDeprecated
public class SupplierCheckService implements MatserCheckInf {

    private static final Log logger = LogFactory.getLog(SupplierCheckService.class);

    /**
     * One helper instance, used for every check this service runs.
     */
    private CheckDataUtil checkDataUtil = new CheckDataUtil();

    @Override
    @Deprecated
    public List<ErrorVo> checkPersonData(List<ExtendedDataEntity> datas) {
        // Returns null rather than an empty list, so callers of the old signature must handle
        // null.
        return null;
    }

    @Override
    @Deprecated
    public List<ErrorVo> checkOtherData(List<ExtendedDataEntity> datas) {
        return null;
    }

    @Override
    public List<ErrorVo> checkOtherData(List<ExtendedDataEntity> datas, String operate) {
        return checkNoPersonTypeData(datas, operate);
    }

    @Override
    public List<ErrorVo> checkPersonData(List<ExtendedDataEntity> datas, String operate) {
        return checkPersonTypeData(datas, operate);
    }

    // 对对象添加的校验，实现接口的相关功能
    private List<ErrorVo> checkNoPersonTypeData(List<ExtendedDataEntity> entryData,
        String operate) {
        // entryData must be non-null, because size() is called for logging before any null check.
        List<ErrorVo> result = new ArrayList<>();

        // 记录数据条数
        logger.info("SupplierCheckService.checkNoPersonTypeData dataEntities sise:"
            + entryData.size());

        // 校验数据，如重复性校验的数据放到这里做校验，如果对象有特殊的内容对内容判空等，也放到这里
        result.addAll(checkData(entryData, operate));

        return result;
    }

    // 对人员类型的主数据添加的校验，实现接口实现的功能
    private List<ErrorVo> checkPersonTypeData(List<ExtendedDataEntity> entryData,
        String operate) {
        List<ErrorVo> result = new ArrayList<>();

        // The same precondition holds here: a null list fails on size() before
        // validatePersonData's guard.
        logger.info("SupplierCheckService.checkPersonTypeData dataEntities sise:"
            + entryData.size());

        // 组装数据，获得重复性校验的数据和对象中特殊的数据
        result.addAll(validatePersonData(entryData, operate));
        return result;
    }

    /**
     * 人员类型的主数据的校验
     *
     * @param exitDatas 需要校验的单据
     * @return 校验后的错误提示
     */
    private List<ErrorVo> validatePersonData(List<ExtendedDataEntity> exitDatas,
        String operate) {
        List<ErrorVo> result = new ArrayList<>();

        // A null or empty list yields an empty error list and no queries.
        if (exitDatas != null && exitDatas.size() > 0) {
            // 用于保存综合数据
            Map<Object, Set<String>> numberMap = new HashMap<>();
            // Holds the entities whose name and ID-number pair must be checked, with the string
            // chosen by constructPersonTypeData.
            Map<ExtendedDataEntity, String> nameAndIdnos =
                new HashMap<ExtendedDataEntity, String>(exitDatas.size());
            // The ids of all the entities are passed to every duplicate query together with the
            // entities themselves.
            List<Long> ids = new ArrayList<>(exitDatas.size());

            for (ExtendedDataEntity extendedDataEntity : exitDatas) {
                ids.add(extendedDataEntity.getDataEntity().getLong("id"));
                result.addAll(
                    checkDataUtil.constructPersonTypeData(numberMap, nameAndIdnos, extendedDataEntity, operate));
            }

            if (numberMap != null && numberMap.size() > 0) {
                for (Map.Entry<Object, Set<String>> entry : numberMap.entrySet()) {
                    // operate must be non-null; for example "submit" fails this test and so
                    // selects ORGNUMBEREXITSUMBIT.
                    if (operate.equals("save")) {
                        result.addAll(checkDataUtil.queryDuplicatedData(entry, exitDatas, ids, QFilterType.EXITNUMBER,
                            "bd_supplier", "number", MasterUniquenessError.ORGNUMBEREXIT));
                    } else {
                        result.addAll(checkDataUtil.queryDuplicatedData(entry, exitDatas, ids, QFilterType.EXITNUMBER,
                            "bd_supplier", "number", MasterUniquenessError.ORGNUMBEREXITSUMBIT));
                    }
                }
            }

            // The name and ID-number check is one query over the whole map, not one per entry.
            if (nameAndIdnos != null && nameAndIdnos.size() > 0) {
                if (operate.equals("save")) {
                    result.addAll(checkDataUtil.queryNameAndIdnoDuplicatedData(nameAndIdnos, ids, exitDatas,
                        "bd_supplier", MasterUniquenessError.NAMEANDIDCARDEXIT));
                } else {
                    result.addAll(checkDataUtil.queryNameAndIdnoDuplicatedData(nameAndIdnos, ids, exitDatas,
                        "bd_supplier", MasterUniquenessError.NAMEANDIDCARDEXITSUMBIT));
                }
            }

        }
        return result;
    }

    /**
     * 非人员类型的主数据的校验
     *
     * @param exitDatas 需要校验的单据
     * @return 校验后的错误提示
     */
    private List<ErrorVo> checkData(List<ExtendedDataEntity> exitDatas, String operate) {
        List<ErrorVo> result = new ArrayList<>();
        // 供应商有编码和名称校验
        if (exitDatas != null && exitDatas.size() > 0) {
            List<Long> ids = new ArrayList<>(exitDatas.size());
            // 用于保存综合数据
            Map<Object, Set<String>> numbers = new HashMap<>();
            // Filled only for entities that constructExitData decides need a name check.
            Map<Object, Set<String>> names = new HashMap<>();

            // 获得该主数据名称是否需要校验，如果名称已经方案中的参数设置为不需要，名称重复时将不进行重复性校验所直接过

            boolean checkName = MasterValidatorCfgHelper.getValidatorResult("bd_supplier",
                operate.equals("save") ? "sup_name_save" : "sup_name_submit", operate);

            // Each call adds this entity's own errors and extends ids, numbers and names for the
            // batch queries below.
            for (ExtendedDataEntity extendedDataEntity : exitDatas) {
                result.addAll(
                    checkDataUtil.constructExitData(ids, numbers, names, extendedDataEntity, checkName, operate));
            }

            if (numbers != null && numbers.size() > 0) {
                // One duplicate-number query per group, so the number of queries grows with the
                // number of distinct keys.
                for (Map.Entry<Object, Set<String>> entry : numbers.entrySet()) {
                    if (operate.equals("save")) {

                        result.addAll(checkDataUtil.queryDuplicatedData(entry, exitDatas, ids, QFilterType.EXITNUMBER,
                            "bd_supplier", "number", MasterUniquenessError.ORGNUMBEREXIT));
                    } else {
                        result.addAll(checkDataUtil.queryDuplicatedData(entry, exitDatas, ids, QFilterType.EXITNUMBER,
                            "bd_supplier", "number", MasterUniquenessError.ORGNUMBEREXITSUMBIT));
                    }
                }
            }

            // When the name check is off, duplicate names are never queried, whatever names holds.
            if (checkName) {
                if (names != null && names.size() > 0) {
                    for (Map.Entry<Object, Set<String>> entry : names.entrySet()) {
                        if (operate.equals("save")) {
                            result.addAll(checkDataUtil.queryDuplicatedData(entry, exitDatas, ids, QFilterType.ExitNAME,
                                "bd_supplier", "name", MasterUniquenessError.ORGNAMEEXIT));
                        } else {
                            result.addAll(checkDataUtil.queryDuplicatedData(entry, exitDatas, ids, QFilterType.ExitNAME,
                                "bd_supplier", "name", MasterUniquenessError.ORGNAMEEXITSUMBIT));
                        }
                    }
                }
            }
        }
        return result;
    }

}
