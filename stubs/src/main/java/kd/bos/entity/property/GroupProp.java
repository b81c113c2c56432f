// Stands in for the host platform's class of that name: a reference to a group entity.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    public GroupProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
