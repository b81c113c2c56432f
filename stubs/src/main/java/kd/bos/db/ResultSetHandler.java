// Stands in for the host platform's interface of that name: reads a JDBC result set.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
