// Stands in for the host platform's enum of that name: where a base-data lookup comes from.
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    F7, FUZZY
}
