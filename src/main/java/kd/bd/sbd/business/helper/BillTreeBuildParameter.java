/*
 * Holds the inputs that LotCodeEntityParseHelper.buildBillTreeNodes reads: the main entity to
 * walk, an optional list of first-level field names, and an optional property whose type the leaf
 * fields must match.
 */
package kd.bd.sbd.business.helper;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * 单据字段树构建参数
 */
public class BillTreeBuildParameter {

    /**
     * 单据主实体
     */
    private final MainEntityType mainType;

    /**
     * 只取这些字段（为空取全部）
     */
    private final List<String> fields;

    /**
     * 字段类型过滤：只取同类型的属性（为空不过滤）
     */
    private final IDataEntityProperty typeFilter;

    /**
     * Keeps the references as passed, without copying the list. A null fields list or a null
     * typeFilter means no restriction, and the tree builder checks for that at each use.
     */
    public BillTreeBuildParameter(MainEntityType mainType, List<String> fields, IDataEntityProperty typeFilter) {
        this.mainType = mainType;
        this.fields = fields;
        this.typeFilter = typeFilter;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public List<String> getFields() {
        return fields;
    }

    public IDataEntityProperty getTypeFilter() {
        return typeFilter;
    }
}
