// Stands in for the host platform's class of that name: values kept by property name, case-insensitive.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    /**
     * Loads the object that a reference property points at when only its "_id" is known:
     * (owner's type and property name, id) to object. Set by the store.
     */
    public static volatile BiFunction<String[], Object, DynamicObject> referenceLoader;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The names of the values held, as first set. */
    public Map<String, Object> getValues() {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Object v : values.values()) {
            Object[] kv = (Object[]) v;
            copy.put((String) kv[0], kv[1]);
        }
        return copy;
    }

    public boolean containsProperty(String name) {
        return name != null && (values.containsKey(name.toLowerCase()) || type.getProperty(name) != null);
    }

    public Object get(String name) {
        Object[] kv = (Object[]) values.get(name.toLowerCase());
        if (kv != null) {
            return kv[1];
        }
        String lower = name.toLowerCase();
        if (lower.endsWith("_id")) {
            Object ref = raw(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        if (type.getProperty(name) != null
                && DynamicObjectCollection.class.equals(type.getProperty(name).getPropertyType())) {
            return getDynamicObjectCollection(name);
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    private Object raw(String name) {
        Object[] kv = (Object[]) values.get(name.toLowerCase());
        return kv == null ? null : kv[1];
    }

    public void set(String name, Object value) {
        String lower = name.toLowerCase();
        Object[] old = (Object[]) values.get(lower);
        values.put(lower, new Object[] {old == null ? name : old[0], value});
        type.ensureProperty(name, value);
        dataEntityState.setDirty(name);
        if (value instanceof DynamicObject && !lower.endsWith("_id")) {
            values.put(lower + "_id", new Object[] {name + "_id", ((DynamicObject) value).getPkValue()});
        } else if (value == null && values.containsKey(lower + "_id")) {
            values.put(lower + "_id", new Object[] {name + "_id", 0L});
        } else if (lower.endsWith("_id")) {
            String base = lower.substring(0, lower.length() - 3);
            Object ref = raw(base);
            if (ref instanceof DynamicObject && !sameId(((DynamicObject) ref).getPkValue(), value)) {
                values.remove(base);
            }
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public static boolean sameId(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    public Object getPkValue() {
        Object id = get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public void setPkValue(Object id) {
        set("id", id);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        Object id = raw(name + "_id");
        if (v == null && id != null && toLongOrZero(id) != 0L && referenceLoader != null) {
            DynamicObject ref = referenceLoader.apply(new String[] {type.getName(), name}, id);
            if (ref != null) {
                values.put(name.toLowerCase(), new Object[] {name, ref});
            }
            return ref;
        }
        return null;
    }

    private static long toLongOrZero(Object v) {
        try {
            return toLong(v);
        } catch (NumberFormatException e) {
            return 1L;
        }
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = raw(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
        set(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString s = new LocaleString(v == null ? null : v.toString());
        values.put(name.toLowerCase(), new Object[] {name, s});
        return s;
    }

    @Override
    public String toString() {
        return type.getName() + getValues();
    }
}
