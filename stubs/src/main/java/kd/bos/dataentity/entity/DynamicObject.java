// Stands in for the host platform's class of that name: values kept by property name, case-insensitive.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private DynamicObjectType type;
    /** Lower-case name to {name as first set, value}. */
    private final Map<String, Object[]> values = new LinkedHashMap<>();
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

    /** Marks the start of setting values that are not changes (no effect here). */
    public void beginInit() {
    }

    public void endInit() {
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
        for (Object[] kv : values.values()) {
            copy.put((String) kv[0], kv[1]);
        }
        return copy;
    }

    public boolean containsProperty(String name) {
        return name != null && (values.containsKey(name.toLowerCase()) || type.getProperty(name) != null);
    }

    /**
     * Unlike the platform, where asking for a property the type lacks throws, this stub returns
     * null for an unknown name.
     */
    public Object get(String name) {
        String lower = name.toLowerCase();
        Object[] kv = values.get(lower);
        if (kv != null) {
            return kv[1];
        }
        if (lower.endsWith("_id")) {
            Object ref = raw(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            if (ref instanceof Number || ref instanceof String) {
                return ref;
            }
        }
        IDataEntityProperty property = type.getProperty(name);
        if (property != null && DynamicObjectCollection.class.isAssignableFrom(property.getPropertyType())) {
            return getDynamicObjectCollection(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && property == null) {
            // a dotted path walks references and the first row of entries
            String head = name.substring(0, dot);
            Object v = raw(head);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                return rows.isEmpty() ? null : rows.get(0).get(name.substring(dot + 1));
            }
            DynamicObject ref = getDynamicObject(head);
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        return null;
    }

    /** The value of the type's property at that position. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    private Object raw(String name) {
        Object[] kv = values.get(name.toLowerCase());
        return kv == null ? null : kv[1];
    }

    /**
     * Unlike the platform, which rejects a property its type lacks, this stub accepts any name and
     * registers it on the type when the first non-null value is set.
     */
    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name.toLowerCase()) && type.getProperty(name) == null) {
            String head = name.substring(0, dot);
            DynamicObject ref = getDynamicObject(head);
            if (ref == null && name.substring(dot + 1).equalsIgnoreCase("id")) {
                set(head + "_id", value);
                return;
            }
            if (ref != null) {
                ref.set(name.substring(dot + 1), value);
                return;
            }
        }
        String lower = name.toLowerCase();
        Object[] old = values.get(lower);
        values.put(lower, new Object[] {old == null ? name : old[0], value});
        type.ensureProperty(name, value);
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
        Object id = v != null ? v : raw(name + "_id");
        if ((v == null || v instanceof Number || v instanceof String) && id != null && toLongOrZero(id) != 0L) {
            IDataEntityProperty p = type.getProperty(name);
            String target = p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() : null;
            // only the id is known: the store loads the object
            DynamicObject ref = kd.bos.orm.impl.MemoryStore.loadReference(new String[] {type.getName(), name, target}, id);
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
