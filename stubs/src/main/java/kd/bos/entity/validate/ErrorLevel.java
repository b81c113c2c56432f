// Stands in for the host platform's enum of that name.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
