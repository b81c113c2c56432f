// Stands in for the host platform's enum of that name: the kind of a metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
