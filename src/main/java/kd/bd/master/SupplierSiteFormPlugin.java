/*
 * Adds a supplier-site tab to the supplier form: it loads the supplier's sites with a SQL query,
 * fills the entry_site grid, and offers toolbar buttons to add a site or open the site list. The
 * grid is cleared and reloaded through querySiteData and fillEntry after data binding, on toolbar
 * clicks, when the site tab is selected and when an opened site form closes. afterBindData and
 * itemClick first check the system parameter enablesuppliersite, and afterBindData hides the tab
 * when it is off. querySiteData reads the organization from the parent page's cache, runs the
 * query, then replaces org and address ids with names from cached base data. The billaddress
 * picker is restricted to enabled addresses of this supplier.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.MasterSiteHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bd.master.util.MasterQuerySiteSql;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/** 供应商地点表单 */
public class SupplierSiteFormPlugin extends AbstractFormPlugin
    implements HyperLinkClickListener, BeforeF7SelectListener, TabSelectListener {

  /**
   * Tab container, registered both for item clicks and for tab selection.
   */
  private static final String TABAP = "tabap";
  /** 工具栏-主菜单 */
  private static final String TBMAIN = "tbmain";
  /** 供应商地点页签 */
  private static final String TABPAGEAP_SITE = "tabpageap_site";
  /** 新增按钮 */
  private static final String ADDRESS_ADD = "address_add";
  /** 管理按钮 */
  private static final String ADDRESS_MANGER = "address_manger";
  /** 默认单据地址 */
  private static final String PRO_BILLADDRESS = "billaddress";
  /** 地点分录字段 */
  private static final String[] FIELDS =
      new String[] {
        "sitenumber",
        "sitename",
        "siteaddress",
        "sitebizfunction",
        "sitestatus",
        "siteid",
        "sitecreateorg",
        "siteuseorg"
      };

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addItemClickListeners(TBMAIN);
    this.addItemClickListeners(TABAP);

    // Controls are null-checked, so a form without the grid or the billaddress field skips that
    // registration.
    EntryGrid siteEntryGrid = this.getView().getControl("entry_site");
    if (siteEntryGrid != null) {
      siteEntryGrid.addHyperClickListener(this);
    }

    BasedataEdit billaddressEdit = (BasedataEdit) this.getView().getControl(PRO_BILLADDRESS);
    if (billaddressEdit != null) {
      billaddressEdit.addBeforeF7SelectListener(this);
    }

    // Lets tabSelected reload the site grid when the site tab is chosen.
    addTabSelectListener(this, new String[] {TABAP});
  }
  /**
   * 添加页面Tab标签选择事件监听
   *
   * @param form ：FormPlugin
   * @param tabName ：Tab标签名
   */
  @SuppressWarnings("unchecked")
  private void addTabSelectListener(TabSelectListener form, String[] tabName) {
    Tab tab = null;
    for (int i = 0, len = tabName.length; i < len; i++) {
      // Names that resolve to no Tab control are skipped.
      tab = getControl(tabName[i]);
      if (tab != null) {
        tab.addTabSelectListener(form);
      }
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);

    String key = evt.getItemKey();
    String operationKey = evt.getOperationKey();
    // Clicks keyed to the site tab page go to programaMg; every other click except "close" reloads
    // the site grid, but only while site support is enabled.
    if (TABPAGEAP_SITE.equals(key)) {
      programaMg(operationKey);
    } else {
      if (!"close".equals(operationKey)) {
        Map<String, Object> paramMap = MasterSiteHelper.getSystemParam();
        // A null map, an empty map, a missing value or any value other than a case-insensitive
        // "true" counts as disabled.
        if (paramMap == null
            || paramMap.isEmpty()
            || (paramMap.get("enablesuppliersite") == null)
            || (Boolean.parseBoolean(paramMap.get("enablesuppliersite").toString()) == false)) {
          return;
        } else {
          // 清空后重新加载数据
          this.getModel().deleteEntryData("entry_site");
          List<Map<String, Object>> sites = querySiteData();
          fillEntry(sites);
        }
      }
    }
  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent event) {
    String fieldName = event.getFieldName();
    if ("sitenumber".equals(fieldName)) { // 点击地点编码，查看地点
      // siteid holds the site's primary key, filled from fid in querySiteData; the "suppliersite"
      // callback makes closedCallBack reload the grid after the view closes.
      Object addressid = this.getModel().getValue("siteid", event.getRowIndex());
      BillShowParameter formShowParameter = null;

      formShowParameter =
          FormShowParameterUtil.createFormShowParameter(
              "bd_suppliersite",
              addressid,
              ResManager.loadKDString("供应商地点", "SupplierSiteFormPlugin_2", "bd-master-formplugin"),
              ShowType.MainNewTabPage,
              OperationStatus.VIEW);
      formShowParameter.setCloseCallBack(new CloseCallBack(this, "suppliersite"));
      this.getView().showForm(formShowParameter);
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    Map<String, Object> paramMap = MasterSiteHelper.getSystemParam();
    if (paramMap == null
        || paramMap.isEmpty()
        || (paramMap.get("enablesuppliersite") == null)
        || (Boolean.parseBoolean(paramMap.get("enablesuppliersite").toString()) == false)) {
      // With site support off, the tab is hidden and no site query runs.
      this.getView()
          .setVisible(Boolean.FALSE, new String[] {TABPAGEAP_SITE});
    } else {
      List<Map<String, Object>> sites = querySiteData();
      fillEntry(sites);
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    String fieldKey = e.getProperty().getName();
    if (PRO_BILLADDRESS.equals(fieldKey)) {
      Object pk = this.getModel().getDataEntity().getPkValue();
      DynamicObject supplier = null;
      // supplierid takes the loaded record's primary key and stays 0 when pk is null or 0 or
      // nothing loads, so an unsaved supplier only matches addresses whose supplierid is "0".
      if (pk != null && Long.parseLong(String.valueOf(pk)) != 0) {
        supplier = BusinessDataServiceHelper.loadSingle(pk, "bd_supplier");
      }
      Object supplierid = 0;
      if (supplier != null) {
        supplierid = supplier.getPkValue();
      }
      // 只查询当前供应商的地址
      QFilter qf1 = new QFilter("supplierid", "=", String.valueOf(supplierid));
      QFilter qf2 = new QFilter("enable", "=", "1");
      List<QFilter> qfs = new ArrayList<>();
      qfs.add(qf1);
      qfs.add(qf2); // 启用的
      ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
      showParameter.getListFilterParameter().setQFilters(qfs);
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    // 点击地点关闭回调刷新表格
    if ("suppliersite".equals(closedCallBackEvent.getActionId())) {
      // Same clear-then-reload sequence as in itemClick, so edits made in the site form appear in
      // the grid.
      this.getModel().deleteEntryData("entry_site");
      List<Map<String, Object>> sites = querySiteData();
      fillEntry(sites);
    }
  }

  @Override
  public void tabSelected(TabSelectEvent e) {
    String tabKey = e.getTabKey();
    if (TABPAGEAP_SITE.equals(tabKey)) {
      this.getModel().deleteEntryData("entry_site");
      List<Map<String, Object>> sites = querySiteData();
      fillEntry(sites);
    }
  }

  private void programaMg(String operationKey) {
    // The supplier's use organization becomes useOrgPk, or 0 when the field is empty; it is passed
    // to the new-site form and filters the management list.
    DynamicObject userorg = (DynamicObject)getModel().getValue("useorg");
    Long useOrgPk = 0l;
    if (userorg!=null) {
      useOrgPk = Long.parseLong(userorg.getPkValue().toString());
    }
    switch (operationKey) {
      case ADDRESS_ADD:
        Object pk = this.getModel().getDataEntity().getPkValue();
        // Adding a site needs a saved supplier: checkEnable shows a tip and returns result FALSE
        // when the primary key is null or 0.
        Map<String, Object> result = checkEnable(pk);
        if ((Boolean) result.get("result")) {
          addSiteData(
              result.get("supplierid"),
              "bd_suppliersite",
              ShowType.MainNewTabPage,
              "suppliersite",useOrgPk);
        }
        break;
      case ADDRESS_MANGER:
        mangerAddress("bd_suppliersite", ShowType.MainNewTabPage,useOrgPk);
        break;
      default:
        break;
    }
  }

  private void addSiteData(
      Object id, String entityKey, ShowType modal, String closeCallBackKey,Long useOrgPk) {
    // Opens a new form of entityKey and passes the supplier id and use organization as custom
    // parameters; the close callback key drives closedCallBack.
    BaseShowParameter fsp = FormShowParameterUtil.getShowParamter(entityKey, true, modal);
    fsp.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
    fsp.setCustomParam("id", id);
    fsp.setCustomParam("useOrg", useOrgPk);
    this.getView().showForm(fsp);
  }

  private void mangerAddress(String entityKey, ShowType modal,Long useOrgPk) {
    ListShowParameter lsp =
        FormShowParameterUtil.getListShowParameter(entityKey, "bos_list", modal, "_toolbar_");
    List<QFilter> qfs = new ArrayList<>();
    Object masterid = getModel().getValue("masterid");
    // The management list shows sites created by the use organization for this supplier's master
    // id; an empty use org filters on 0, and a null masterid becomes the string "null".
    QFilter qf1 = new QFilter("createorg", "=", useOrgPk);
    QFilter qf2 = new QFilter("supmasterid", "=", String.valueOf(masterid));
    qfs.add(qf1);
    qfs.add(qf2);
    lsp.getListFilterParameter().setQFilters(qfs);
    this.getView().showForm(lsp);
  }

  private Map<String, Object> checkEnable(Object dataEntitypK) {
    Map<String, Object> result = new HashMap<>();
    // The primary key is parsed from its string form, so a non-numeric value throws
    // NumberFormatException.
    if (dataEntitypK != null && Long.parseLong(dataEntitypK.toString()) != 0) {
      result.put("result", Boolean.TRUE);
      result.put("supplierid", dataEntitypK);
    } else {
      this.getView()
          .showTipNotification(
              ResManager.loadKDString(
                  "请先保存供应商信息。", "SupplierSiteFormPlugin_0", "bd-master-formplugin"));
      result.put("result", Boolean.FALSE);
    }
    return result;
  }

  /** 查询供应商地点信息 */
  private List<Map<String, Object>> querySiteData() {
    List<Map<String, Object>> list = new ArrayList<>();
    // The organization comes from the parent page cache key "createOrg"; with no parent view or no
    // value, an empty list is returned and the grid stays as the caller cleared it.
    IFormView parentView =
        getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
    String useOrg = null;
    if (parentView != null) {
      IPageCache pageCache = parentView.getService(IPageCache.class);
      useOrg = pageCache.get("createOrg");
    }
    if (useOrg == null || StringUtils.isEmpty(useOrg)) {
      return list;
    }
    // 根据供应商id查询所有的地点信息
    Set<Long> orgId = new HashSet<>();
    Set<Long> addressValue = new HashSet<>();
    // The overload fills orgId and addressValue as side effects, so both cache lookups below must
    // run after it.
    list.addAll(
        querySiteData(orgId, addressValue, String.valueOf(getModel().getValue("masterid")), useOrg));
    Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgId.toArray(), "bos_org");
    Map<Object, DynamicObject> address = BusinessDataServiceHelper.loadFromCache(addressValue.toArray(), "bd_address");

    if (list.size() > 0) {
      for (Map<String, Object> map : list) {
        // Org and address ids are replaced in place by names; address id 0 is never collected, so
        // it finds no record and becomes null.
        map.put("createorg", orgs.get(map.get("createorg")).getString("name"));
        map.put("useorg", orgs.get(map.get("useorg")).getString("name"));
        map.put("address", address.get(map.get("address")) == null ? null : address.get(map.get("address")).getString("name"));
      }
    }
    return list;
  }

  /** 查询地址信息 */
  private List<Map<String, Object>> querySiteData(
      Set<Long> orgId, Set<Long> addressValue, String fsupmasterid, String useOrg) {
    List<Map<String, Object>> list = new ArrayList<>();
    // The SQL is built from the supplier master id and the organization, and its columns are read
    // by name (fnumber, fname, faddress and so on).
    try (DataSet ds =
             DB.queryDataSet(
                 this.getClass().getName(),
                 DBRoute.basedata,
                 MasterQuerySiteSql.getSupplierSiteQuerySql(fsupmasterid, useOrg),
                 null)) {
      if (!ds.isEmpty()) {
        String[] fieldNames = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
          Map<String, Object> map = new HashMap<>(fieldNames.length);
          map.put("number", row.getString("fnumber"));
          map.put("name", row.getString("fname"));
          map.put("address", row.getLong("faddress"));
          // An address id of 0 means no address and is not collected for the name lookup.
          if (row.getLong("faddress") != 0) {
            addressValue.add(row.getLong("faddress"));
          }
          map.put("bizfunction", row.getString("fbizfunction"));
          String enable = row.getString("fenable");
          // fenable "0" shows the disabled label; any other value, including null, shows the
          // available label.
          if ("0".equals(enable)) {
            enable =
                ResManager.loadKDString("禁用", "SiteFormPlugin_0", "bd-master-formplugin");
          } else {
            enable =
                ResManager.loadKDString("可用", "SiteFormPlugin_1", "bd-master-formplugin");
          }
          map.put("enable", enable);
          map.put("id", row.getLong("fid"));
          map.put("createorg", row.getLong("fcreateorgid"));
          map.put("useorg", row.getLong("fuseorgid"));
          // Both the use and the create organization ids are gathered so one cache load resolves
          // every org name.
          orgId.add(row.getLong("fuseorgid"));
          orgId.add(row.getLong("fcreateorgid"));
          list.add(map);
        }
      }
    }
    return list;
  }

  private void fillEntry(List<Map<String, Object>> sites) {
    // A null or empty list changes nothing, which is why callers clear entry_site themselves
    // first.
    if (sites != null && sites.size() > 0) {
      // 先清空地点分录
      this.getModel().deleteEntryData("entry_site");
      IDataModel model = this.getModel();
      // beginInit and endInit bracket the batch row creation, and updateView then refreshes the
      // grid.
      this.getModel().beginInit();

      TableValueSetter vs = new TableValueSetter(FIELDS);
      for (Map<String, Object> map : sites) {
        // Array positions must follow FIELDS order, e.g. index 5 is siteid and index 7 is
        // siteuseorg; reordering FIELDS needs the same change here.
        Object[] value = new Object[FIELDS.length];
        value[0] = map.get("number");
        value[1] = map.get("name");
        value[2] = map.get("address");
        value[3] = map.get("bizfunction");
        value[4] = map.get("enable");
        value[5] = map.get("id");
        value[6] = map.get("createorg");
        value[7] = map.get("useorg");
        vs.addRow(value);
      }
      // batchCreateNewEntryRow is only on AbstractFormDataModel, so the model is cast to that
      // type.
      AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
      dataModel.batchCreateNewEntryRow("entry_site", vs);

      this.getModel().endInit();
      this.getView().updateView("entry_site");
      // Filling the display grid is not counted as a change to the supplier.
      this.getModel().setDataChanged(false);
    }
  }
}
