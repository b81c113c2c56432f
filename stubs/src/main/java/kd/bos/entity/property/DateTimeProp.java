// Stands in for the host platform's class of that name: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
