/*
 * Drives the edit form of a lot code item, whose entry rows each pick an applicable bill and a
 * field on that bill. Clicking the field cell builds a field tree of the current row's bill,
 * shaped by the item's type, and opens it in the "bd_selectfield" modal. Its close callback, keyed
 * by "billfieldname", checks the chosen field's property class against the item type and writes
 * the field id, caption and entry id back into that same row. The "appbill" F7 hides bills already
 * chosen, changing a row's bill clears its field, and changing "type" rebuilds the entry.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.sbd.business.helper.BillTreeBuildParameter;
import kd.bd.sbd.business.helper.EntityParseHelper;
import kd.bd.sbd.business.helper.LotCodeEntityParseHelper;
import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 批号编码项编辑插件
 */
public class LotCodeItemEditPlugin extends AbstractBasePlugIn implements ClickListener, ItemClickListener, BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        // Hides "pagepanel" whenever the bound record has no modifier; only afterDoOperation shows
        // it again.
        super.afterBindData(e);
        Object modifier = this.getModel().getValue("modifier");
        if (modifier == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"pagepanel"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After any operation, reveals "pagepanel" once a modifier is present; nothing in this
        // class hides it again while the form stays open.
        Object modifier = this.getModel().getValue("modifier");
        if (modifier != null) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"pagepanel"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three keys get click events, but click acts only on "billfieldname".
        this.addClickListeners(new String[]{"entryentity", "appbill", "billfieldname"});
        BasedataEdit edit = (BasedataEdit)this.getControl("appbill");
        // Routes the bill F7 through beforeF7Select so the list can leave out bills used on other
        // rows.
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        // The key is lowercased before matching, so a control key in any letter case still reaches
        // the "billfieldname" branch.
        String sourceKey = source.getKey().toLowerCase();
        switch (sourceKey) {
            case "billfieldname":
                this.createAppBillFieldList();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // Keeps at least one row: deleting the last one creates a blank row and selects it, so the
        // current row index read by createAppBillFieldList and closedCallBack refers to an
        // existing row.
        if (entry == null || entry.size() == 0) {
            this.getModel().createNewEntryRow("entryentity");
            EntryGrid eg = (EntryGrid)this.getControl("entryentity");
            eg.selectRows(0);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit)e.getSource();
        switch (edit.getKey()) {
            case "appbill":
                // Numbers come from every row, the current row included; e.g. rows holding bills X
                // and Y make the F7 list exclude X and Y. With no bills chosen yet, no filter is
                // added.
                List<String> numbers = this.getAllAppBillNumbers();
                if (numbers.size() > 0) {
                    QFilter filter = new QFilter("number", "not in", numbers.toArray());
                    ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
                    param.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        switch (propName) {
            case "type":
                // 编码项类型变化时，清空分录，文本、日期和序号类型默认生成一行分录
                this.getModel().deleteEntryData("entryentity");
                // The entry is always emptied first; a new row is added only for the three listed
                // types, and any other type leaves the entry empty.
                String type = (String)this.getModel().getValue("type");
                if (LotCodeItemTypeEnum.TXT.getValue().equals(type) || LotCodeItemTypeEnum.DATE.getValue().equals(type)
                        || LotCodeItemTypeEnum.SEQ.getValue().equals(type)) {
                    this.getModel().createNewEntryRow("entryentity");
                }
                break;
            case "appbill":
                for (ChangeData changeData : valueSet) {
                    int rowIndex = changeData.getRowIndex();
                    // Each changed row loses its field caption, since that field was picked from
                    // the tree of the previous bill.
                    this.getModel().setValue("billfieldname", null, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 获取发起回调控件标识
        String sourceFldKey = closedCallBackEvent.getActionId();
        // 获取返回数据
        Object returnData = closedCallBackEvent.getReturnData();
        // 字段选择页面数据回调处理
        if ("billfieldname".equalsIgnoreCase(sourceFldKey) && StringUtils.isNotNull(returnData)) {
            // 返回数据
            String fieldId = returnData.toString();
            // 当前分录行索引
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // 适用单据
            DynamicObject appBillDO = (DynamicObject)this.getModel().getValue("appbill", rowIndex);
            // Uses the bill of the row that is current now, the same row whose bill built the tree
            // before the picker opened.
            String appBill = appBillDO.getString("number");
            MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(appBill);
            // 获取单据字段（如果字段标识以billhead开头，表示单据头，否则表示单据体。）
            if (fieldId.indexOf('.') > 0) {
                // 单据头/单据体
                String firstProp = fieldId.substring(0, fieldId.indexOf('.'));
                // 字段标识
                fieldId = fieldId.substring(fieldId.indexOf('.') + 1);
                // Only the text before the first dot is taken as the owner. E.g.
                // "billentry.material.name" stores entryentityid "billentry" and leaves fieldId
                // "material.name", while a "billhead." prefix clears entryentityid.
                if(!"billhead".equals(firstProp)) {
                    this.getModel().setValue("entryentityid", firstProp, rowIndex);
                }else {
                    this.getModel().setValue("entryentityid", null, rowIndex);
                }
            }
            String[] split = fieldId.split("\\.");
            // A path of more than three segments is rejected with a tip and nothing is written to
            // the row; "material.group.name" has three and passes.
            if (split.length > 3) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持选择单据上3级以上的引用属性。", "SBD-W-080400", "bd-sbd-formplugin"));
                return;
            }
            Object o = null;
            // The first segment is looked up on the bill; each later one on the base data entity
            // of the property found before it. Reaching a FlexProp ends the walk and treats the
            // field as text. E.g. "material.name" finds "material", then "name" on the material's
            // entity.
            for (int i = 0; i < split.length; i++) {
                if (i == 0) {
                    o = srcbillMainType.findProperty(split[i]);
                } else if (o instanceof FlexProp) {
                    o = new TextProp();
                    break;
                } else {
                    // 获取基础资料类型
                    String baseEntityId = ((BasedataProp)o).getBaseEntityId();
                    o = MetadataServiceHelper.getDataEntityType(baseEntityId).findProperty(split[i]);
                }
            }
            // 编码项属性类型
            String type = (String)this.getModel().getValue("type");
            // With no item type set, the callback returns before any value is written.
            if (StringUtils.isBlank(type)) {
                return;
            }
            // 校验编码项类型和字段类型
            switch (type) {
                // "A" accepts only TextProp, "B" only DateProp and "C" only IntegerProp; any other
                // code accepts any property. A mismatch shows a tip and leaves the row as it was.
                case "A":
                    if (!(o instanceof TextProp)) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能选择文本类型属性。", "SBD-W-500765", "bd-sbd-formplugin"));
                        return;
                    }
                    break;
                case "B":
                    if (!(o instanceof DateProp)) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能选择日期类型属性。", "SBD-W-755005", "bd-sbd-formplugin"));
                        return;
                    }
                    break;
                case "C":
                    if (!(o instanceof IntegerProp)) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能选择数字类型属性。", "SBD-W-668604", "bd-sbd-formplugin"));
                        return;
                    }
                    break;
                default:
                    break;
            }
            // 完整标签
            String fieldCaption = EntityParseHelper.buildPropFullCaption(srcbillMainType, fieldId);
            // fieldId is the path with its owner prefix removed, and the caption is built from the
            // bill's type using that same path.
            this.getModel().setValue("billfieldid", fieldId, rowIndex);
            this.getModel().setValue("billfieldname", fieldCaption, rowIndex);
        }
    }

    /**
     * 创建适用单据字段数据源列表。可通过树形展开字段树
     */
    private void createAppBillFieldList() {
        // 当前分录行索引
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // 适用单据
        DynamicObject appBillDO = (DynamicObject)this.getModel().getValue("appbill", rowIndex);
        // The picker needs a bill with a primary key on the current row; otherwise a tip is shown
        // and no form opens.
        if (appBillDO == null || appBillDO.getPkValue() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择适用单据。", "LotCodeItemEditPlugin_0", "bd-sbd-formplugin"));
            return;
        }
        String appBill = appBillDO.getString("number");
        MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(appBill);
        // 类型
        String type = (String)this.getModel().getValue("type");// 编码项属性类型
        // The item type selects a property instance (text to TextProp, date to DateTimeProp,
        // sequence to EntryProp) that goes to the tree builder; an unmatched type leaves it null.
        Object o = null;
        if (StringUtils.isEmpty(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择属性类型。", "LotCodeItemEditPlugin_1", "bd-sbd-formplugin"));
            return;
        }
        if (LotCodeItemTypeEnum.TXT.getValue().equals(type)) {
            // 文本
            o = new TextProp();
        } else if (LotCodeItemTypeEnum.DATE.getValue().equals(type)) {
            // 日期
            o = new DateTimeProp();
        } else if (LotCodeItemTypeEnum.SEQ.getValue().equals(type)) {
            // 序号
            o = new EntryProp();
        }
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(appBillMainType, null, (IDataEntityProperty)o);
        TreeNode appBillNode = LotCodeEntityParseHelper.buildBillTreeNodes(parameter);
        List<TreeNode> children = appBillNode.getChildren();
        // A root without children is shown directly, with no pruning.
        if (children == null) {
            // 显示字段选择页面
            this.showSelectFieldForm(appBillNode, "billfieldname");
            return;
        }
        // 移除单据体物料下的编码、名称字段
        for (TreeNode child : children) {
            // Under the "billentry" node, the "material" node loses its "material.number" and
            // "material.name" children, so neither can be picked.
            if ("billentry".equals(child.getId())) {
                List<TreeNode> children1 = child.getChildren();
                if (children1 == null) {
                    continue;
                }
                for (TreeNode treeNode : children1) {
                    if ("material".equals(treeNode.getId())) {
                        List<TreeNode> children2 = treeNode.getChildren();
                        children2.removeIf(next -> "material.number".equals(next.getId()));
                        children2.removeIf(next -> "material.name".equals(next.getId()));
                    }
                }
            }
        }
        // 显示字段选择页面
        this.showSelectFieldForm(appBillNode, "billfieldname");
    }

    /**
     * 已选适用单据
     *
     * @return 适用单据编码
     */
    private List<String> getAllAppBillNumbers() {
        // getDataEntity(true) reads every entry row; rows with an empty bill number are skipped,
        // and repeated numbers are kept.
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<String> billIds = new ArrayList();
        if (entry != null && entry.size() > 0) {
            entry.forEach(p -> {
                String number = p.getString("appbill.number");
                if (StringUtils.isNotEmpty(number)) {
                    billIds.add(number);
                }
            });
        }
        return billIds;
    }

    /**
     * 显示字段选择页面，可通过树形展开字段树
     *
     * @param billNode 单据字段树根节点
     * @param fieldCtrlKey 回调标识
     */
    private void showSelectFieldForm(TreeNode billNode, String fieldCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bd_selectfield");
        // The tree goes to the modal as JSON in the "treenodes" custom param.
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // fieldCtrlKey becomes the callback action id that closedCallBack compares with
        // "billfieldname".
        showParameter.setCloseCallBack(new CloseCallBack(this, fieldCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Clears the changed flag after a copy, so the copied values alone do not count as an
        // edit.
        this.getModel().setDataChanged(false);
    }

}
