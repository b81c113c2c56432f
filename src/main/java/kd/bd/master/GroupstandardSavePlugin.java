/*
 * Serializable base for master-data group-standard plugins. handleModify copies the group details
 * of an original master record onto a record that points to it through masterid. getMessage folds
 * an operation result's error and validation messages into one string per data id. Both look up
 * entity settings through GroupStandMap.
 */
package kd.bd.master;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.vo.GroupStandMap;
import kd.bd.master.vo.GroupVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 主数据集团标准（基础资料管控）插件基类
 */
public class GroupstandardSavePlugin implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 新建的业务单元标准数据沿用原主数据的分类详情
	 */
	public boolean handleModify(DynamicObject dataInfo) {
		String entity = dataInfo.getDataEntityType().getName();
		GroupVo groupVo = GroupStandMap.getGroupmap().get(entity);
		Long masterid = dataInfo.getLong("masterid");
		// Nothing is copied when the entity has no group settings, when masterid is unset, or when
		// the record is its own master; every path returns true.
		if (groupVo == null || masterid == 0L || masterid.equals(dataInfo.getLong("id"))) {
			return true;
		}
		String masterField = GroupStandMap.getGroupstandmap().get(entity).getName();
		// If this record already has group details, nothing is copied, so repeated calls create no
		// duplicates.
		if (QueryServiceHelper.exists(groupVo.getGroupDetail(), new QFilter[] {new QFilter(masterField, "=", dataInfo.getPkValue())})) {
			return true;
		}
		List<DynamicObject> details = new ArrayList<>();
		// Each of the master's details is cloned with the same standard and group but points to
		// this record.
		for (DynamicObject detail : QueryServiceHelper.query(groupVo.getGroupDetail(), "standard.id,group.id",
				new QFilter[] {new QFilter(masterField, "=", masterid)})) {
			details.add(GroupStandardHelper.newGroupDetail(entity, detail.getLong("standard.id"), detail.getLong("group.id"),
					dataInfo.getPkValue()));
		}
		if (!details.isEmpty()) {
			SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
		}
		return true;
	}

	/**
	 * 操作结果中各数据的错误信息：key 数据id，value 错误信息（多条以“;”分隔）
	 */
	protected Map<Long, String> getMessage(OperationResult result) {
		Map<Long, String> messages = new HashMap<>();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			// Messages with no data id are dropped.
			if (info.getPkValue() == null || "".equals(info.getPkValue().toString())) {
				continue;
			}
			Long pk = Long.valueOf(info.getPkValue().toString());
			// Two messages "A" and "B" for id 10 become "A;B".
			messages.merge(pk, info.getMessage(), (a, b) -> a + ";" + b);
		}
		return messages;
	}
}
