// Stands in for the host platform's class of that name: a date field.
package kd.bos.entity.property;

public class DateProp extends FieldProp {

    public DateProp() {
        super(null, java.util.Date.class);
    }
}
