/*
 * Opens forms for a plugin and keeps the links between expense items and bill types or layouts.
 * showPage routes a parameter map by form type to showWebForm or showWebBase, which fill a show
 * parameter and hand off to openPage. saveRelation4ExpenseItem reads the rows selected in the main
 * list, deletes the items' existing bill-type links, and writes one link per item and bill type
 * pair. It then rewrites the joined bill type names onto each item. selectedBillType goes the
 * other way: it loads existing links, can fall back to the nearest linked ancestor's links for a
 * new item, and selects the matching list rows.
 */
package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.plugin.constant.bankaccount.BdFreeChoiceConst;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ExpenseItemUtils {

	/**
	 * Used only by getSubLevle, to log each recursive call.
	 */
	private static final Log logger = LogFactory.getLog(ExpenseItemUtils.class);

	/**
	 * 模板ID
	 */
	public static final String FORM_ID = "formId";
	/**
	 * 模板名称
	 */
	public static final String FORM_NAME = "formName";
	/**
	 * 打开方式
	 */
	public static final String SHOW_TYPE = "showType";
	/**
	 * 是否需要回调
	 */
	public static final String NEED_CALLBACK = "needCallBack";
	/**
	 * 模板类型
	 */
	public static final String FORM_TYPE = "formType";
	/**
	 * pc端显示列表模板
	 */
	public static final String WEB_LIST_TEMPLATE = "bos_list";
	/**
	 * pc端树形列表模板
	 */
	public static final String WEB_TREE_LIST_TEMPLATE = "bos_treelist";
	/**
	 * 移动端 单据模板
	 */
	public static final String MOBILE_ER_LIST_BILL_TEMPLATE = "er_billtemplate";
	/**
	 * 移动端 基础资料模板
	 */
	public static final String MOBILE_ER_LIST_BASE_TEMPLATE = "er_basetemplate";

	/**
	 * 页面打开的目标容器
	 */
	public static final String TARGET_KEY = "_submaintab_";
	/**
	 * 自定义参数
	 */
	public static final String CUSTOM_PARAM = "customParam";

	private ExpenseItemUtils() {

	}

	/**
	 * 按模板类型打开页面
	 * 
	 * @param paramMap
	 * @param formPlugin
	 */
	public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
		// Without a form id nothing is opened.
		if (paramMap.get(FORM_ID) == null) {
			return;
		}
		// The form type defaults to 1. A value of 1 opens a general form and 7 a base-data form;
		// any other string matches no case and opens nothing.
		String formType = "1";
		if (paramMap.get(FORM_TYPE) != null) {
			formType = (String) paramMap.get(FORM_TYPE);
		}
		switch (formType) {
		case "1":
			showWebForm(paramMap, formPlugin);
			break;
		case "7":
			showWebBase(paramMap, formPlugin);
			break;

		}

	}

	/**
	 * Unlike the map-based overload, this sets no target key, caption or permission flag and
	 * returns the page id of the shown form; customParam must not be null, since putAll is called
	 * on it.
	 */
	public static String showPage(String formId, ShowType showType, AbstractFormPlugin formPlugin, CloseCallBack callBack,
			Map<String, Object> customParam) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		if (null != callBack) {
			formShowParameter.setCloseCallBack(callBack);
		}
		formShowParameter.getOpenStyle().setShowType(showType);
		formShowParameter.getCustomParams().putAll(customParam);
		formPlugin.getView().showForm(formShowParameter);
		return formShowParameter.getPageId();
	}

	/**
	 * pc端 显示表单
	 * 
	 * @param paramMap
	 * @param formPlugin
	 */
	public static void showWebForm(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
		// 表单ID
		String formId = (String) paramMap.get(FORM_ID);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		// 打开方式
		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
		showParameter.getOpenStyle().setShowType(showType);
		showParameter.getOpenStyle().setTargetKey(TARGET_KEY);
		openPage(showParameter, paramMap, formPlugin);
	}

	/**
	 * pc端 显示基础页面
	 * 
	 * @param paramMap
	 * @param formPlugin
	 */
	public static void showWebBase(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
		String formId = (String) paramMap.get(FORM_ID);
		// Same steps as showWebForm, but with BaseShowParameter in place of FormShowParameter.
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId(formId);
		// 打开方式
		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
		showParameter.getOpenStyle().setShowType(showType);
		showParameter.getOpenStyle().setTargetKey(TARGET_KEY);
		openPage(showParameter, paramMap, formPlugin);

	}

	/**
	 * 打开页面(参数设置)
	 * 
	 * @param showParameter
	 * @param paramMap
	 * @param formPlugin
	 */
	private static void openPage(FormShowParameter showParameter, Map<String, Object> paramMap,
			AbstractFormPlugin formPlugin) {
		// 名称
		if (paramMap.get(FORM_NAME) != null) {
			showParameter.setCaption((String) paramMap.get(FORM_NAME));
		}

		// 回调
		Boolean needCallBack = (Boolean) ObjectUtils.defaultIfNull(paramMap.get(NEED_CALLBACK), Boolean.FALSE);
		String formId = (String) paramMap.get(FORM_ID);
		if (needCallBack) {
			showParameter.setCloseCallBack(new CloseCallBack(formPlugin, formId));
		}

		// 自定义参数
		if (paramMap.get(CUSTOM_PARAM) != null) {
			// Custom params are merged into the show parameter's own map, so keys given here
			// replace any already there; the value must be a Map.
			@SuppressWarnings("unchecked")
			Map<String, Object> customParam = (Map<String, Object>) paramMap.get(CUSTOM_PARAM);
			showParameter.getCustomParams().putAll(customParam);
		}
		// 注册权限
		showParameter.setHasRight(true);
		// 打开页面
		formPlugin.getView().showForm(showParameter);

	}

	/**
	 * 保存单据类型与费用项目的关联关系
	 *
	 * @param expenseItemPks
	 *            费用项目
	 */
	public static void saveRelation4ExpenseItem(Object[] expenseItemPks, IFormView view) {
		// An empty item array does nothing: no delete and no save.
		if (expenseItemPks.length > 0) {
			BillList assignList = (BillList) view.getControl(BdFreeChoiceConst.LIST_KEY);
			ListSelectedRowCollection selectedRows = assignList.getSelectedRows();
			// 删除所有关联的单据类型关联
			deleteRelation4ExpenseItem(expenseItemPks);
			// 选择了数据则保存关联，没有选择数据则清空关联
			if (!selectedRows.isEmpty()) {
				// The old links were deleted just before this call, so the save writes the full
				// new set rather than a difference.
				saveRelation(expenseItemPks, selectedRows);
			} else {
				// With no rows selected, no links are written, and the empty array clears the
				// relbilltype text on each item.
				Object[] billTypePks = {};
				updateBillTypeStr(expenseItemPks, billTypePks);
			}
		}
	}

	/**
	 * 删除费用项目和单据类型的关联
	 * 
	 * @param expenseItemPks
	 */
	@SdkDeprecated
	public static void deleteRelation4ExpenseItem(Object[] expenseItemPks) {
		// Removes every er_expenseitembill row whose expense item is in the array, whatever its
		// bill type.
		DeleteServiceHelper.delete("er_expenseitembill",
				new QFilter[] { new QFilter("expenseitem.id", "in", expenseItemPks) });
	}

	/**
	 * 删除费用项目和单据布局的关联
	 * 
	 * @param expenseItemPks
	 */
	public static void deleteLayOutRelation4ExpenseItem(Object[] expenseItemPks) {
		// saveLayOutRelation does not delete first, so a caller replacing layout links runs this
		// before it.
		DeleteServiceHelper.delete("er_expenseitemlayout",
				new QFilter[] { new QFilter("expenseitem.id", "in", expenseItemPks) });
	}

	/**
	 * 保存关联的单据类型
	 *
	 * @param expenseItemPks
	 *            费用项目ID
	 * @param selectedRows
	 *            选中单据类型行
	 */
	private static void saveRelation(Object[] expenseItemPks, ListSelectedRowCollection selectedRows) {
		if (!selectedRows.isEmpty()) {
			// Turns the selected rows into their primary keys and passes them to the public
			// overload.
			saveRelation(expenseItemPks, selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
					.collect(Collectors.toList()).toArray());
		}
	}

	/**
	 * 保存关联
	 *
	 * @param expenseItemPks
	 *            费用项目ID
	 * @param billTypePks
	 *            单据类型ID
	 */
	@SdkDeprecated
	public static void saveRelation(Object[] expenseItemPks, Object[] billTypePks) {
		// Writes the cross product: 2 items and 3 bill types give 6 records, each enabled, with
		// status A and the current org as creator, saved in one call. Existing links are not
		// checked, which is why saveRelation4ExpenseItem deletes them first.
		if (billTypePks.length > 0) {
			List<DynamicObject> relationColl = new ArrayList<>();
			for (Object expenseItemId : expenseItemPks) {
				for (Object billTypePK : billTypePks) {
					DynamicObject expenseItembill = BusinessDataServiceHelper.newDynamicObject("er_expenseitembill");
					expenseItembill.set("expenseitem_id", expenseItemId);
					expenseItembill.set("billtype_id", billTypePK);
					expenseItembill.set("createOrg", RequestContext.get().getOrgId());
					expenseItembill.set("enable", 1);
					expenseItembill.set("status", BillStatus.A.toString());
					relationColl.add(expenseItembill);
				}
			}
			// save
			SaveServiceHelper.save(relationColl.toArray(new DynamicObject[0]));
		}
		// Runs even when billTypePks is empty, in which case it clears the name text.
		updateBillTypeStr(expenseItemPks, billTypePks);
	}

	/**
	 * 保存关联
	 * 
	 * @param expenseItemPks
	 * @param layOutPks
	 */
	public static void saveLayOutRelation(Object[] expenseItemPks, Object[] layOutPks) {
		// Same cross product as saveRelation, but into er_expenseitemlayout with a layout id, and
		// no name text is updated afterwards.
		if (layOutPks.length > 0) {
			List<DynamicObject> relationColl = new ArrayList<>();
			for (Object expenseItemId : expenseItemPks) {
				for (Object layOutid : layOutPks) {
					DynamicObject expenseItembill = BusinessDataServiceHelper.newDynamicObject("er_expenseitemlayout");
					expenseItembill.set("expenseitem_id", expenseItemId);
					expenseItembill.set("layout_id", layOutid);
					expenseItembill.set("createOrg", RequestContext.get().getOrgId());
					expenseItembill.set("enable", 1);
					expenseItembill.set("status", BillStatus.A.toString());
					relationColl.add(expenseItembill);
				}
			}
			// save
			SaveServiceHelper.save(relationColl.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 更新费用项目上关联的单据类型名称
	 * 
	 * @param expenseItemPks
	 *            费用项目ID
	 * @param billTypePks
	 *            单据类型ID
	 */
	private static void updateBillTypeStr(Object[] expenseItemPks, Object[] billTypePks) {
		// An empty bill type array leaves this string empty, which clears the field.
		String billTypeStr = "";
		if (billTypePks.length > 0) {
			// 查询关联的单据类型
			Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("er_billtype", "name",
					new QFilter[] { new QFilter("id", "in", billTypePks) });
			// Names are joined in the order the loaded map yields them, which need not match the
			// order of billTypePks.
			List<String> billTypeNames = loadFromCache.values().stream().map(v -> v.getString("name"))
					.collect(Collectors.toList());
			billTypeStr = StringUtils.join(billTypeNames, ";");
			// The cap is 600 characters: a 650-character join keeps its first 597 characters and
			// adds three dots, giving exactly 600.
			if (billTypeStr.length() > 600) {
				// 超过600时截断并以...结尾
				billTypeStr = billTypeStr.substring(0, 597).concat("...");
			}

		}

		// Every item gets the same text; only id and relbilltype are loaded through
		// er_expenseitemedit, then all items are saved in one batch.
		DynamicObject[] expenseItems = BusinessDataServiceHelper.load("er_expenseitemedit", "id,relbilltype",
				new QFilter[] { new QFilter("id", "in", expenseItemPks) });
		for (DynamicObject expenseItem : expenseItems) {
			expenseItem.set("relbilltype", billTypeStr);
		}

		SaveServiceHelper.save(expenseItems);
	}

	/**
	 * 复制
	 *
	 * @param tarPk
	 *            待复制对象
	 * @param srcPk
	 *            源对象
	 */
	public static void copyRelation(Object tarPk, Object srcPk) {
		// Copies the source item's bill types onto the target, without removing links the target
		// already has.
		QFilter[] filters = { new QFilter("expenseitem", "=", srcPk) };
		Map<Object, DynamicObject> relations = BusinessDataServiceHelper.loadFromCache("er_expenseitembill", "billtype",
				filters);
		Object[] billTypePks = relations.values().stream().map(v -> v.get("billtype.id")).collect(Collectors.toList())
				.toArray();
		// If the source has no links, this only clears the target's relbilltype text.
		saveRelation(new Object[] { tarPk }, billTypePks);
	}

	/**
	 * 选择单据类型
	 *
	 * @param expenseItems
	 *            费用项目
	 * @param view
	 *            页面
	 */
	public static void selectedBillType(Object[] expenseItems, IFormView view) {
		// Collects the bill type keys linked to any of the given items; the set drops bill types
		// shared by several items.
		DynamicObject[] relation = BusinessDataServiceHelper.load("er_expenseitembill", "billtype.id",
				new QFilter[] { new QFilter("expenseitem.id", "in", expenseItems) });
		Set<Object> billTypeSet = Stream.of(relation).map(v -> v.getDynamicObject("billtype").getPkValue())
				.collect(Collectors.toSet());
		// 判断已存在的关联关系
		OperationStatus billStatus = view.getFormShowParameter().getStatus();
		// 当为新增状态时，从上级费用项目沿用
		if (billStatus != null && OperationStatus.ADDNEW.equals(billStatus) && billTypeSet.isEmpty()
				&& expenseItems.length == 1) {
			billTypeSet = getParentExpenseItemType(expenseItems[0]);
		}
		// 发送选择指令
		sendAction(view, billTypeSet);
	}

	/**
	 * 获取父级费用项目的单据类型（沿用）
	 * 
	 * @param expenseItemPk
	 * @return
	 */
	public static Set<Object> getParentExpenseItemType(Object expenseItemPk) {
		// Only parent.id is loaded; a missing item gives an empty set.
		DynamicObject expenseItem = BusinessDataServiceHelper.loadSingle(expenseItemPk, "er_expenseitemedit",
				"parent.id");
		if (expenseItem == null) {
			return new HashSet<>(0);
		} else {
			DynamicObject parent = expenseItem.getDynamicObject("parent");
			if (parent != null) {
				DynamicObject[] relation = BusinessDataServiceHelper.load("er_expenseitembill", "billtype.id",
						new QFilter[] { new QFilter("expenseitem.id", "=", parent.getPkValue()) });
				// The first ancestor with any links supplies the result. For C under B under A
				// with only A linked, the call on C checks B, finds none, recurses with B and
				// returns A's bill types; a top-level item without links ends in an empty set.
				if (relation.length > 0) {
					return Stream.of(relation).map(v -> v.getDynamicObject("billtype").getPkValue())
							.collect(Collectors.toSet());
				} else {
					return getParentExpenseItemType(parent.getPkValue());
				}
			} else {
				return new HashSet<>(0);
			}
		}

	}

	/**
	 * 发送选择指令
	 *
	 * @param view
	 *            页面
	 * @param billTypeSet
	 *            选中的数据
	 */
	private static void sendAction(IFormView view, Set<Object> billTypeSet) {
		// An empty set leaves the current selection unchanged.
		if (!billTypeSet.isEmpty()) {
			BillList assignList = (BillList) view.getControl(BdFreeChoiceConst.LIST_KEY);
			AbstractGrid.GridState entryState = assignList.getEntryState();
			// Matching goes by position in the list's current query result, so only rows present
			// there can be selected.
			DynamicObjectCollection lists = assignList.getListModel().getQueryResult().getCollection();
			List<Integer> select = new ArrayList<>();
			for (int i = 0; i < lists.size(); i++) {
				if (billTypeSet.contains(lists.get(i).getPkValue())) {
					select.add(i);
				}
			}
			int[] selectPos = select.stream().mapToInt(Integer::valueOf).toArray();
			// The selection is set on the grid's server-side state and also sent to the client
			// through the selectRows control method.
			entryState.selectRow(selectPos);
			IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
			clientViewProxy.invokeControlMethod(BdFreeChoiceConst.LIST_KEY, "selectRows", new Object[] { selectPos });
		}
	}

	// 获取子费用项目的递归实现
	public static List<String> getSubLevle(String expItemid) {
		// Logs each call, including every recursive one.
		logger.info(String.format("调用getSubLevle(%s)", expItemid));
		// expItemid must parse as a long, or Long.valueOf throws NumberFormatException.
		DynamicObject[] expItemDyms = BusinessDataServiceHelper.load("er_expenseitemedit", "id,isleaf,parent",
				new QFilter[] { new QFilter("parent.id", "=", Long.valueOf(expItemid)) });
		// 获取到子节点，非叶子节点先递归获取其下级，再将子节点加入list
		List<String> expItems = new ArrayList<>(expItemDyms.length);
		for (DynamicObject expItemDym : expItemDyms) {
			boolean ifLeaf = expItemDym.getBoolean("isleaf");
			// Non-leaf children are expanded before they are added, so descendants come before
			// their parent: for A with child B holding leaf C, the result is [C, B].
			if (!ifLeaf) {
				// 如果不是叶。则调用当前方法
				List<String> subLevle = getSubLevle(expItemDym.getPkValue().toString());
				if (!subLevle.isEmpty()) {
					expItems.addAll(subLevle);
				}
			}
			expItems.add(expItemDym.getPkValue().toString());
		}
		return expItems;
	}
}
