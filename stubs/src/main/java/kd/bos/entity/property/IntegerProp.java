// Stands in for the host platform's class of that name: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        super(null, Integer.class);
    }
}
