// Stands in for the host platform's enum of that name: a record's status code (A: saved).
package kd.bos.entity.validate;

public enum BillStatus {
    A
}
