/*
 * Validates BOM entities on save, submit and audit, and does nothing for any other operation. Each
 * entity must have a create organization, a product material and a BOM type, and also a version
 * when the material or the type requires one. A filter list is then built from the organization's
 * control filter and the BOM's key fields, other records matching all of them are queried, and any
 * hits are reported as duplicates. Component entries are checked last, where a configuration code
 * must be filled exactly for the configured components. A per-call map caches the control filter
 * for each create organization.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.macc.common.helper.BomRouterHelper;
import kd.bd.sbd.business.pdm.helper.MaterialHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.sbd.utils.pdm.mftbom.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class CadBomOpValidate extends AbstractValidator {
    @Override
    public void validate() {
        // The operation key decides whether any check runs at all.
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs == null || objs.length <= 0) {
            return;
        }
        // Entities that share a create organization reuse one control filter. The cache lives only
        // for this call, and a null filter is cached as well and simply not added later.
        Map<Long, QFilter> ctrlFilterMap = new HashMap<>();
        if ("save".equalsIgnoreCase(operate)
                || "submit".equalsIgnoreCase(operate) || "audit".equalsIgnoreCase(operate)) {

            QFilter qFilter = null;

            QFilter qFilter1 = null;

            QFilter qFilter2 = null;

            QFilter qFilter3 = null;

            QFilter reqFilter = null;

            // One list is reused for all entities and cleared at the start of each one, so filters
            // never leak between BOMs.
            List<QFilter> qFilterList = new ArrayList<>();
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bom = obj.getDataEntity();
                if (bom == null){
                    continue;
                }
                IDataEntityType mainEntityType = bom.getDataEntityType();
                if (mainEntityType == null){
                    continue;
                }
                String entityKey = mainEntityType.getName();
                //重复性校验条件
                qFilterList.clear();
                //排除当前单据自身
                Long id = (Long) bom.getPkValue();
                // An unsaved BOM has pk 0, and nothing can clash with it yet, so no self-exclusion
                // filter is added. Otherwise the BOM's own record would always match itself.
                if (!"0".equalsIgnoreCase(id.toString())){
                    qFilter = new QFilter("id", "!=", id);
                    qFilterList.add(qFilter);
                }
                String ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(bom, "ctrlstrategy");
                // A blank control strategy takes the platform default for this entity type, or "5"
                // when there is none. The value is written back onto the entity being saved.
                if (StringUtils.isBlank(ctrlStrategy)) {
                    DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityKey);
                    if (defCtrlStrDO == null) {
                        ctrlStrategy = "5";
                    } else {
                        ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(defCtrlStrDO, "defaultctrlstrategy");
                    }
                    bom.set("ctrlstrategy", ctrlStrategy);
                }
                DynamicObject createOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "createorg");
                // A missing create organization ends every further check for this entity,
                // including the duplicate query and the entry checks.
                if (createOrg == null) {
                    this.addErrorMessage(obj,
                            String.format(
                                    ResManager.loadKDString("请填写“创建组织”。","CadBomOpValidate_0","bd-macc-opplugin",new Object[0])));
                } else {
                    Long orgId = (Long) createOrg.getPkValue();
                    if (!ctrlFilterMap.containsKey(orgId)) {
                        // The helper builds a filter on the organization's control scope for this
                        // entity type, so the duplicate search only covers records that this
                        // organization's control filter admits.
                        qFilter = BomRouterHelper.getOrgCtrlQfilter(Collections.singletonList(orgId), entityKey);
                        ctrlFilterMap.put(orgId, qFilter);
                    }
                    if (ctrlFilterMap.get(orgId)!=null) {qFilterList.add(ctrlFilterMap.get(orgId));}

                    DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "material");
                    if (material == null) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“产品编号”。","CadBomOpValidate_1","bd-macc-opplugin",new Object[0])));

                    }else {

                        // When the material has a master, the match is on material.masterid, so
                        // material records sharing one master count as the same product.
                        DynamicObject masterid = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(material, "masterid");
                        Long materId = DynamicObjDataUtil.getDynamicObjectPK(material);
                        String property = "material";
                        if (masterid!=null){
                            materId = DynamicObjDataUtil.getDynamicObjectPK(masterid);
                            property = "material.masterid";
                        }
                        qFilter = new QFilter(property, "=", materId);
                        qFilterList.add(qFilter);

                        DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
                        if (type == null) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“BOM类型”。","CadBomOpValidate_2","bd-macc-opplugin",new Object[0])));
                        } else {
                            qFilter1 = new QFilter("type", "=", type.getPkValue());
                            qFilterList.add(qFilter1);
                            Boolean isEnableMaterVersion = MaterialHelper.isEnableMaterialVersion(material);
                            Boolean isUseAuxpty = MaterialHelper.isUseAuxpty(material);
                            Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");
                            DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");

                            // A version is required if either the material enables versions or the
                            // BOM type is versioned. When neither applies and no version is given,
                            // the version is compared as 0.
                            if (version == null&&(isEnableMaterVersion||isVersion)) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("请填写“版本号”。","CadBomOpValidate_3","bd-macc-opplugin",new Object[0])));
                            } else {
                                Long versionPK = 0L;
                                if (version != null){
                                    versionPK =Long.parseLong(version.getPkValue().toString());
                                }
                                qFilter2 = new QFilter("version","=", versionPK);
                                qFilterList.add(qFilter2);

                                DynamicObject replace = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "replaceno");
                                // A blank replace number is compared as 0, so it matches other
                                // BOMs that have no replace number.
                                Long replacepk = 0L;
                                if (replace != null){
                                    replacepk =Long.parseLong(replace.getPkValue().toString());
                                }
                                reqFilter = new QFilter("replaceno","=", replacepk);
                                qFilterList.add(reqFilter);

                                DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");
                                // The auxiliary property narrows the match only when it is filled,
                                // or when the material does not use one (compared as 0). A
                                // material that uses an auxiliary property but has it blank adds
                                // no filter, so BOMs with any auxiliary value are matched.
                                if (auxpty != null||!isUseAuxpty) {
                                    Long auxptypk = 0L;
                                    if (auxpty != null){
                                        auxptypk =Long.parseLong(auxpty.getPkValue().toString());
                                    }
                                    qFilter2 = new QFilter("auxproperty","=", auxptypk);
                                    qFilterList.add(qFilter2);
                                }
                                Date synctime = bom.getDate("synctime");
                                // The sync time must match exactly, and a blank one matches only
                                // records whose sync time is also null.
                                if (synctime != null){
                                    qFilter3 = new QFilter("synctime","=", synctime);
                                    qFilterList.add(qFilter3);

                                }else {

                                    qFilter3 = new QFilter("synctime","is null", null);
                                    qFilterList.add(qFilter3);
                                }
                                DynamicObject manuorg = bom.getDynamicObject("manuorg");
                                // A blank production organization is compared as 0.
                                if (manuorg != null){
                                    qFilter3 = new QFilter("manuorg","=", manuorg.getPkValue());
                                    qFilterList.add(qFilter3);
                                }else {

                                    qFilter3 = new QFilter("manuorg","=", 0L);
                                    qFilterList.add(qFilter3);
                                }
                                // Here the list always holds at least the material, type, version,
                                // replace and manuorg filters. The guard therefore really turns on
                                // the entity key.
                                if (StringUtils.isNotBlank(entityKey) && !qFilterList.isEmpty()) {
                                    //查询生产组织、产品编号、BOM类型、版本号、替代号、辅助属性、同步时间均相同的其他BOM
                                    DynamicObjectCollection exists = QueryServiceHelper.query(entityKey,
                                                "id,number,createorg.name orgName",
                                                qFilterList.toArray(new QFilter[0]));
                                    // Each hit is formatted as number(orgName) and joined with
                                    // "、". For example, hits B001 in org A and B002 in org B give
                                    // "B001(A)、B002(B)".
                                    StringBuilder error = new StringBuilder();
                                    for (DynamicObject o : exists) {
                                        if (error.length() > 0) {
                                            error.append("、");
                                        }
                                        error.append(String.format("%s(%s)",
                                                o.getString("number"),
                                                o.getString("orgName")));
                                    }
                                    if (error.length() > 0) {
                                        // The first placeholder takes the create organization's
                                        // name, and the second takes the joined list of clashing
                                        // BOMs.
                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString(ResManager.loadKDString("在使用组织“%1$s”下存在“生产组织”、“产品编号”、“BOM类型”、“版本号”、“替代号”、“辅助属性”、“同步时间”相同的BOM数据“%2$s”，请至少修改一项。","CadBomOpValidate_9","bd-macc-opplugin",new Object[0]),"BOMSaveValidator_5","bd-macc-opplugin",new Object[0]),
                                                DynamicObjDataUtil.getDynamicObjectStringData(createOrg, "name"),
                                                error.toString()));
                                    }
                                }

                                // Entry checks run whether or not a duplicate was found, but only
                                // once the header has passed the material, type and version
                                // checks.
                                DynamicObjectCollection entryCol = bom.getDynamicObjectCollection("entry");
                                for (int i = 0; i < entryCol.size(); i++) {
                                    DynamicObject entry = entryCol.get(i);
                                    DynamicObject entryMatObj = entry.getDynamicObject("entrymaterial");
                                    if (entryMatObj == null) {
                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%s行，组件编号为空，请填写组件编号。",
                                                "CadBomOpValidate_10", "bd-macc-opplugin", new Object[0]), i + 1));
                                        // The loop stops at the first row with no component, so
                                        // that row's message is the only one reported from the
                                        // entries.
                                        break;
                                    }
                                    String configproperties = entryMatObj.getString("configproperties");
                                    DynamicObject entryConfigCode = entry.getDynamicObject("entryconfiguredcode");

                                    // The purpose comes from the header's BOM type, so the same
                                    // decision applies to every row.
                                    String purpose = type.getString("purpose");
                                    // 用途为B时无需校验配置号
                                    boolean isPurposeBomVersion = CadEmptyUtils.isEmpty(purpose) || !"B".equals(purpose);
                                    if (isPurposeBomVersion) {
                                        // Following the error texts, a component whose material
                                        // has config property "2" must carry a configuration code,
                                        // and any other component must not. Both rules are skipped
                                        // when the type's purpose is "B".
                                        if ("2".equals(configproperties) && entryConfigCode == null) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行，组件编号“%2$s”对应物料为配置件，请填写“配置号”。"
                                                    , "CadBomOpValidate_11", "bd-macc-opplugin", new Object[0]), i + 1, entryMatObj.getString("number")));
                                        } else if (!"2".equals(configproperties) && entryConfigCode != null) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行，组件编号“%2$s”对应物料为非配置件，请勿填写“配置号”。"
                                                    , "CadBomOpValidate_12", "bd-macc-opplugin", new Object[0]), i + 1, entryMatObj.getString("number")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves organization ids for a control strategy. The control view comes from the entity
     * type's control view setting, or id 16 when none is set. Strategy "5" returns every
     * organization in that view, and "6" returns subordinate organizations of parentId in the
     * view. Any other strategy returns an empty list.
     */
    private List<Long> getOrgRanges(String entityType, String ctrlStrategy, Long parentId) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
        Long viewId;
        if (ctrlView == null) {
            viewId = 16L;
        } else {
            viewId = DynamicObjDataUtil.getDynamicObjectPK(ctrlView);
        }
        if (StringUtils.equalsIgnoreCase(ctrlStrategy, "5")) {
            return OrgUnitServiceHelper.getAllOrgByViewId(viewId, false);
        } else if (StringUtils.equalsIgnoreCase(ctrlStrategy, "6")) {
            List<Long> useorgList = new ArrayList<>();
            useorgList.add(parentId);
            return OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, useorgList, true);
        }
        return new ArrayList<>();
    }
}
