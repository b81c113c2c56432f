/*
 * Drives a tree-and-list view in which the tree shows the groups of one grouping standard for
 * customers, suppliers or materials, and the list shows the records in the selected group. Each
 * handler resolves the list form id, together with the forms returned by
 * GroupStandardUtils.getFormmeta, to one of bd_customer, bd_supplier or bd_material. The handlers
 * do not always test these three in the same order. refreshNode fills the standard combo on the
 * first load and builds child nodes through getTreeChildren, while setFilter swaps any incoming
 * group-detail filter for the join filter from genRefreshFilter. Changing the standard, changing
 * the use-organisation filter or pressing the open-all button rebuilds the tree from its root, and
 * clicking a list row walks the long number of that row's group to focus its node. Page cache keys
 * such as isOpenAll, createOrg, createOrgs and standard carry state between these handlers.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bd.master.consts.MaterialConst;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;

/**
 * @Description 分组管理-分组标准列表插件
 *
 */
public class GroupStandardListPlugin extends GroupTempListPlugin implements ListRowClickListener{
    
    /**
     * The entity alias plus this suffix names the group detail table that genRefreshFilter joins.
     * setFilter removes every incoming filter whose property contains it.
     */
    public static final String ENTITY_GROUPDETAIL = "groupdetail";
    public static final String ENTITY_GROUPSTANDARD = "groupstandard";
    /**
     * Combo field that holds the selected grouping standard id as a string. Its value drives tree
     * loading, the list join filter and focusing the node for a clicked row.
     */
    public static final String PROP_STANDARDLST = "cmbstandardlst";
    
    /**
     * treeNodeClick ignores a node with this id, and refreshNode answers it with an empty child
     * list.
     */
    private static final String NO_GROUP = "1";
    
    public static final String ENTITY_GROUP = "group";
    public static final String PROP_ID = "id";
    public static final String PROP_STANDARD = "standard";
    public static final String PROP_PARENT = "parent";
    public static final String PROP_GROUP = "group";
    public static final String PROP_SUPPLIER = "supplier";
    public static final String PROP_CUSTOMER = "customer";
    public static final String PROP_MATERIAL = "material";
    public static final String PROP_LONGNUMBER = "longnumber";
    public static final String PROP_ENABLE = "enable";
    public static final String PROP_STATUS = "status";
    public static final String CP_GROUPSTANDARD = "groupStandard";
    /**
     * filterContainerSearchClick looks for a custom filter entry whose first field name equals
     * this, to detect a change of use organisation.
     */
    private static final String USEORG_FILEDNAME = "useorg.id";
    public static final String OP_OPEN = "btn_open";
    /**
     * When this custom parameter is "true", group queries and the list join leave out the
     * create-organisation restriction. Several methods also force it to "true" when no
     * organisations are found.
     */
    public static final String ISSHOWALLNOORG = "isShowAllNoOrg";
    public static final String ISSHOWALLNOORG_TRUE = "true";
    /**
     * In lookup mode, an iscontainlower value equal to this string makes genRefreshFilter match
     * only records placed directly in the node, not in its descendants.
     */
    public static final String FLAG_COLSELOWER="false";
    
    /**
     * getTreeChildren appends the entity plus "group" to form the table name, e.g. "bd_material"
     * gives "select fparentid from t_bd_materialgroup".
     */
    private static final String SQL_F = "select fparentid from t_";
    private static Log logger = LogFactory.getLog(GroupStandardListPlugin.class);
    
