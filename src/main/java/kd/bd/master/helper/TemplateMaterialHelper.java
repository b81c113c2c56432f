package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 物料批量复制单物料模板帮助类
 */
public class TemplateMaterialHelper {

	/**
	 * The row's base unit, material type and group, with the header's control strategy and status C
	 * (as in the template F7), pick the template material; the lowest number wins. A row missing any
	 * of the three gets none.
	 */
	public static DynamicObject getTemplateMaterial(IDataModel model, IFormView view, Object newValue, int rowIndex, ChangeData changeData) {
		DynamicObject baseunit = (DynamicObject) model.getValue("baseunit", rowIndex);
		String materialType = (String) model.getValue("materialtype", rowIndex);
		DynamicObject group = (DynamicObject) model.getValue("group", rowIndex);
		if (baseunit == null || group == null || StringUtils.isEmpty(materialType)) {
			return null;
		}
		List<QFilter> qfs = new ArrayList<>();
		qfs.add(new QFilter("ctrlstrategy", "=", model.getValue("ctrlstrategy")));
		qfs.add(new QFilter("status", "=", "C"));
		qfs.add(new QFilter("materialtype", "=", materialType));
		qfs.add(new QFilter("baseunit", "=", baseunit.getPkValue()));
		qfs.add(new QFilter("group", "=", group.getPkValue()));
		DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "id,number,name,status",
				qfs.toArray(new QFilter[0]), "number");
		return materials == null || materials.length == 0 ? null : materials[0];
	}
}
