// Stands in for the host platform's class of that name: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        super(null, String.class);
    }
}
