// Stands in for the host platform's class of that name: a condition on a property path, evaluated in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern JOINT = Pattern.compile("(?i)^(and|or)\\s+(.*)$");
    private static final Pattern CONDITION = Pattern.compile(
            "(?i)^\\s*([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<|not\\s+in|in|like|is\\s+not\\s+null|is\\s+null)\\s*(.*)$");
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Builds a filter from a condition text such as {@code number=? and enable='1'}. */
    public static QFilter of(String expression, Object... params) {
        int[] next = {0};
        QFilter result = null;
        // Joints are folded left to right onto the first condition, with no precedence and no
        // brackets. In the platform the text becomes SQL, where AND binds tighter. For example,
        // a=1 or b=2 and c=3 gives nests [OR b=2, AND c=3], which test reads as (a=1 or b=2) and
        // c=3. A bracketed condition such as (a=1 fails CONDITION and throws.
        String[] parts = expression.trim().split("(?i)\\s+(?=(and|or)\\s)");
        for (String part : parts) {
            String joint = "and";
            String cond = part.trim();
            Matcher j = JOINT.matcher(cond);
            if (j.matches()) {
                joint = j.group(1).toLowerCase();
                cond = j.group(2);
            }
            QFilter f = parseCondition(cond, params, next);
            result = result == null ? f : "or".equals(joint) ? result.or(f) : result.and(f);
        }
        return result;
    }

    private static QFilter parseCondition(String cond, Object[] params, int[] next) {
        Matcher m = CONDITION.matcher(cond);
        if (!m.matches()) {
            throw new IllegalArgumentException("cannot read condition: " + cond);
        }
        String op = m.group(2).toLowerCase().replaceAll("\\s+", " ");
        String raw = m.group(3).trim();
        Object v = null;
        if (op.startsWith("is")) {
            v = null;
        } else if (raw.startsWith("(")) {
            List<Object> list = new ArrayList<>();
            for (String item : raw.substring(1, raw.length() - 1).split(",")) {
                list.add(literal(item.trim(), params, next));
            }
            v = list;
        } else {
            v = literal(raw, params, next);
        }
        return new QFilter(m.group(1), op, v);
    }

    private static Object literal(String raw, Object[] params, int[] next) {
        if ("?".equals(raw)) {
            return params[next[0]++];
        }
        if (raw.startsWith("'")) {
            return raw.substring(1, raw.length() - 1);
        }
        return raw.contains(".") ? new BigDecimal(raw) : Long.valueOf(raw);
    }

    /** A condition written as SQL joined to the entity's table; rows pass whose id the join selects on the database. */
    public static QFilter joinSQL(String entityName, String joinSql, Object[] params) {
        return new QFilter(entityName, "join sql", new Object[] {joinSql, params});
    }

    /**
     * Whether a row passes: {@code values} gives the values found at a property path of the row
     * (several when the path crosses entry rows; a condition holds when one of them passes).
     */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = testSelf(values);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(values);
            result = "AND".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> values) {
        if ("join sql".equals(cp)) {
            // The row passes when the join, run on the database with the entity's table named as the
            // entity, selects the row's id.
            Object[] join = (Object[]) value;
            List<Object> ids = kd.bos.db.DB.query(kd.bos.db.DBRoute.basedata, "select " + property + ".fid from t_" + property
                    + " " + property + join[0], (Object[]) join[1], rs -> {
                        List<Object> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getLong(1));
                        }
                        return list;
                    });
            return values.apply("id").stream().anyMatch(id -> ids.stream().anyMatch(j -> same(id, j)));
        }
        // lower(path) compares the path's text in lower case
        boolean lower = property.toLowerCase().startsWith("lower(") && property.endsWith(")");
        List<Object> found = values.apply(lower ? property.substring(6, property.length() - 1).trim() : property);
        if (found.isEmpty()) {
            found = new ArrayList<>();
            found.add(null);
        }
        for (Object v : found) {
            if (testValue(lower && v != null ? String.valueOf(v).toLowerCase() : v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testValue(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                return v != null && like(String.valueOf(v), String.valueOf(value));
            case "match":
            case "ftlike":
                return v != null && String.valueOf(v).contains(String.valueOf(value));
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private boolean inValues(Object v) {
        for (Object item : items(value)) {
            if (same(v, item)) {
                return true;
            }
        }
        return false;
    }

    /** The members of a collection or array value, or the value itself. */
    public static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    /** Equality as the database sees it: ids and numbers by value, an empty value equal to 0 or "". */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || " ".equals(other)
                    || other instanceof Number && ((Number) other).doubleValue() == 0;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null ? x.compareTo(y) == 0 : String.valueOf(a).equals(String.valueOf(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is")) {
            sb.append(' ').append(value instanceof String ? "'" + value + "'" : items(value).size() == 1 ? value : items(value));
        }
        for (Object[] n : nests) {
            sb.insert(0, '(').append(' ').append(n[0]).append(' ').append(n[1]).append(')');
        }
        return sb.toString();
    }
}
