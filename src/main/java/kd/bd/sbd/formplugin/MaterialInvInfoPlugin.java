/*
 * Keeps a material's inventory-information form consistent while it is edited. propertyChanged
 * sends each field change to a helper that sets must-input flags, clears or defaults related
 * fields, or reverts a switch, and afterBindData and beforeBindData apply the same rules when a
 * record is shown. On a saved record, beforeFieldPostBack cancels a click on the lot or shelf-life
 * switch when non-zero stock exists in a relevant organization and shows a confirm dialog. After
 * Yes, confirmCallBack flips that switch itself. beforeF7Select narrows the material and
 * inventory-unit pickers, and customEvent opens related menu pages.
 */
package kd.bd.sbd.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bd.sbd.enums.EndDateCalTypeEnum;
import kd.bd.sbd.enums.StartDateCalTypeEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bd.sbd.utils.pdm.mftbom.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MasterBasedataEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 物料库存信息表单插件
 */
public class MaterialInvInfoPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Event name that customEvent matches, together with the isallowneginv key, to open the
	 * warehouse-setup menu page.
	 */
	public static final String EVENT_CUSTOM_SHOWWAREHOUSESETUP = "ShowWareHouseSetup";
	/**
	 * Event name that customEvent matches from any key to open the inter-system call configuration
	 * page.
	 */
	public static final String EVENT_CUSTOM_SHOWINTERSYSTEMCALLCONF = "ShowInterSystemCallConf";
	/**
	 * Maps each alert or warning switch to the quantity or lead-time field it governs;
	 * openSwitchSetMustInput and closeSwitchClearsData look up the dependent field here by the
	 * lowercased switch key.
	 */
	private static Map<String, String> ctrls = new HashMap<String, String>(4);

	static {
		ctrls.put("ismininvalert", "mininvqty");
		ctrls.put("issaftyinvalert", "saftyinvqty");
		ctrls.put("isreorderpointalert", "reorderpointqty");
		ctrls.put("ismaxinvalert", "maxinvqty");
		ctrls.put("enablewarnlead", "warnleadtime");
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// The view can be absent here, so the show parameter is read only when a view exists.
		if (null == this.getView()) {
			return;
		}

		if (this.getView().getFormShowParameter() instanceof BaseShowParameter) {
			BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
			long useOrgId = baseShowParameter.getUseOrgId();
			// A use organization id of zero means none was passed, so nothing is cached under
			// createOrg and any earlier cached value is kept.
			if (useOrgId != 0) {
				getPageCache().put("createOrg", useOrgId + "");
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first entry of the change set is read, so when several rows change at once only
		// the first row's values drive the handlers below.
		Object newObj = e.getChangeSet()[0].getNewValue();
		Object oldObj = e.getChangeSet()[0].getOldValue();

		// Keys are lowercased with an English locale so they match the case labels no matter how
		// the field key is cased.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "masterid":
			change4material(newObj);
			break;
		case "isreserve":
			change4IsReserve(e);
			break;
		case "enableserial":
			// 如果已经有了被使用的 则不可以修改
			checkInUsed(newObj, "enableserial");

			break;
		case "enableshelflifemgr":
			changeShelfLifeMgr(oldObj, newObj);
			break;
		case "ismininvalert":
		case "issaftyinvalert":
		case "isreorderpointalert":
		case "ismaxinvalert":
			openSwitchSetMustInput(key.toLowerCase(), newObj);
			break;
		case "enablewarnlead":
			closeSwitchClearsData(key.toLowerCase(), newObj);
			break;
		case "caldirection":
			// A new direction can change which date-type combos are mandatory, so the flags are
			// refreshed first. The end-date type is then set before the start-date type, because
			// setCalStartDateVal reads the end-date type just written.
			setLifeFieldMustInput(getModel().getDataEntity().getBoolean("enableshelflifemgr"));

			setCalEndDateVal();
			setCalStartDateVal();
			break;
		case "calculationforenddate":
			// The start-date type is derived from the end-date type, so it is recomputed whenever
			// the end-date type changes.
			setCalStartDateVal();
			break;
		default:
			break;
		}
	}

	/**
	 * 计算有效期日期方式=结束日期=开始日期+保质期(-1)
	 */
	private void setCalEndDateVal() {
		// For direction CALENDDATE or CALBOTH, any other end-date method is overwritten with
		// STARTDATEADDSHELFLIFE; a blank or unrecognised direction leaves the field as it is.
		String calDirection = getModel().getDataEntity().getString("caldirection");
		if (CalDirectionEnum.CALENDDATE.getValue().equals(calDirection)
				|| CalDirectionEnum.CALBOTH.getValue().equals(calDirection)) {
			getModel().setValue("calculationforenddate", EndDateCalTypeEnum.STARTDATEADDSHELFLIFE.getValue());
		} else if (CalDirectionEnum.CALNONE.getValue().equals(calDirection)
				|| CalDirectionEnum.CALSTARTDATE.getValue().equals(calDirection)) {
			// 计算方向=不计算/计算开始日期，计算有效期日期方式清空
			getModel().setValue("calculationforenddate", null);
		}
	}

	/**
	 * 起始日期计算类型=结束日期-保质期+(1)/结束日期-保质期
	 */
	private void setCalStartDateVal() {
		DynamicObject data = getModel().getDataEntity();
		String calDirection = data.getString("caldirection");
		String calCulForEndDate = data.getString("calculationforenddate");
		// Example: CALBOTH with STARTDATEADDSHELFLIFEMINUSONE gives ENDDATEMINUSSHELFLIFEADDONE,
		// and CALBOTH with either other end-date type gives ENDDATEMINUSSHELFLIFE. CALSTARTDATE
		// sets ENDDATEMINUSSHELFLIFE only while the end-date type is blank. Other combinations,
		// such as a blank direction, leave the start-date type untouched.
		if (CalDirectionEnum.CALBOTH.getValue().equals(calDirection)
				&& (EndDateCalTypeEnum.STARTDATEADDSHELFLIFE.getValue().equals(calCulForEndDate)
						|| EndDateCalTypeEnum.STARTDATEADDLASTDAY.getValue().equals(calCulForEndDate))) {
			// 结束日期-保质期
			getModel().setValue("startdatecaltype", StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFE.getValue());
		} else if (CalDirectionEnum.CALBOTH.getValue().equals(calDirection)
				&& EndDateCalTypeEnum.STARTDATEADDSHELFLIFEMINUSONE.getValue().equals(calCulForEndDate)) {
			// 结束日期-保质期+(1)
			getModel().setValue("startdatecaltype", StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFEADDONE.getValue());
		} else if (CalDirectionEnum.CALSTARTDATE.getValue().equals(calDirection) && StringUtils.isBlank(calCulForEndDate)) {
			// 结束日期-保质期
			getModel().setValue("startdatecaltype", StartDateCalTypeEnum.ENDDATEMINUSSHELFLIFE.getValue());
		} else if (CalDirectionEnum.CALNONE.getValue().equals(calDirection)
				|| CalDirectionEnum.CALENDDATE.getValue().equals(calDirection)) {
			// 计算方向=不计算/计算结束日期，起始日期计算类型清空
			getModel().setValue("startdatecaltype", null);
		}
	}

	private void openSwitchSetMustInput(String lowerCase, Object newObj) {
		// Boolean.valueOf is true only for the text true, ignoring case, so any other value makes
		// the field optional; the value already entered is kept either way.
		Boolean isOpen = Boolean.valueOf(newObj.toString());
		String control = ctrls.get(lowerCase);
		QtyEdit qtyEdit = (QtyEdit) this.getControl(control);
		qtyEdit.setMustInput(isOpen);
	}

	private void closeSwitchClearsData(String lowerCase, Object newObj) {
		// A blank new value counts as off. Turning the switch off clears the linked lead-time
		// field, while turning it on leaves that field and its must-input state unchanged.
		Boolean isOpen = false;
		if (StringUtils.isNotBlank(newObj)) {
			isOpen = Boolean.valueOf(newObj.toString());
		}

		if (!isOpen) {
			String control = ctrls.get(lowerCase);
			getModel().setValue(control, null);
		}
	}

	private void changeShelfLifeMgr(Object oldObj, Object newObj) {
		// The new value is cast straight to Boolean, so this handler expects the change event to
		// carry a Boolean.
		boolean enableShelfLifeMgr = ((Boolean) newObj).booleanValue();
		IDataModel model = getModel();
		// When enabling, the flags are computed from the direction currently held, so a blank
		// direction leaves both date-type combos optional at this step.
		setLifeFieldMustInput(enableShelfLifeMgr);

		if (!enableShelfLifeMgr) {
			// Turning shelf-life management off wipes every shelf-life setting, including the
			// warn-lead switch and its lead time, so re-enabling starts from empty fields.
			model.setValue("shelflifeunit", null);
			model.setValue("shelflife", null);
			model.setValue("calculationforenddate", null);
			model.setValue("leadtimeunit", null);
			model.setValue("dateofoverdueforin", null);
			model.setValue("dateofoverdueforout", null);
			model.setValue("warnleadtime", null);
			model.setValue("enablewarnlead", null);

			model.setValue("caldirection", null);
			model.setValue("startdatecaltype", null);
		}

		// 切换启用保质期管理时,且计算方向为空则默认设置为双向计算
		if (enableShelfLifeMgr && StringUtils.isBlank(model.getValue("caldirection"))) {
			model.setValue("caldirection", CalDirectionEnum.CALBOTH.getValue());
		}
	}

	/**
	 * 设置保质期管理相关条件必录属性
	 * 
	 * @param enableShelfLifeMgr
	 */
	private void setLifeFieldMustInput(boolean enableShelfLifeMgr) {
		// Example: enabled with direction CALENDDATE makes the end-date type mandatory and the
		// start-date type optional. CALBOTH makes both mandatory, and disabling makes all five
		// combos optional.
		ComboEdit shelflifeUnit = (ComboEdit) this.getControl("shelflifeunit");
		ComboEdit calculationForEndDate = (ComboEdit) this.getControl("calculationforenddate");
		ComboEdit leadTimeUnit = (ComboEdit) this.getControl("leadtimeunit");
		ComboEdit calDirectionCombo = (ComboEdit) this.getControl("caldirection");
		ComboEdit startDateCalTypeCombo = (ComboEdit) this.getControl("startdatecaltype");

		DynamicObject materialInvInfo = getModel().getDataEntity();
		String calDirection = materialInvInfo.getString("caldirection");

		shelflifeUnit.setMustInput(enableShelfLifeMgr);
		boolean isEndDateMustInput = enableShelfLifeMgr && (CalDirectionEnum.CALENDDATE.getValue().equals(calDirection)
				|| CalDirectionEnum.CALBOTH.getValue().equals(calDirection));
		calculationForEndDate.setMustInput(isEndDateMustInput);
		leadTimeUnit.setMustInput(enableShelfLifeMgr);
		calDirectionCombo.setMustInput(enableShelfLifeMgr);

		boolean isStartDateMustInput = enableShelfLifeMgr && (CalDirectionEnum.CALSTARTDATE.getValue().equals(calDirection)
				|| CalDirectionEnum.CALBOTH.getValue().equals(calDirection));
		startDateCalTypeCombo.setMustInput(isStartDateMustInput);
	}

	/**
	 * 
	 * 如果已经有了被使用的 则不可以修改
	 * 
	 * 
	 * @param newObj
	 * @param type
	 */
	private void checkInUsed(Object newObj, String type) {

		DynamicObject org = (DynamicObject) getModel().getValue("createorg");
		// With no create organization, both the reference lookup and the isoutputrequest update
		// below are skipped.
		if (org == null) {
			return;
		}
		DynamicObject masterid = (DynamicObject) getModel().getValue("masterid");

		if (masterid != null) {
			// Only switching the flag off is checked; switching it on needs no lookup.
			if (!Boolean.parseBoolean(newObj.toString())) {

				// Lot records are matched by material and create organization, and serial-number
				// records by material and keeping organization. Any match shows an error and sets
				// the switch back to true.
				QFilter filter1 = new QFilter("material", "=", masterid.getPkValue());
				DynamicObject[] objs = null;
				String errorCode = null;
				if ("enablelot".equals(type)) {

					QFilter filter2 = new QFilter("createorg", "=", org.getPkValue());
					objs = BusinessDataServiceHelper.load("bd_lot", "id", new QFilter[] { filter1, filter2 });
					errorCode = ResManager.loadKDString("已存在引用，不允许关闭启用批号管理。", "MaterialInvInfoPlugin_1", "bd-sbd-formplugin", new Object[0]);
					if (objs != null && objs.length > 0) {
						this.getView().showErrorNotification(errorCode);
						getModel().setValue("enablelot", Boolean.TRUE);
					}

				} else if ("enableserial".equals(type)) {

					QFilter filter2 = new QFilter("keeporg", "=", org.getPkValue());
					objs = BusinessDataServiceHelper.load("bd_snmainfile", "id", new QFilter[] { filter1, filter2 });
					errorCode = ResManager.loadKDString("已存在引用，不允许关闭启用序列号管理。", "MaterialInvInfoPlugin_2", "bd-sbd-formplugin", new Object[0]);
					if (objs != null && objs.length > 0) {
						this.getView().showErrorNotification(errorCode);
						getModel().setValue("enableserial", Boolean.TRUE);
					}
				}
			}
		}

		// The output-request flag takes the serial value as posted and is redrawn on screen.
		if ("enableserial".equals(type)) {
			getModel().setValue("isoutputrequest", newObj);
			this.getView().updateView("isoutputrequest");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setEnable();
		// The cast unboxes enableshelflifemgr, so that field must hold a Boolean when data is
		// bound.
		boolean enableshelflifemgr = (Boolean) this.getModel().getValue("enableshelflifemgr");
		setLifeFieldMustInput(enableshelflifemgr);
		// 赋值库存更新用物料字段
		if (this.getModel().getValue("masterid") != null) {
			DynamicObject masterid = (DynamicObject) this.getModel().getValue("masterid");
			this.getModel().setValue("material", (Long) masterid.getPkValue());
			// Copying masterid into material marks the model as changed, so the flag is reset to
			// keep the freshly bound record from counting as edited.
			this.getModel().setDataChanged(false);
		}
	}

	private void setEnable() {
		boolean isReserve = getModel().getDataEntity().getBoolean("isreserve");
		// Negative stock cannot be allowed for a reserved material, so the negative-inventory
		// switch is locked while isreserve is on.
		this.getView().setEnable(!isReserve, "isallowneginv");
	}

	private void change4IsReserve(PropertyChangedArgs e) {
		boolean isReserve = getModel().getDataEntity().getBoolean("isreserve");
		// Turning reservation on also forces isallowneginv to false before locking it. Turning it
		// off only unlocks the switch and keeps its current value.
		if (isReserve) {
			getModel().setValue("isallowneginv", Boolean.FALSE);
		}
		this.getView().setEnable(!isReserve, "isallowneginv");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both pickers send their before-select events to beforeF7Select in this plugin.
		MasterBasedataEdit materialEdit = (MasterBasedataEdit) this.getView().getControl("masterid");
		materialEdit.addBeforeF7SelectListener(this);
		UnitEdit invUnitEdit = (UnitEdit) this.getView().getControl("inventoryunit");
		invUnitEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if ("masterid".equals(fieldKey)) {
			// The material list shows only materials that are inventory-enabled, enabled, audited
			// and visible to the create organization; setQFilters installs this list as the
			// picker's filters.
			QFilter invMaterialFilter = new QFilter("enableinv", "=", Boolean.TRUE);
			QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
			QFilter auditFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
			// 只取配置属性为1、2的物料
			List<String> configpropertiesValues = new ArrayList<>();
			configpropertiesValues.add("1");
			configpropertiesValues.add("2");
			QFilter configproperties = new QFilter("configproperties", "in", configpropertiesValues);
			// 基础资料的隔离
			DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
			// With no create organization, the isolation filter is built for organization id 0.
			QFilter orgIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material",
					createOrg != null ? Long.parseLong(createOrg.getPkValue().toString()) : 0);
			showParameter.getListFilterParameter()
					.setQFilters(Arrays.asList(invMaterialFilter, configproperties, enableFilter, auditFilter, orgIdFilter));
		} else if ("inventoryunit".equals(fieldKey)) {
			// The unit list depends on both the material and its base unit, so selection is
			// cancelled with a tip until each holds a record with a positive id.
			if (checkFieldValueNull("masterid")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入物料。", "MaterialInvInfoPlugin_3", "bd-sbd-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			if (checkFieldValueNull("baseunit")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请检查当前物料的基本单位是否正确。", "MaterialInvInfoPlugin_4", "bd-sbd-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			Long mid = ((DynamicObject) getModel().getValue("masterid")).getLong("id");
			Long buid = ((DynamicObject) getModel().getValue("baseunit")).getLong("id");
			// Limits the unit list to the ids returned for this material and base unit with the
			// argument "1", added to the picker's existing filters.
			List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1", true);
			QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
			showParameter.getListFilterParameter().getQFilters().add(fixconFilter);

		}
	}

	private boolean checkFieldValueNull(String fieldname) {
		// Null, and a record whose id is zero or negative, count as empty; any other non-null
		// value counts as filled.
		Object value = getModel().getValue(fieldname);
		if (value != null) {
			if (value instanceof DynamicObject) {
				DynamicObject doValue = (DynamicObject) value;
				return doValue.getLong("id") > 0 ? false : true;
			}
			return false;
		}
		return true;
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);

		// The warehouse-setup page opens only for its event from isallowneginv, and the parameter
		// list only from isreserve or reservationperiod; each page is a fixed menu.
		if (StringUtils.equals(e.getKey(), "isallowneginv")) {
			if (StringUtils.equals(e.getEventName(), EVENT_CUSTOM_SHOWWAREHOUSESETUP)) {
				OpenPageUtils.openMenu(this.getView(), "/ECXMRIR/OVQ", "=9Q86DR2P+Q");
			}
		}

		if (StringUtils.equals(e.getEventName(), EVENT_CUSTOM_SHOWINTERSYSTEMCALLCONF)) {
			OpenPageUtils.openMenu(this.getView(), "1159940683331791872", "05RE3QGF6PC2");
		}

		if (StringUtils.equals(e.getKey(), "isreserve") || StringUtils.equals(e.getKey(), "reservationperiod")) {
			if (StringUtils.equals(e.getEventName(), "ShowScmParamList")) {
				OpenPageUtils.openMenu(this.getView(), "1160100948149006336", "05RE3QGF6PC2");
			}
		}

	}

	private void change4material(Object newObj) {
		// Clearing the material also clears both units and the stock-update material, so no unit
		// of the old material remains.
		if (newObj == null) {
			getModel().setValue("inventoryunit", null);
			getModel().setValue("baseunit", null);
			getModel().setValue("material", null);
		} else {
			DynamicObject mate = (DynamicObject) newObj;
			getModel().setValue("material", mate);
			// The inventory unit defaults to the material's base unit; a material without a base
			// unit keeps the previous units.
			DynamicObject baseunit = mate.getDynamicObject("baseunit");
			if (baseunit != null) {
				getModel().setValue("inventoryunit", baseunit.get("id"));
				getModel().setValue("baseunit", baseunit.get("id"));
			}
		}
	}

	/**
	 * Returns true to let the click through, or false after showing a confirm dialog, in which
	 * case the caller cancels the postback.
	 */
	private boolean getRefMsg(DynamicObject data, String key, boolean newValue) {
		// The saved record is read from cache. When the posted value equals the saved one, the
		// user is returning to the stored state, so stock is not checked.
		DynamicObject oldData = BusinessDataServiceHelper.loadSingleFromCache(data.getPkValue(),
				"bd_materialinventoryinfo");
		// 管理保质期跟启用批号也要判断状态是否 改变没有 没有改就不检查库存
		if ("enablelot".equals(key) && oldData.getBoolean("enablelot") == newValue) {
			return true;
		}
		if ("enableshelflifemgr".equals(key)
				&& oldData.getBoolean("enableshelflifemgr") == newValue) {
			return true;
		}
		// Each dialog's callback id is the field key, which confirmCallBack uses to decide which
		// switch to flip.
		boolean haveRefrence = checkRealInv(data);
		if (haveRefrence) {
			String resMsg = null;
			String title = null;
			if ("enableshelflifemgr".equals(key)) {
				title = ResManager.loadKDString("启用/反启用保质期", "MaterialInvInfoPlugin_8", "bd-sbd-formplugin",
						new Object[0]);
				resMsg = ResManager.loadKDString("开启或关闭保质期管理需要先处理历史库存，否则无法出库，请确保历史库存为0。\r\n是否继续？",
						"MaterialInvInfoPlugin_9", "bd-sbd-formplugin", new Object[0]);
				this.getView().showConfirm(title, resMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						new ConfirmCallBackListener("enableshelflifemgr", this));
			} else if ("enablelot".equals(key)) {
				title = ResManager.loadKDString("启用/反启用批号", "MaterialInvInfoPlugin_6", "bd-sbd-formplugin",
						new Object[0]);
				resMsg = ResManager.loadKDString("开启或关闭启用批号管理需要先处理历史库存，否则无法出库，请确保历史库存为0。\r\n"
						+ "开启/关闭启用批号管理，请先与财务人员确认对存货成本的影响。\r\n" + "是否继续？", "MaterialInvInfoPlugin_7", "bd-sbd-formplugin",
						new Object[0]);
				this.getView().showConfirm(title, resMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						new ConfirmCallBackListener("enablelot", this));
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True only when the stock balance table exists, the record has a material, and an
	 * organization that the control strategy makes relevant holds a non-zero quantity of it.
	 */
	private boolean checkRealInv(DynamicObject data) {
		boolean exist = false;
		DynamicObject material = data.getDynamicObject("material");
		// 首先查库存表是否存在，不存在的时候直接跳过
		boolean exitsTable = DB.exitsTable(new DBRoute("scm"), "t_im_inv_realbalance");
		// If the table is missing, the method returns false without querying.
		if (material != null && exitsTable) {
			long masterId = material.getLong("id");
			String ctrlStrategy = data.getString("ctrlstrategy");
			long createOrgId = data.getDynamicObject("createorg").getLong("id");

			QFilter mQ = new QFilter("material", "=", masterId);
			QFilter qtyQ = new QFilter("qty", "!=", 0);

			// Collects the distinct organizations that hold non-zero stock of this material, and
			// the data set is closed once read.
			DataSet dataSet = QueryServiceHelper.queryDataSet("",
					"im_inv_realbalance", "material,org", new QFilter[] { mQ, qtyQ }, null);
			Set<Long> invOrgSet = new HashSet<>(16);
			Row next;
			while (dataSet.hasNext()) {
				next = dataSet.next();
				invOrgSet.add(next.getLong("org"));
			}
			dataSet.close();
			if (invOrgSet.isEmpty()) {
				 return false;
			}
			// Strategy "5" counts stock in any organization and "7" only in the create
			// organization. "6" counts the create organization and its subordinates, and "1" or
			// "2" count it plus its assigned use organizations. Any other value counts nothing.
			if ("5".equals(ctrlStrategy)) {
				exist = true;
			} else if ("7".equals(ctrlStrategy) && invOrgSet.contains(createOrgId)) {
				// 当前组织
				exist = true;
			} else if ("6".equals(ctrlStrategy) || "2".equals(ctrlStrategy)
					|| "1".equals(ctrlStrategy)) {
				Set<Long> haveAuthOrgIdSet = new HashSet<>(16);
				if ("6".equals(ctrlStrategy)) {
					// 授权
					haveAuthOrgIdSet = getAuthOrg(createOrgId);
				} else {
					// 查询分配的使用组织
					List<Long> dataIds = new ArrayList<>(2);
					Long pkId = data.getLong("id");
					dataIds.add(pkId);
					AssignQueryResponse response = BaseDataServiceHelper.assignQueryByData(dataIds,
							data.getDataEntityType().getName(), createOrgId, "bd");
					// If the assignment query fails, only the create organization is added below
					// and checked.
					if (response.isSuccess()) {
						Map<Long, List<Long>> responseMap = response.getData();
						List<Long> useOrgIdList = responseMap.get(pkId);
						if (CollectionUtils.isNotEmpty(useOrgIdList)) {
							haveAuthOrgIdSet.addAll(useOrgIdList);
						}
					}
				}
				// 再加上创建组织
				haveAuthOrgIdSet.add(createOrgId);
				// Example: stock in organizations {100, 200} and allowed organizations {200, 300}
				// leave {200}, so a reference exists.
				invOrgSet.retainAll(haveAuthOrgIdSet);
				if (!invOrgSet.isEmpty()) {
					exist = true;
				}
			}
		}
		return exist;
	}

	private Set<Long> getAuthOrg(long createOrgId) {
		List<Long> useorgList = new ArrayList<>();
		useorgList.add(createOrgId);
		// 查询管控视图下的所有下级组织
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview("bd_materialinventoryinfo");
		Long viewId;
		// When no control view is found for this entity, view id 16 is used.
		if (ctrlView == null) {
			viewId = 16L;
		} else {
			viewId = DynamicObjDataUtil.getDynamicObjectPK(ctrlView);
		}
		// Subordinates are fetched with the create organization as the only root, and the result
		// becomes the allowed set.
		List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, useorgList, true);
		Set<Long> haveAuthOrgIdSet = new HashSet<>(allSubordinateOrgs);

		return haveAuthOrgIdSet;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// On Yes the switch is flipped from its current model value, because the original click
		// was cancelled and never applied; any other result leaves it unchanged.
		if (MessageBoxResult.Yes.equals(e.getResult())) {
			// 确认后切换勾选状态
			if ("enablelot".equals(callBackId)) {
				getModel().setValue("enablelot",
						!(Boolean) getModel().getValue("enablelot"));
			} else if ("enableshelflifemgr".equals(callBackId)) {
				getModel().setValue("enableshelflifemgr",
						!(Boolean) getModel().getValue("enableshelflifemgr"));
			}
		}
		// Both checkboxes are redrawn in every case, so the screen shows the model value again
		// after the cancelled click.
		this.getView().updateView("enablelot");
		this.getView().updateView("enableshelflifemgr");
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		Object source = e.getSource();
		if (!(source instanceof Control)) {
			return;
		}
		Control c = (Control) source;

		String key = c.getKey();
		// Only the lot and shelf-life switches are intercepted, and e.getValue is the posted value
		// compared with the saved record.
		if ("enableshelflifemgr".equals(key) || "enablelot".equals(key)) {

			IDataModel model = this.getModel();
			Object id = model.getValue("id");
			// 有id再去检查
			if (id == null || id.equals(0L)) {
				return ;
			}
			DynamicObject data = model.getDataEntity(true);
			boolean flag = getRefMsg(data, key, (Boolean) e.getValue());
			if (!flag) {
				e.setCancel(true);
			}
		}

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//判断新增和修改状态
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Object pkValue = dataEntity.getPkValue();
		// A non-zero primary key marks an existing record.
		if (!pkValue.equals(0L)) {
			//物料只读
			this.getView().setEnable(false, "masterid");	
		}	
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		DynamicObject dym = this.getModel().getDataEntity();
		// A successful save, unaudit or unsubmit that leaves status "A" locks and redraws the
		// material picker, the same lock beforeBindData applies to saved records.
		if("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()
				&& dym!=null && !kd.bd.sbd.utils.StringUtils.isEmpty(dym.getString("status")) && "A".equals(dym.getString("status"))
			|| "unaudit".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()
					&& dym!=null && !kd.bd.sbd.utils.StringUtils.isEmpty(dym.getString("status")) && "A".equals(dym.getString("status"))
			|| "unsubmit".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()
				&& dym!=null && !kd.bd.sbd.utils.StringUtils.isEmpty(dym.getString("status")) && "A".equals(dym.getString("status"))) {
			this.getView().setEnable(false, "masterid");	
			this.getView().updateView("masterid");
		}
	}
	
	
}
