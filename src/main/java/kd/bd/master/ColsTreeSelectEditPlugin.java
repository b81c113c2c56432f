/*
 * Shows a field tree supplied as JSON in the form's custom parameters, lets the user pick one
 * focused node or, in multi mode, several checked nodes, and on OK returns the picks to the parent
 * form as a JSON array of id/text pairs. The tree is built by parseTree, which deserializes the
 * JSON again on every call instead of keeping it in a field, so binding, OK and search each work
 * on a fresh copy. Pressing Enter in the search box steps through the matching nodes one per
 * press. It keeps the match list, the last search text and the next index in the page cache
 * between requests.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bd.master.inf.SelectParams;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 搜索框输入的关键字搜索树
 * 复选框返回选择项
 */
public class ColsTreeSelectEditPlugin extends AbstractFormPlugin
		implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {
	/**
	 * Page-cache key under which treeNodeClick stores the last clicked node id in single-select
	 * mode.
	 */
	private static final String CACHE_selected_node_ids = "selectedNodeIds";
	private static final String BT_cancel = "cancel";
	private static final String BT_ok = "ok";
	private static final String C_tree = "tree";
	private static final String C_search = "search";
	private static final String AP_filter = "filterap";
	
	/**
	 * Built lazily by getParams and stays null until the first use.
	 */
	private SelectParams params;
	
	/**
	 * Builds the parameters from the form's custom show parameters on the first call and returns
	 * the same object afterwards, so every caller sees the same isMulti flag and tree JSON.
	 */
	private SelectParams getParams() {
		if(params==null) {
			params = new SelectParams();
			params.fillByFormShowParameter(this.getView().getFormShowParameter().getCustomParams());
		}
		return params;
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.bindTree();
	}
	
	private void bindTree() {
		TreeNode rootNode = this.parseTree();
		TreeView tree = this.getView().getControl(C_tree);
		tree.addNode(rootNode);
		boolean isMulti = this.getParams().isMulti();
		// Multi mode switches the tree to checkboxes and disables and hides the filter panel, so
		// that panel is usable only in single-select mode.
		tree.setMulti(isMulti);
		//过滤条件控制
		this.getView().setEnable(!isMulti, AP_filter);
		this.getView().setVisible(!isMulti, AP_filter);
	}
	
	private static String getMsgColsTreeSelectNotObj(){
		return ResManager.loadKDString("没有指定实体对象。", "ColsTreeSelectEditPlugin_0",
				"bd-master-formplugin", new Object[0]);
	}
	private static String getMsgColsTreeSelectFieldFail(){
		return ResManager.loadKDString("字段树解析失败。", "ColsTreeSelectEditPlugin_1",
				"bd-master-formplugin", new Object[0]);
	}
	
	private TreeNode parseTree() {
		String treeStr = this.getParams().getJsonTree();
		// A blank JSON string yields a single root with id "0" whose text says no entity was
		// given, so the tree still renders.
		if(StringUtils.isBlank(treeStr)) 
			return new TreeNode("", "0", getMsgColsTreeSelectNotObj());
		TreeNode rootNode = null;
		try {
			rootNode = SerializationUtils.fromJsonString(treeStr, TreeNode.class);
		} catch(Exception e) {
			// Malformed JSON is logged together with its text and replaced by the same kind of
			// placeholder root, so a parse error does not escape from binding or searching.
			rootNode = new TreeNode("", "0", getMsgColsTreeSelectFieldFail());
			Log log = LogFactory.getLog(ColsTreeSelectEditPlugin.class);
			log.error(String.format("字段树解析失败:jsonTree[%s]", treeStr),e);
		}
		
		return rootNode;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		
		// Only the cancel and OK buttons are dispatched; clicks from any other control fall
		// through and do nothing here.
		switch(key) {
		case BT_cancel:
			this.clickCancel(evt);
			break;
		case BT_ok:
			this.clickOK(evt);
			break;
		}
	}
	
	private void clickCancel(EventObject evt) {
		this.getView().close();
	}
	
	private void clickOK(EventObject evt) {
		// OK collects the selected ids, resolves them against a freshly parsed tree, sends the
		// result to the parent as a JSON string and then closes the dialog.
		List<String> ids = this.getSelectedNodeId();
		JSONArray returnInfo = this.getReturnInfo(ids);
		this.getView().returnDataToParent(returnInfo.toJSONString());
		this.getView().close();
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// Click tracking applies only to single-select mode, because in multi mode the selection
		// comes from the checkboxes.
		if(this.getParams().isMulti()) return;
		
		String currNodeId = (String)e.getNodeId();//选中的元素标识
		// A blank node id is normalised to an empty string before it is cached.
		if(StringUtils.isBlank(currNodeId)) currNodeId = "";

		this.getPageCache().put(CACHE_selected_node_ids, currNodeId);
	}
	
	private List<String> getSelectedNodeId(){
		TreeView tree = (TreeView)this.getControl(C_tree);
		TreeView.TreeState treeState = tree.getTreeState();
		// Multi mode returns all checked node ids; single mode returns a one-element list holding
		// the tree state's focused node id.
		if(this.getParams().isMulti()) {
			return treeState.getCheckedNodeIds();
		}
		//取单值
		List<String> ids = new ArrayList<>();
		String nodeId = treeState.getFocusNodeId();
		ids.add(nodeId);
		return ids;
	}
	
	private JSONArray getReturnInfo(List<String> ids) {
		JSONArray infos = new JSONArray();
		if(ids == null) return infos;
		
		TreeNode tree = this.parseTree();
		TreeNode node = null;
		for(String id : ids) {
			// Id "0" is the id parseTree gives its message-only placeholder root, so it is
			// skipped, and ids not found in the tree are dropped too. For example, ids [0, a, x]
			// with only a present give one entry with a's id and text.
			if("0".equals(id)) continue;
			node = tree.getTreeNode(id, 6);
			if(node != null) {
				JSONObject info = new JSONObject(2);
				info.put("id", node.getId());
				info.put("text", node.getText());
				infos.add(info);
			}
		}
		return infos;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Hooks both buttons, Enter in the search box and the tree's click and check events to
		// this plugin; without these registrations click, search and treeNodeClick are never
		// called.
		this.addClickListeners(new String[] {BT_cancel, BT_ok });
		
		Search search = (Search)this.getControl(C_search);
		search.addEnterListener(this);
		
		TreeView tree = (TreeView)this.getControl(C_tree);
		tree.addTreeNodeClickListener(this);
		tree.addTreeNodeCheckListener(this);
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent e) {
	}
	
	private static String getMsgColsTreeSelectCompleteNoSel(){
		return ResManager.loadKDString("搜索已完成，未找到搜索项。", "ColsTreeSelectEditPlugin_2",
				"bd-master-formplugin", new Object[0]);
	}
	private static String getMsgColsTreeSelectComplete(){
		return ResManager.loadKDString("已完成搜索。", "ColsTreeSelectEditPlugin_3",
				"bd-master-formplugin", new Object[0]);
	}
	
	@Override
	public void search(SearchEnterEvent e) {
		String searchText = e.getText();
		TreeNode rootNode = this.parseTree();

	    List<TreeNode> treeNodes = null;
	    IPageCache pageCache = this.getPageCache();
	    String pageId = this.getView().getPageId();
	    // Every search-state key starts with the page id, so each open page keeps its own search
	    // state.
	    String searchNodesCacheKey = pageId + "_searchNodes";
	    String matchNodesCacheKey = pageId + "_matchNodes";
	    String oldSearchTextCacheKey = pageId + "_oldSearchText";
	    String searchIndexCacheKey = pageId + "_searchIndex";

	    // The previous text is read before the new one is stored, so the comparison below sees the
	    // last search.
	    String oldSearchText =  pageCache.get(oldSearchTextCacheKey);
	    pageCache.put(oldSearchTextCacheKey, searchText);

	    String matchNodesCache = pageCache.get(matchNodesCacheKey);
	    // 如果缓存的查找条件和此次的查找条件不一样则重新搜索并放入缓存
	    if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
	      // A changed text, or no cached match list, runs a fresh match over the reparsed tree and
	      // resets the next index to 0; otherwise the list cached by the last press is reused.
	      treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
	      pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
	      pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
	      pageCache.put(searchIndexCacheKey, String.valueOf(0));
	    } else { // 如果查询条件一致，则从缓存中取上一次的搜索结果
	      String searchNodesCache = pageCache.get(searchNodesCacheKey);
	      if(StringUtils.isBlank(searchNodesCache)) {
	    	  treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
	      } else {
	    	  treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
	      }
	    }

	    // An empty result is searched once more and cached again from index 0 before the no-result
	    // tip is shown.
	    if (treeNodes.isEmpty()) { // 没有结果则再从头查询一遍
	    	treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
	      pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
	      pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
	      // 从头对其进行查找
	      pageCache.put(searchIndexCacheKey, String.valueOf(0));
	      this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
	    } else {
	      TreeView treeView = (TreeView) this.getView().getControl(C_tree);

	      if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
	        int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
	        // Each press focuses the match at the cached index, expands its parent and advances
	        // the index. With two matches, presses one and two focus matches 0 and 1, press three
	        // shows the completion tip and resets the index to 0, and press four starts again at
	        // match 0.
	        if (indexCache < treeNodes.size()) {
	          treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
	          treeView.showNode(treeNodes.get(indexCache).getParentid());
	          treeView.focusNode(treeNodes.get(indexCache));
	          indexCache++;
	          pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
	        } else {
	        	this.getView().showTipNotification(getMsgColsTreeSelectComplete());
	        	pageCache.put(searchIndexCacheKey, String.valueOf(0));
	        }
	      } else {
	        // Without a cached index the first match is focused and the index stays 0, so the next
	        // press focuses that same match again.
	        treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
	        treeView.showNode(treeNodes.get(0).getParentid());
	        treeView.focusNode(treeNodes.get(0));
	        pageCache.put(searchIndexCacheKey, String.valueOf(0));
	      }
	      // 把搜索实体节点存入缓存
	      pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
	    }
	}
}
