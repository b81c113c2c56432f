// Stands in for the host platform's class of that name: a form's data entity, its entries and current rows.
// A field belongs to the header or to the entry whose row type holds it (as the host's part registered it or
// as values were seen). Setting a value outside beginInit/endInit tells the listeners of the change.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initLevel;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The platform's includeEntry asks for the entry rows to come with the entity; here the flag
     * is ignored and the rows always come.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** Host's part: the data the form shows (a new record or one loaded from the store). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    // ---- where a field lives

    /** The entry (or sub-entry) whose rows hold the field, or null for a header field. */
    public String entryOf(String key) {
        if (key == null || type.getProperty(key) != null) {
            return null;
        }
        return findEntry(type, key);
    }

    private static String findEntry(IDataEntityType owner, String key) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (item.getProperty(key) != null) {
                    return p.getName();
                }
                String sub = findEntry(item, key);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** The entry that holds a sub-entry, or null for a top-level entry. */
    public String parentEntryOf(String entryKey) {
        if (type.getProperty(entryKey) instanceof EntryProp) {
            return null;
        }
        return findEntry(type, entryKey);
    }

    /** The fields of an entry's rows. */
    public List<String> fieldsOf(String entryKey) {
        List<String> fields = new ArrayList<>();
        IDataEntityProperty entry = getProperty(entryKey);
        if (entry instanceof EntryProp) {
            for (IDataEntityProperty p : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                fields.add(p.getName());
            }
        }
        return fields;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        String entry = entryOf(key);
        if (entry != null) {
            return ((EntryProp) getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(key);
        }
        return null;
    }

    /** The field's property, or one made for a field the form does not know yet. */
    private IDataEntityProperty prop(String key) {
        IDataEntityProperty p = getProperty(key);
        if (p == null) {
            DynamicProperty seen = new DynamicProperty(key, Object.class);
            seen.setParent(type);
            return seen;
        }
        return p;
    }

    // ---- rows

    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        int prow = parentRow < 0 ? getEntryCurrentRowIndex(parent) : parentRow;
        DynamicObjectCollection parents = rows(parent, -1);
        if (prow < 0 || prow >= parents.size()) {
            return new DynamicObjectCollection(type.getEntryType(entryKey), null);
        }
        return parents.get(prow).getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row, -1);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        DynamicObjectCollection rows = rows(entryKey, parentRow);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rows(entryKey, -1).size();
        Integer row = currentRows.get(entryKey.toLowerCase());
        if (row != null && row < size) {
            return row;
        }
        return size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        TableValueSetter empty = new TableValueSetter();
        for (int i = 0; i < count; i++) {
            empty.addRow();
        }
        return batchCreateNewEntryRow(entryKey, empty);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] idx = new int[setter.getCount()];
        for (int i = 0; i < idx.length; i++) {
            DynamicObject row = rows.addNew();
            idx[i] = rows.size() - 1;
            for (Map.Entry<String, Object> v : setter.getRow(i).entrySet()) {
                row.set(v.getKey(), toValue(prop(v.getKey()), v.getValue()));
            }
        }
        dataChanged = true;
        fireAfterAddRow(entryKey, rows, idx);
        return idx;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
        resequence(rows);
        dataChanged = true;
        fireAfterAddRow(entryKey, rows, new int[] {at});
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        resequence(rows);
        dataChanged = true;
        if (initLevel == 0) {
            AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs((EntryProp) getProperty(entryKey), rowIndexes);
            new ArrayList<>(listeners).forEach(l -> l.afterDeleteRow(e));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        dataChanged = true;
    }

    private static void resequence(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private void fireAfterAddRow(String entryKey, DynamicObjectCollection rows, int[] idx) {
        if (initLevel > 0) {
            return;
        }
        RowDataEntity[] added = new RowDataEntity[idx.length];
        for (int i = 0; i < idx.length; i++) {
            added[i] = new RowDataEntity(idx[i], rows.get(idx[i]));
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs((EntryProp) getProperty(entryKey), added);
        new ArrayList<>(listeners).forEach(l -> l.afterAddRow(e));
    }

    // ---- values

    /** The object that holds the field at a row: the header, or that row of the field's entry. */
    private DynamicObject holder(String key, int row, int parentRow) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        return getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row, parentRow);
    }

    private int rowOf(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
    }

    private static Object read(DynamicObject holder, IDataEntityProperty p, String key) {
        if (holder == null) {
            return null;
        }
        if (p instanceof BasedataProp) {
            return holder.getDynamicObject(key);
        }
        Object v = holder.get(key);
        if (v == null && Boolean.class.equals(p.getPropertyType())) {
            return Boolean.FALSE;
        }
        if (v == null && BigDecimal.class.equals(p.getPropertyType())) {
            return BigDecimal.ZERO;
        }
        if (v == null && Long.class.equals(p.getPropertyType())) {
            return 0L;
        }
        if (v == null && Integer.class.equals(p.getPropertyType())) {
            return 0;
        }
        if (v == null && p instanceof TextProp) {
            return "";
        }
        return v;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    public Object getValue(String key, int row, int parentRow) {
        return read(holder(key, row, parentRow), prop(key), key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject holder = holder(key, row, parentRow);
        if (holder == null) {
            return;
        }
        IDataEntityProperty p = prop(key);
        Object old = read(holder, p, key);
        Object v = toValue(p, value);
        holder.set(key, v);
        boolean changed = !same(old, read(holder, p, key));
        dataChanged |= changed;
        if (initLevel == 0 && changed) {
            ChangeData change = new ChangeData(holder, rowOf(key, row), old, v, parentRow);
            PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[] {change});
            new ArrayList<>(listeners).forEach(l -> l.propertyChanged(e));
        }
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    public void setItemValueByNumber(String key, String number, int row) {
        IDataEntityProperty p = getProperty(key);
        DynamicObject ref = null;
        if (p instanceof BasedataProp && number != null) {
            ref = BusinessDataServiceHelper.loadSingle(((BasedataProp) p).getBaseEntityId(), "id,number",
                    new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)});
        }
        setValue(key, ref, row);
    }

    /** A value as the property keeps it: a base-data id becomes the loaded object. */
    private static Object toValue(IDataEntityProperty p, Object value) {
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            if (DynamicObject.toLong(value instanceof String && ((String) value).isEmpty() ? 0L : value) == 0L) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) p).getBaseEntityId());
        }
        if (p instanceof MulBasedataProp && value instanceof Object[]) {
            DynamicObjectCollection refs = new DynamicObjectCollection();
            for (Object id : (Object[]) value) {
                DynamicObject ref = id instanceof DynamicObject ? (DynamicObject) id
                        : BusinessDataServiceHelper.loadSingle(id, ((MulBasedataProp) p).getBaseEntityId());
                refs.addNew().set("fbasedataid", ref);
            }
            return refs;
        }
        if (BigDecimal.class.equals(p.getPropertyType()) && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return DynamicObject.sameId(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    // ---- state

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * Does nothing in this stub; the platform's model refreshes its cache of the entry's rows from
     * the given collection.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
