/*
 * Builds and runs queries on the cad_costtype entity. Most loaders share the conditions enable
 * true and status "C" and add an optional type condition. getCostType, getCostTypesBy and
 * getCostTypeByOrgsRanges also add the base-data permission filter for the current request's
 * organisation, taken from getCtrlBaseDataFilter. getCostTypesById and getCostTypesByStrage skip
 * that filter. getCostType further narrows the types by the view's application through
 * getCostTypeByAppNum. The class keeps no state.
 */
package kd.bd.macc.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bd.macc.common.constant.CommonConstant;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 成本类型工具类
 */
public class CostTypeHelper {

	/**
	 * 查询当前组织可用成本类型。
	 */
	public static DynamicObject[] getCostType(IFormView view) {
		List<QFilter> qfilters = new ArrayList<>();
		qfilters.add(getCostTypeByAppNum(view));
		qfilters.add(new QFilter("enable", "=", true));
		qfilters.add(new QFilter("status", "=", "C"));
		// When no permission filter is produced, the result is not narrowed by organisation.
		QFilter baseDataFilter = getCtrlBaseDataFilter();
		if (baseDataFilter != null) {
			qfilters.add(baseDataFilter);
		}
		// Only number, name and id are loaded, sorted by type so lower type codes come first.
		DynamicObject[] costTypes = BusinessDataServiceHelper.load("cad_costtype", "number,name,id", qfilters.toArray(new QFilter[0]), "type asc");

		return costTypes;
	}

	/**
	 * 构建成本类型基础资料权限过滤器
	 *
	 * @return 权限过滤器
	 */
	public static QFilter getCtrlBaseDataFilter() {
		// The organisation comes from the current request context, not from any view, so the
		// filter depends on who is calling.
		Long currAcctOrg = RequestContext.getOrCreate().getOrgId();
		return BaseDataServiceHelper.getBaseDataFilter("cad_costtype", currAcctOrg);
	}

	/**
	 * 简述: 根据成本类型的物料版本设置判断
	 *
	 * @param costTypeId
	 *            成本类型id
	 * @return 成本类型不存在或未勾选isuseversion时返回true
	 */
	public static boolean isUseMatVersion(Long costTypeId) {
		// Only isuseversion is read. The result is inverted, so a cost type with isuseversion
		// ticked yields false.
		DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isuseversion",
				new QFilter[]{new QFilter("id", "=", costTypeId)});
		if (costType == null){
			return true;
		}
		return !costType.getBoolean("isuseversion");
	}

	/**
	 * 简述: 排除实际成本类型的过滤
	 */
	public static QFilter getScaCostType() {
		return new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
	}

	/**
	 * The aca application limits the choice to types "1" and "2". Any other application, including
	 * a null one, also allows "0".
	 */
	public static QFilter getCostTypeByAppNum(IFormView view) {
		String appNum = AppIdHelper.getCurAppNum(view);
		if ("aca".equals(appNum)) {
			return new QFilter("type", "in", new String[]{"1", "2"});
		} else {
			return new QFilter("type", "in",
					new String[]{"0", "1", "2"});
		}
	}

    /**
     * 查询类型为0的成本类型
     */
    public static DynamicObject[] getCostTypes() {
        return getCostTypesBy("0");
    }

    /**
     * An empty or null type returns every type. Unlike getCostType, the rows also carry type and
     * have no sort order.
     */
    public static DynamicObject[] getCostTypesBy(String type) {
        String selectProperties = "number,name,id,type";
        List<QFilter> qfilters = new ArrayList<>();
        if (StringUtils.isNotEmpty(type)) {
            qfilters.add(new QFilter("type", "=", type));
        }
        qfilters.add(new QFilter("enable", "=", true));
        qfilters.add(new QFilter("status", "=", "C"));
        QFilter baseDataFilter = getCtrlBaseDataFilter();
        if (baseDataFilter != null) {
            qfilters.add(baseDataFilter);
        }
        DynamicObject[] costTypes = BusinessDataServiceHelper.load("cad_costtype", selectProperties,
                qfilters.toArray(new QFilter[0]));
        return costTypes;
    }

    /**
     * 取得当前组织管控范围内的成本类型
     * @param type 类型 为空表示所有
     */
    public static DynamicObject[] getCostTypeByOrgsRanges(String type) {
        // Same query as getCostTypesBy, but the rows are copied into a fresh list. An empty array
        // comes back when CadEmptyUtils.isEmpty reports the load result empty.
        List<DynamicObject> list = new ArrayList<>(10);
        String selectProperties = "number,name,id,type";
        List<QFilter> qfilters = new ArrayList<>();
        if (StringUtils.isNotEmpty(type)) {
            qfilters.add(new QFilter("type", "=", type));
        }
        qfilters.add(new QFilter("enable", "=", true));
        qfilters.add(new QFilter("status", "=", "C"));
        QFilter baseDataFilter = getCtrlBaseDataFilter();
        if (baseDataFilter != null) {
            qfilters.add(baseDataFilter);
        }
        DynamicObject[] costTypes = BusinessDataServiceHelper.load("cad_costtype", selectProperties,
                qfilters.toArray(new QFilter[0]));
        if (!CadEmptyUtils.isEmpty(costTypes)) {
            list.addAll(Arrays.asList(costTypes));
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 根据id查询已启用且已审核的成本类型
     *
     * @param costTypeId 成本类型id
     */
    public static DynamicObject getCostTypesById(Long costTypeId) {
        String selectProperties = "number,name,id,type";
        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(new QFilter("id", "=", costTypeId));
        qfilters.add(new QFilter("enable", "=", true));
        qfilters.add(new QFilter("status", "=", "C"));
        // No organisation permission filter is applied here, so any matching cost type with this
        // id is found. A null result means none matched.
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", selectProperties,
                qfilters.toArray(new QFilter[0]));
        return costType;
    }

    /**
     * 根据控制策略查询成本类型
     *
     * @param type 类型 为空表示所有
     * @param strage 控制策略
     */
    public static DynamicObject[] getCostTypesByStrage(String type, String strage) {
        String selectProperties = "number,name,id,type";
        List<QFilter> qfilters = new ArrayList<>();
        if (StringUtils.isNotEmpty(type)) {
            qfilters.add(new QFilter("type", "=", type));
        }
        // The control strategy must match exactly. No organisation permission filter is added, so
        // results are not limited to the current organisation.
        qfilters.add(new QFilter("ctrlstrategy", "=", strage));
        qfilters.add(new QFilter("enable", "=", true));
        qfilters.add(new QFilter("status", "=", "C"));
        DynamicObject[] costTypes = BusinessDataServiceHelper.load("cad_costtype", selectProperties,
                qfilters.toArray(new QFilter[0]));
        return costTypes;
    }

}