    /**
     * Cancelling this event suppresses the default tree-to-list filter. The list is restricted
     * only by the join filter that setFilter adds.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e)
    {
        e.setCancel(true);
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the bill list so that listRowClick runs when a row is selected.
        BillList billList = (BillList)this.getControl("billlistap");
        billList.addListRowClickListener(this);
    }
    
    /**
     * Builds the list filter for a tree node. It returns a filter that matches nothing when the
     * combo is blank or, outside lookup, when there are no use organisations. It returns null for
     * the root node, so no group restriction is added. Otherwise it returns a SQL join on the
     * group detail table, bound to positional parameters.
     */
    private QFilter genRefreshFilter(String nodeId)
    {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = param.getBillFormId();
        String selectfield = "";
        String groupStandardPk ="";
        
        // Customer is tested before supplier and material, so if several appear among the forms,
        // the first match sets both the entity and the detail column name.
        Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
        entitys.add(entity);
        if (entitys.contains("bd_customer")) {
        	entity = "bd_customer";
        	selectfield = "customer";
		} else if (entitys.contains("bd_supplier")) {
			entity = "bd_supplier";
			selectfield = "supplier";
		} else if (entitys.contains("bd_material")) {
			entity = "bd_material";
			 selectfield = "material";
		}
		// The configured default standard is used only when the combo has no value yet.
		groupStandardPk= GroupStandardUtils.getGroupstandardset(entity, entity);
		QFilter qFilter = null;
		Object value = this.getModel().getValue(PROP_STANDARDLST);
		if (value  == null ) {
			value = Long.valueOf(groupStandardPk);
		} else {
			// A blank but non-null combo value means no standard is selected, so the filter "id in
			// ()" returns no rows.
			if (StringUtils.isBlank(value)) {
				return new QFilter("id", "in", new ArrayList<>());
			}
		}
        // A blank focus node is treated as the fixed root id, which leads to the null return
        // further down.
        if (StringUtils.isBlank(nodeId)) {
        	nodeId = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
		}
        String isShowAllNoOrg = (String) param.getCustomParam(ISSHOWALLNOORG);
        Set<Long> useOrgs = getUseOrgs(param, entity, value.toString());
        
        // Outside lookup, an empty set of use organisations means the list shows nothing.
        if (!param.isLookUp() && useOrgs.isEmpty()) {
			return new QFilter("id", "in", new ArrayList<>());
		}
        Set<Long> groupOrgs =  this.getorgAndParentOrg(entity, useOrgs);
        String alias = BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType()
        .getAlias();
        List<Object> paramList = new ArrayList<>(); 
        StringBuilder useTable = new StringBuilder();
        // With no group organisations, the later "in (...)" clause would be empty, so the code
        // switches to show-all and skips the create-organisation restriction.
        if (groupOrgs!= null &&groupOrgs.size() > 0) {
        	
		} else {
			isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
		}
        // Joins each record to its detail rows. For example, with selectfield "material", the join
        // condition reads "ur.fmaterialid = bd_material.fid".
        useTable.append(" inner JOIN ").append(alias)
        .append(ENTITY_GROUPDETAIL)
        .append(" ur on ur.f")
        .append(selectfield)
        .append("id = ")
        .append(entity)
        .append(".fid ");
        // For the root node, this branch is skipped and qFilter is still null, so setFilter adds
        // nothing.
        if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
        	Object iscontainlower = null;
        	// The iscontainlower field is read only in lookup mode. Otherwise it stays null and
        	// descendants are always included.
        	if (param.isLookUp()) {
        		iscontainlower = this.getModel()
        				.getValue("iscontainlower");
			}
            if (StringUtils.isNotBlank(iscontainlower)
                    && FLAG_COLSELOWER.equals(iscontainlower)) {
                useTable.append(" and  ur.fgroupId = ?");
                paramList.add(Long.valueOf(nodeId));
            } else {
            	// Matches records whose group is the node itself or any group whose long number
            	// starts with the node's long number followed by the delimiter. The match is
            	// limited to the selected standard.
            	Long dataId = Long.valueOf(nodeId);
				DynamicObject group = BusinessDataServiceHelper
						.loadSingleFromCache(entity + "group",
								"longnumber,parent",
								new QFilter[] {
										new QFilter("id", "=", dataId) });
				// The default "." is replaced by the delimiter that the parent property declares,
				// so that the LIKE pattern fits how long numbers are built.
				String longNumberDlm = ".";
				MainEntityType dataEntityType = (MainEntityType) group
						.getDataEntityType();
				DynamicProperty property = dataEntityType.getProperty("parent");
				GroupProp groupProp = (GroupProp) property;
				if ((Object) groupProp instanceof ParentBasedataProp) {
					longNumberDlm = ((ParentBasedataProp) (Object) groupProp)
							.getLongNumberDLM();
				}

				String longnumber = group.getString("longnumber");
				useTable.append(" inner join ").append(alias).append("group mg")
						.append(" on ur.fgroupId = mg.fid ")
						.append("and (mg.fid = ?")
						.append(" or mg.flongnumber like ?) ")
						.append("and mg.fstandardid = ?");
				// Parameters are added in the same order as the "?" markers: node id, LIKE
				// pattern, standard id. For example, long number "01" gives the pattern "01.%",
				// which matches "01.02" but not "010".
				paramList.add(dataId);
				paramList.add(longnumber + longNumberDlm + "%");
				paramList.add(Long.valueOf(value.toString()));
				if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)) {

					StringBuilder orgIdStr = new StringBuilder();

					// Joins the organisation ids with commas, e.g. {10, 20} gives "mg.fcreateorgid
					// in ( 10,20)".
					for (Object orgId : groupOrgs) {
						if (StringUtils.isBlank(orgIdStr)) {
							orgIdStr.append(orgId);
						} else {
							orgIdStr.append(',').append(orgId);
						}
					}
					if (StringUtils.isNotBlank(orgIdStr)) {
						useTable.append(" and  mg.fcreateorgid in ( ")
								.append(orgIdStr).append(')');
					}
				}
            }
        } else {
        	return qFilter;
        }
        
        // In the direct-only case, the only parameter is the node id for "ur.fgroupId = ?".
        qFilter = QFilter.joinSQL(entity, useTable.toString(),
                paramList.toArray(new Object[0]));
        return qFilter;
    }
    /**
     * Builds the combo options as maps of string "id" and "name", ordered by name. As a side
     * effect, it stores the create organisations and their group organisations as JSON under
     * "createOrgs" and "orgs" in the page cache.
     */
    private List<Map<String, Object>> getComData() {
    	ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
    	String entity = param.getBillFormId();
    	
    	Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
		entitys.add(entity);
		if (entitys.contains("bd_customer")) {
			entity = "bd_customer";
		} else if (entitys.contains("bd_supplier")) {
			entity = "bd_supplier";
		} else if (entitys.contains("bd_material")) {
			 entity = "bd_material";
		}
		String isShowAllNoOrg = (String) param.getCustomParam(ISSHOWALLNOORG);
		// Not blank only in lookup mode, and only when the caller passed a groupStandard that
		// exists.
		String defGroupStandard = getDefGroupStandard(param, entity);
		// filterContainerSearchClick sets "createOrg" before calling this method, so the options
		// follow the chosen use organisation.
		String createOrg = this.getPageCache().get("createOrg");
		Set<Long> createOrgs = GroupStandardUtils.getCreateOrgs(param, entity,
				defGroupStandard, createOrg);
		getPageCache().put("createOrgs", SerializationUtils.toJsonString(createOrgs));
		Set<Long> orgs = GroupStandardUtils.getGroupOrgId(entity, createOrgs);
		getPageCache().put("orgs", SerializationUtils.toJsonString(orgs));
		Set<Long> groupStandard = new HashSet<>();
		// Without a default, the options are the standards available to the create organisations.
		// If none are available, the combo is empty. If there are no create organisations, every
		// enabled standard is shown.
		if (StringUtils.isBlank(defGroupStandard)) {
			if (!createOrgs.isEmpty()) {
	        	groupStandard = GroupStandardUtils.getGroupStandard(entity, createOrgs, true);
	        	if (groupStandard == null|| groupStandard.size() == 0) {
					return new ArrayList<>(0);
				}
			} else {
				isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
			}
		} else {
			groupStandard.add(Long.valueOf(defGroupStandard));
		}
		
        // Falls back to one hard-coded standard id per record type, chosen by a substring of the
        // entity name.
        if(groupStandard == null || groupStandard.size() == 0) {
        	if (entity.contains("supplier")) {
        		groupStandard.add(716529547008326656L);
			} else if (entity.contains("customer")) {
				groupStandard.add(712984405228187648L);
			} else if (entity.contains("material")) {
				groupStandard.add(MaterialConst.MATERIAL_MBFLBZ);
			}
        }
        QFilter idFilter = new QFilter("id", "in", groupStandard);
        QFilter[] filters = new QFilter[]{idFilter};
		// In show-all mode, the id filter is replaced rather than combined, so every enabled
		// standard is listed.
		if (ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)){
			QFilter f2 = new QFilter(PROP_ENABLE, "=", "1");
			filters = new QFilter[]{f2};
		} 
		DynamicObject[] bizMap =BusinessDataServiceHelper
				.load(entity + "groupstandard", "id,number,name", filters,
                "name");
        if (bizMap == null || bizMap.length == 0) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> listStandard = new ArrayList<>(bizMap.length);
        for (DynamicObject en : bizMap) {
            Map<String, Object> map = new HashMap<>();
            // Ids are stored as strings because refreshNode and filterContainerSearchClick compare
            // them against string default ids.
            map.put("id", en.get("id").toString());
            map.put("name", en.get("name").toString());
            listStandard.add(map);
        }
        return listStandard;
    }

	/**
	 * Returns "" outside lookup, when the groupStandard parameter is missing or blank, and when no
	 * standard with that id exists. Otherwise it returns the parameter unchanged.
	 */
	private String getDefGroupStandard(ListShowParameter param, String entity) {
		String defGroupStandard = "";
		if (!param.isLookUp()) {
			return defGroupStandard;
		}
		if (param.getCustomParam(CP_GROUPSTANDARD) != null
				&& StringUtils.isNotBlank(
						param.getCustomParam(CP_GROUPSTANDARD).toString())) {
			defGroupStandard = param.getCustomParam(CP_GROUPSTANDARD)
					.toString();
			boolean exists = QueryServiceHelper.exists(entity + "groupstandard",
					defGroupStandard);
			if (!exists) {
				defGroupStandard = "";
			}
		}
		return defGroupStandard;
	}
    
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode rootNode = getTreeModel().getRoot();
        if (rootNode == null) {
            return;
        }

        // Ignores clicks on nodes that getTreeNode cannot find under the current root.
        if (rootNode.getTreeNode(nodeId, 20) == null) {
            return;
        }
        if (NO_GROUP.equals(nodeId)) {
            return;
        }
        // Asks the view to load the children of the clicked node, which in turn runs refreshNode
        // for it.
        treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(),nodeId);
        
    }
    
    /**
     * 监听展开全部按钮的点击事件。
     */
    @Override
    public void initialize() {
       // Registers the open-all button so that click receives its events.
       this.addClickListeners(new String[]{OP_OPEN});
    }
    
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        logger.info("GroupStandardListPlugin initializeTree initTree.");
        // Runs after the superclass has set up the tree.
        initTree();
    }
    
    /**
     * 覆写刷新树节点方法
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public void refreshNode(RefreshNodeEvent e) {
        // Fills the combo on the first refresh, while it is still empty, and then returns the
        // children of the requested node built by getTreeChildren.
        List<QFilter> qfs = null;
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();

        TreeFilterParameter tfp = param.getTreeFilterParameter();

        // These tree filters come from the show parameter and are appended to every group query,
        // including recursive ones.
        qfs = (List<QFilter>)tfp.getQFilters();
        if ((this.getModel().getValue(PROP_STANDARDLST) == null)
                || ("".equals(this.getModel().getValue(PROP_STANDARDLST)))) {
          String entity = param.getBillFormId();
          List<Map<String, Object>> standardLists = getComData();
          setComboEdit(standardLists);
          String groupStandard = "";
          // A groupStandard passed by the caller is preferred to the configured default.
          if((param.getCustomParam(CP_GROUPSTANDARD) != null) 
                  && ( StringUtils.isNotBlank(param.getCustomParam(CP_GROUPSTANDARD).toString())) ) {  
              groupStandard = param.getCustomParam(CP_GROUPSTANDARD).toString();
            }
          String defGroupStandard = "";
		// Supplier is tested first here. In lookup mode, the default standard is looked up by the
		// parent form id instead of the entity.
		Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
		entitys.add(entity);
		if (entitys.contains("bd_supplier")) {
			if (param.isLookUp()) {
				defGroupStandard = GroupStandardUtils.getGroupstandardset(
						"bd_supplier",
						param.getParentFormId());
			} else {
				defGroupStandard = GroupStandardUtils.getGroupstandardset(
						"bd_supplier",
						"bd_supplier");
			}
		} else if (entitys.contains("bd_customer")) {
			if (param.isLookUp()) {
				defGroupStandard = GroupStandardUtils.getGroupstandardset(
						"bd_customer",
						param.getParentFormId());
			} else {
				defGroupStandard = GroupStandardUtils.getGroupstandardset(
						"bd_customer",
						"bd_customer");
			}
		} else if (entitys.contains("bd_material")) {
			if (param.isLookUp()) {
				defGroupStandard = GroupStandardUtils.getGroupstandardset(
						"bd_material",
						param.getParentFormId());
			} else {
				defGroupStandard = GroupStandardUtils.getGroupstandardset(
						"bd_material",
						"bd_material");
			}
        }
          List<String> standardIds = new ArrayList<>();
          if (standardLists != null && standardLists.size() >0) {
        	  for (Map<String, Object> standardMap : standardLists) {
        		  standardIds.add(standardMap.get("id").toString());  
        	  }
          }
          
          // When options exist but the default is not among them, the first option replaces even a
          // caller-supplied standard. For example, options ["5","7"] with default "9" select "5".
          // When the default is among them, the caller's value is kept if it is set, otherwise the
          // default.
          if (standardIds.size() > 0 && !standardIds.contains(defGroupStandard)) {
        	  groupStandard = standardIds.get(0);
          }

          if (!StringUtils.isBlank(groupStandard)) {
            this.getModel().setValue(PROP_STANDARDLST, groupStandard);
          } else {
            this.getModel().setValue(PROP_STANDARDLST, defGroupStandard);
          }
          // Pushes the chosen value to the client. setValue also triggers propertyChanged, which
          // rebuilds the tree.
          this.getView().updateView(PROP_STANDARDLST);
        }
        
        String nodeId = e.getNodeId().toString();

        /*覆写树节点刷新*/
        if (NO_GROUP.equalsIgnoreCase(nodeId)) {
            // Nodes with the NO_GROUP id never have children.
            e.setChildNodes(new ArrayList<TreeNode>());
            return;
        }

        // click sets "isOpenAll" only while the open-all rebuild runs. While it is set, every
        // level is loaded recursively and opened.
        String isOpenAll = (String)getPageCache().get("isOpenAll");
        boolean flag = false;
        if ((isOpenAll != null) &&(Boolean.TRUE.toString().equals(isOpenAll)))
            flag = true;
        // Uses the text format of the tree list model when one is available, so that
        // getLocaleStringName formats node text the same way as the framework.
        String textFormat = "";
        ITreeListView treeView = getTreeListView();
        if (treeView != null) {
            ITreeModel treeModel = treeView.getTreeModel();
            if (treeModel instanceof TreeListModel) {
                TreeListModel treeListModel = (TreeListModel)treeModel;
                textFormat = treeListModel.getTextFormat();
            }
        }
        List<TreeNode> treeNodes = getTreeChildren(nodeId, flag, flag, textFormat, qfs);
        e.setChildNodes(treeNodes);
    }
    
    /**
     * <p>重写获取子节点数据</p>
     * 
     * @param nodeId
     *            当前节点id
     * @param isGetAllSub
     *            是否递归获取所有下级节点
     * @param isOpen
     *            是否展开节点
     * @param textFormat
     *            节点文本格式
     * @param qfs
     *            树过滤条件
     * @return List<TreeNode>
     */
    private List<TreeNode> getTreeChildren(String nodeId, boolean isGetAllSub, boolean isOpen, String textFormat, List<QFilter> qfs) {
        // Reads the standard from the combo. If it is empty, the configured default for the entity
        // is used.
        String standard = (String)this.getModel().getValue(PROP_STANDARDLST);
        
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = param.getBillFormId();
        Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
		entitys.add(entity);
		if (entitys.contains("bd_supplier")) {
			entity = "bd_supplier";
		} else if (entitys.contains("bd_customer")) {
			entity = "bd_customer";
		} else if (entitys.contains("bd_material")) {
			 entity = "bd_material";
		}
		if(kd.bos.util.StringUtils.isEmpty(standard)) {
        	standard = GroupStandardUtils.getGroupstandardset(entity, entity);   
        }
        
        // Group queries are limited to the use organisations and their parent organisations,
        // unless show-all applies.
        Set<Long> useOrgs = getUseOrgs(param, entity, standard);

        Set<Long> orgs =  this.getorgAndParentOrg(entity, useOrgs);
       
        QFilter qFilter = new QFilter(PROP_STANDARD,"=", Long.valueOf(standard));
        
		// The fixed root id stands for the top level, whose groups have parent 0.
		if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
        	nodeId = "0";
        }

        // Selects the direct children of the node in the standard, limited to records with enable
        // "1" and status "C".
        QFilter qFilter2 = new QFilter(PROP_PARENT, "=", Long.valueOf(nodeId));
        QFilter qFilter4 = new QFilter("createorg", "in", orgs);
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters =  this.addQFilters(qFilters, qFilter, qFilter2);
        String isShowAllNoOrg = (String) param.getCustomParam(ISSHOWALLNOORG);
        // An empty organisation set forces show-all, so the createorg "in" filter is never added
        // empty.
        if (orgs != null && orgs.size() > 0) {
        	
		} else {
			isShowAllNoOrg = ISSHOWALLNOORG_TRUE;
		}
        if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)){
        	qFilters.add(qFilter4);
        }
        QFilter qFilter3 = new QFilter(PROP_ENABLE, "=","1");
        QFilter qFilter5 = new QFilter(PROP_STATUS, "=","C");
        
        qFilters.add(qFilter3);
        qFilters.add(qFilter5);
    
        if(qfs !=null && qfs.size() >0){
            qFilters.addAll(qfs);
        }
        DynamicObjectCollection datas =  QueryServiceHelper.query(
				entity + "group",
                "id,number,name,parent,longnumber",
                qFilters.toArray(new QFilter[0]));
        // Sorts by comparing number strings, so "10" comes before "2".
        List<DynamicObject> groups = datas.stream().sorted((a, b) -> a
                .getString("number").compareTo(b.getString("number")))
                .collect(Collectors.toList());
        List<TreeNode> treeNodes = new ArrayList<>(datas.size());
        Set<Long> parentIds = new HashSet<>(datas.size());
        for (DynamicObject group : groups) {
            if (group == null) {
              continue;
            }
            parentIds.add(group.getLong("id"));
        }
      // Finds which of the fetched groups have at least one child row. The query groups the rows
      // of the same table by fparentid, limited to these parent ids and, unless show-all applies,
      // to the create organisations.
      SqlBuilder sql = new SqlBuilder();
      sql.append(SQL_F + entity + "group");
      boolean andFlag = false;
      boolean whereFlag = false;
      if (parentIds.size() > 0) {
        sql.append(" where ");
        sql.appendIn("fparentid", new ArrayList<>(parentIds));
        whereFlag = true;
        andFlag = true;
      }
      if (!ISSHOWALLNOORG_TRUE.equals(isShowAllNoOrg)
              && orgs.size() > 0) {
          if (!whereFlag) {
              sql.append(" where ");
          }
          if (andFlag) {
        	  sql.append(" and ")
        	  .appendIn("fcreateorgid", new ArrayList<>(orgs));
          } else {
        	  sql.appendIn("fcreateorgid", new ArrayList<>(orgs));
          }
      }
      sql.append(" group by fparentid");
      // The result set is read as longs into a set, so each parent id appears once.
      Set<Long> parentids = (Set<Long>)DB
				.query(
						DBRoute.basedata, sql, rs -> {
                        Set<Long> pids = new HashSet<>(datas.size());
                        while ((rs != null) && (rs.next())) {
                          pids.add(Long.valueOf(rs.getLong("fparentid")));
                        }
                        return pids;
                      });

        for (DynamicObject group : groups) {
            // Rows with id 0 are skipped and never become nodes.
            if (group.getLong("id") == 0) {
              continue;
            }
            TreeNode treeNode = new TreeNode();
            treeNode.setId(group.getString("id"));

            Long parent = Long.valueOf(group.getLong("parent"));

            // Top-level groups point at the fixed root id, which makes them children of the root
            // node built by the tree model.
            treeNode.setParentid(
					parent.longValue() == 0 ? "8609760E-EF83-4775-A9FF-CCDEC7C0B689"
							: group.getString("parent"));

            treeNode = (TreeNode)getLocaleStringName(group, textFormat, treeNode);
            treeNode.setLongNumber(group.getString("longnumber"));
            // Only groups that have children get a child list. It is filled recursively during
            // open-all, and otherwise left empty until the node is expanded. Leaf groups get no
            // addChildren call.
            if (parentids.contains(group.getLong("id"))) {
                if (isGetAllSub) {
                    treeNode.addChildren(getTreeChildren(group.getString("id"), isGetAllSub,  isOpen, textFormat, qfs));
                } else {
                    treeNode.addChildren(new ArrayList());
                }
            }
            if (isOpen)
                treeNode.setIsOpened(isOpen);
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }
    
    /**
     * <p>展开树节点</p>
     * 
     * @param e
     *            树节点事件
     */
    @Override
    public void expendTreeNode(TreeNodeEvent e) {
        // Expands a node only if it is already in the loaded tree, reloading it from the model so
        // that refreshNode supplies fresh children.
        TreeNode rootNode = getTreeModel().getRoot();
        String nodeId = (String)e.getNodeId();
        
        TreeNode oldNode = null;
        if ((rootNode != null) && (!StringUtils.isBlank(nodeId))) {
            oldNode = rootNode.getTreeNode(nodeId, 20);
        }
        if (oldNode == null) {
            return;
        }

        TreeNode node = getTreeListView().getTreeModel().refreshNode(nodeId);
        if (node == null) {
            return;
        }
        // Marks the refreshed node as opened before handing it back through the event.
        node.setIsOpened(true);
        e.setExpandedNode(node);
    }
    
    /**
     * <p>处理按钮点击，展开全部按钮展开所有树节点</p>
     * 
     * @param evt
     * @return void
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctr = (Control) evt.getSource();
        
        if (ctr == null) {
            return;
        }
        String itemkey = ctr.getKey();
        // Only the open-all button is handled. The switch below compares the key in lower case,
        // which equals OP_OPEN because that constant is already lower case.
        if (!OP_OPEN.equals(itemkey)) {
            return;
        }
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
        case OP_OPEN:
        {
            TreeView treeView = getTreeListView().getTreeView();
            String oldFocusNodeId = treeView.getTreeState().getFocusNodeId();
            // Rebuilds the tree from a new root. isOpenAll must be in the cache before
            // queryTreeNodeChildren, so that refreshNode loads and opens every level.
            TreeNode root = (TreeNode) getTreeModel().createRootNode();
            if (root == null) {
                treeListView.refreshTreeView();
                break;
            }
            this.getPageCache().put("isOpenAll", "true");
            treeListView.getTreeView().deleteAllNodes();
            treeView.addNode(root);
            treeListView.getTreeView().queryTreeNodeChildren(root.getParentid(),root.getId());
            // Clicks the previously focused node again, unless it was the root, so that the list
            // keeps showing the same group.
            if ((oldFocusNodeId != null) && (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(oldFocusNodeId))) {
                this.getPageCache().put("isOpenAll", "true");
                treeView.treeNodeClick("", oldFocusNodeId);
            }
            // Removing the flag makes later expansions load one level at a time again.
            this.getPageCache().remove("isOpenAll");
            break;
        }
        default:
        }
    }
    
    
    @Override
    public void setFilter(SetFilterEvent e) {
        // Removes any incoming filter on the group detail table, then adds the join filter for the
        // focused node.
        super.setFilter(e);
        String nodeId = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
        	QFilter qFilter = iterator.next();
			if (qFilter == null) {
				continue;
			}
			String property = qFilter.getProperty();
			if (StringUtils.isBlank(property)
					|| !property.contains(ENTITY_GROUPDETAIL)) {
				continue;
			}
				iterator.remove();
        }
        // The join filter is added when "isQueryUserFavorite" is absent or has any value other
        // than "true".
        String isQueryUserFavorite = this.getView()
				.getPageCache().get("isQueryUserFavorite");
		/*isQueryUserFavorite这个标识用来记录当前列表是否处在从收藏夹查询方案状态，如果是则列表不添加树内联表的过滤*/
		QFilter filter = genRefreshFilter(nodeId);
		if (filter != null && isQueryUserFavorite == null) {
		    qFilters.add(filter);
		} else if (filter != null && isQueryUserFavorite != null && !"true".equals(isQueryUserFavorite)) {
		    qFilters.add(filter);
		}
    }
    
    /**
     * 标准编码值改变时，刷新树、列表。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the standard changes, stores it under "standard", rebuilds the tree and clicks the
        // new root so the list refreshes. It then clears the cached tree-search state.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (PROP_STANDARDLST.equals(propertyName)) {
            TreeView treeView = getTreeListView().getTreeView();
            String groupStandard = this.getModel().getValue(PROP_STANDARDLST).toString();
            this.getPageCache().put("standard", groupStandard);
            TreeNode root = (TreeNode)getTreeModel().createRootNode();
            if (root == null)
                treeListView.refreshTreeView();
            else {
                
                treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
            this.clearPageCache();
        }
    }
    
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Disables going back to the root during this search, then reacts only to the custom
        // filter entry for use organisation.
        TreeListModel tr = (TreeListModel)getTreeModel();
        tr.setGobackToRoot(false);
        Map<String, List<Map<String, List<Object>>>> filterValues = args
                .getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues
                .get("customfilter");
        if (customFiterList == null) {
            return;
        }
        String orgId = null;
        List<String> standardIds = null;
        Iterator<Map<String, List<Object>>> customFiterIterator = customFiterList.iterator();
        
        Map<String, List<Object>> customFiter = null;
        // The nested loops skip entries with no field names, or whose first field name is not
        // "useorg.id". The method returns once no entries are left.
        while(true) {
            List<Object> fieldNames;
            List<Object> orgIds;
            do {
                do {
                    do {
                        if (!customFiterIterator.hasNext()) {
                            return;
                        }
                        customFiter = customFiterIterator.next();
                        fieldNames = customFiter.get("FieldName");
                    } while(fieldNames == null);
                } while(fieldNames.size() == 0);
            } while(!USEORG_FILEDNAME.equals(fieldNames.get(0)));
             // An entry with no values is skipped, and the loop moves on to the next entry.
             orgIds = customFiter.get("Value");
            if (orgIds != null && orgIds.size() != 0) {
                 orgId = String.valueOf(orgIds.get(0));
                String createOrg = (String)this.getPageCache().get("createOrg");
                // Nothing is reloaded when the chosen organisation equals the cached "createOrg".
                if (orgId.equals(createOrg)) {
                    return;
                }
                
                this.getPageCache().put("createOrg", orgId);
                // getComData reads the "createOrg" value just stored, so the options reflect the
                // new organisation.
                List<Map<String, Object>> standardLists = this.getComData();
                this.setComboEdit(standardLists);
                ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
                String entity = param.getBillFormId();
                String groupStandard = "";
                String defGroupStandard = "";
                // Unlike refreshNode, the default here is always looked up by entity and ignores
                // any caller-supplied standard.
                Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
        		entitys.add(entity);
        		if (entitys.contains("bd_supplier")) {
        			defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_supplier", 
            				"bd_supplier");
        		} else if (entitys.contains("bd_customer")) {
        			defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_customer", 
            				"bd_customer");
        		} else if (entitys.contains("bd_material")) {
        			defGroupStandard = GroupStandardUtils.getGroupstandardset("bd_material", 
            				"bd_material");
                }
                standardIds = new ArrayList<>();
                if (standardLists != null && standardLists.size() >0) {
              	  for (Map<String, Object> standardMap : standardLists) {
              		standardIds.add(standardMap.get("id").toString());  
              	  }
                }
                // With no available standards, the combo is cleared and the tree is reset to an
                // empty root.
                if (standardIds == null || standardIds.size() == 0) {
                	 TreeView treeView = getTreeListView().getTreeView();
                	 TreeNode root = (TreeNode)getTreeModel().createRootNode();
                	 
                	 if (root == null) {
                         treeListView.refreshTreeView();
                     }
                     else {
                         treeListView.getTreeView().deleteAllNodes();
                         treeView.addNode(root);
                         this.getModel()
                         .setValue(PROP_STANDARDLST, "");
                         treeView.queryTreeNodeChildren("", root.getId());
                     }
                	 return;
				}
          	  
          	  // Keeps the default if it is among the options, otherwise selects the first option,
          	  // e.g. options ["5","7"] with default "7" keeps "7".
          	  if (!standardIds.contains(defGroupStandard)) {
          		groupStandard = standardIds.get(0);  
          	  }

                if (!StringUtils.isBlank(groupStandard)) {
                    this.getModel().setValue(PROP_STANDARDLST, groupStandard);
                  } else {
                    this.getModel().setValue(PROP_STANDARDLST, defGroupStandard);
                  }
                TreeView treeView = getTreeListView().getTreeView();
                TreeNode root = (TreeNode)getTreeModel().createRootNode();
                if (root == null) {
                    treeListView.refreshTreeView();
                }
                else {
                    treeListView.getTreeView().deleteAllNodes();
                    treeView.addNode(root);
                    treeView.queryTreeNodeChildren("", root.getId());
                }
        
                // Clears the cached tree-search state. The break ends the loop after the first
                // use-organisation entry that changes the selection.
                this.clearPageCache();
                break;
            }
        }
    }
    
    /**
     * <p>清理缓存</p>
     * 
     * @return void
     */
    private void clearPageCache() {
        // Search-state keys are scoped by page id, e.g. "<pageId>_searchNodes".
        String searchNodesCacheKey = getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = getView().getPageId() + "_searchIndex";
        
        this.getPageCache().remove(searchNodesCacheKey);
        this.getPageCache().remove(matchNodesCacheKey);
        this.getPageCache().remove(oldSearchTextCacheKey);
        this.getPageCache().remove(searchIndexCacheKey);
       
    }
    
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Finds the detail record that places the clicked record in a group of the current
        // standard, then focuses that group's node. If there is no detail record, the root is
        // focused.
        super.listRowClick(evt);
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        logger.info("listRowClick: " + currentListSelectedRow);
        if (currentListSelectedRow == null) {
            return;
        }
        ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
        String entity = param.getBillFormId();
        Long pkey = (Long)currentListSelectedRow.getPrimaryKeyValue();
        TreeNode rootNode = this.getTreeModel().getRoot();
        // The combo holds the standard id as a string. It is parsed here to filter detail rows.
        Long standardId = Long.valueOf((String)this.getModel().getValue(PROP_STANDARDLST));
        String entityTag ="";
        String groupTag = "";
        QFilter filter = new QFilter(PROP_STANDARD, "=",standardId);
        Set<String> entitys = GroupStandardUtils.getFormmeta(entity);
		entitys.add(entity);
        // Material is tested first here, and that test also sets the detail and group entity names
        // used below.
        if (entitys.contains("bd_material")) {
        	filter.and(new QFilter(PROP_MATERIAL, "=", pkey));
            entityTag = "bd_materialgroupdetail";
            groupTag = "bd_materialgroup";
        } else if (entitys.contains("bd_supplier")) {
        	filter.and(new QFilter(PROP_SUPPLIER, "=", pkey));
        	entityTag = "bd_suppliergroupdetail";
        	groupTag = "bd_suppliergroup";
		} else if (entitys.contains("bd_customer")) {
			 filter.and(new QFilter(PROP_CUSTOMER, "=", pkey));
			 entityTag = "bd_customergroupdetail";
			 groupTag = "bd_customergroup";
		} 
          
        DynamicObject groupDetail = BusinessDataServiceHelper.loadSingleFromCache(entityTag, filter.toArray());
        if (groupDetail == null) {
            getTreeListView().focusRootNode();
            return;
        }
        // Errors raised while walking and focusing the tree are logged and shown as a notification
        // rather than propagated.
        DynamicObject group =  (DynamicObject)groupDetail.get(PROP_GROUP);
        try {
            focusNode(treeListView.getTreeView(), rootNode, group,groupTag);
        } catch (Exception ex) {
            logger.error("跳转分类节点失败", ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }
    
    /**
     * Walks down from the root one long-number segment at a time, refreshing each matching group
     * under the current node. It then reveals the parent of the last node reached and focuses that
     * node.
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, DynamicObject group,String groupTag) {
        // Each segment of the long number, split by the parent property's delimiter as in
        // genRefreshFilter, is taken as a group number, e.g. "01.0101" gives ["01", "0101"].
        IDataEntityProperty parentProp = group.getDataEntityType().getProperty(PROP_PARENT);
        String longNumberDlm = parentProp instanceof ParentBasedataProp ? ((ParentBasedataProp) parentProp).getLongNumberDLM() : ".";
        String[] nodeRode = group.getString("longnumber").split(Pattern.quote(longNumberDlm));
        // Loads every group whose number equals one of the segments, keyed by primary key.
        Map<Object, DynamicObject> groupMap = BusinessDataServiceHelper.loadFromCache(
        		groupTag, "id,number,level", new QFilter("number", "in", Arrays.asList(nodeRode)).toArray());
        TreeNode treeNode = rootNode;
        int count = nodeRode.length;
  
        // Segments are visited in order, so each match becomes the parent used for the next
        // segment.
        for(int i = 0; i < count; ++i) {
            String number = nodeRode[i];
            Iterator valueIterator = groupMap.values().iterator();
  
            while(valueIterator.hasNext()) {
                DynamicObject value = (DynamicObject)valueIterator.next();
                if (value.getString("number").equals(number)) {
                    treeNode = expandParents(treeView, treeNode, value.getPkValue().toString());
                }
            }
        }
        // Shows the parent first, so the focused node is visible in the expanded tree.
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        
    }
    
    /**
     * Expands and updates the given node, then reloads the target node from the model. If the
     * target cannot be found, the given node is returned, so the walk stays at the last node it
     * reached.
     */
    private TreeNode expandParents(TreeView treeView, TreeNode parentNode, String nodeId) {
        if (StringUtils.isNotBlank(nodeId)) {
            treeView.expand(parentNode.getId());
            treeView.updateNode(parentNode);
            TreeNode p = getTreeListView().getTreeModel().refreshNode(nodeId);
            if (p != null) {
                return p;
            }
        }
        return parentNode;
    }

}
