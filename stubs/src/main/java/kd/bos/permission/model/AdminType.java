// Stands in for the host platform's enum of that name.
package kd.bos.permission.model;

public enum AdminType {
    Administrator
}
