// Stands in for the host platform's DataSet implementation: a list of rows in memory.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    public MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows not read yet. */
    private List<Object[]> rest() {
        return rows.subList(next, rows.size());
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(rowMeta, new ArrayList<>(rest()));
    }

    @Override
    public DataSet top(int count) {
        return new MemDataSet(rowMeta, new ArrayList<>(rows.subList(next, Math.min(rows.size(), next + count))));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : rest()) {
            seen.putIfAbsent(Arrays.asList(row), row);
        }
        next = rows.size();
        return new MemDataSet(rowMeta, new ArrayList<>(seen.values()));
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new Join(this, (MemDataSet) right);
    }

    /** The index of a field that must be there. */
    private static int index(RowMeta meta, String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        return i;
    }

    /** Numbers compare by value whatever their boxed type; anything else by equals. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    private static class Join implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final List<int[]> conditions = new ArrayList<>();
        private String[] fields;

        Join(MemDataSet left, MemDataSet right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            conditions.add(new int[] {index(left.rowMeta, leftField), index(right.rowMeta, rightField)});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        @Override
        public DataSet finish() {
            String[] names = fields != null ? fields : concat(left.rowMeta.getFieldNames(), right.rowMeta.getFieldNames());
            Field[] out = new Field[names.length];
            int[][] from = new int[names.length][];
            for (int f = 0; f < names.length; f++) {
                int i = left.rowMeta.getFieldIndex(names[f]);
                from[f] = i >= 0 ? new int[] {0, i} : new int[] {1, index(right.rowMeta, names[f])};
                out[f] = new Field(names[f], (from[f][0] == 0 ? left : right).rowMeta.getFields()[from[f][1]].getDataType());
            }
            List<Object[]> result = new ArrayList<>();
            List<Object[]> rightRows = right.rest();
            for (Object[] l : left.rest()) {
                for (Object[] r : rightRows) {
                    boolean match = true;
                    for (int[] c : conditions) {
                        match &= same(l[c[0]], r[c[1]]);
                    }
                    if (match) {
                        Object[] row = new Object[names.length];
                        for (int f = 0; f < row.length; f++) {
                            row[f] = (from[f][0] == 0 ? l : r)[from[f][1]];
                        }
                        result.add(row);
                    }
                }
            }
            left.close();
            right.close();
            return new MemDataSet(new RowMeta(out), result);
        }

        private static String[] concat(String[] a, String[] b) {
            String[] all = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, all, a.length, b.length);
            return all;
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new MemRow(rowMeta, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        next = rows.size();
    }

    public static class MemRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        public MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[index(meta, field)];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
        }
    }
}
