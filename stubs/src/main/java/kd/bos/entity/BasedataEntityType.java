// Stands in for the host platform's class of that name: the type of a base-data entity.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
