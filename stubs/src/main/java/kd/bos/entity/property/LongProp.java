// Stands in for the host platform's class of that name: a long integer field (the primary key).
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp(String name) {
        super(name, Long.class);
    }

    public int getDbType() {
        return -5;
    }
}
