/*
 * Opens the batch field update form as a modal dialog. It passes the entity, the primary keys of
 * the selected list rows, and the create org held in the page cache.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.consts.IdentifyConst;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;

/**
 * 批量修改字段帮助类
 */
public class BatchUpdFieldHelper {

	/**
	 * 打开批量修改字段页面，传入实体、所选数据id及业务组织
	 */
	public static void showBatchUpdForm(IFormView view, IPageCache pageCache, String entity, ListSelectedRowCollection rows) {
		// Keys are collected in selection order.
		List<Object> ids = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			ids.add(row.getPrimaryKeyValue());
		}
		Map<String, Object> params = new HashMap<>();
		params.put("entity", entity);
		params.put("dataIds", ids);
		// The caller's page must have stored the create org under "createOrg" before this is
		// called.
		params.put("createOrg", pageCache.get("createOrg"));
		view.showForm(FormShowParameterUtil.getDynamicForm(IdentifyConst.BD_BATCHUPDFIELD, params, null, ShowType.Modal,
				ResManager.loadKDString("批量修改字段", "BatchUpdFieldHelper_0", "bd-master-formplugin", new Object[0])));
	}
}
