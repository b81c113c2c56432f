// Stands in for the host platform's class of that name: the comparison operators of a QFilter.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
