// Stands in for the host platform's class of that name: the fields of a DataSet.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The index of a field by name, case-insensitive and without a table alias ("T.FID" is "fid"); -1 if absent. */
    public int getFieldIndex(String name) {
        String wanted = name.substring(name.lastIndexOf('.') + 1);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            String own = fields[i].getName();
            if (own.substring(own.lastIndexOf('.') + 1).equalsIgnoreCase(wanted)) {
                return i;
            }
        }
        return -1;
    }
}
