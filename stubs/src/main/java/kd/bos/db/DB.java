// Stands in for the host platform's class of that name: SQL on an in-memory database; ids from the store's counter.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.MemoryStore;

public class DB {
    /** One in-memory database serves every route; its tables come from schema.sql at first use. */
    private static Connection connection;

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection("jdbc:h2:mem:bd;DB_CLOSE_DELAY=-1;MODE=MySQL");
                try (Statement st = connection.createStatement()) {
                    st.execute("RUNSCRIPT FROM 'classpath:schema.sql'");
                }
            }
            return connection;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    static KDException error(Exception e) {
        return new KDException(e, BosErrorCode.sQL, e.getMessage());
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            if (v instanceof Character) {
                v = v.toString();
            } else if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * The algoKey and route are ignored in this stub, and every query runs on one in-memory H2
     * database, unlike the platform, which sends the SQL to the database the route names.
     */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DB::toDataSet);
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), dataType(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = md.getColumnType(i + 1) == java.sql.Types.CLOB ? rs.getString(i + 1) : rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return DataType.LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return DataType.IntegerType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return DataType.BigDecimalType;
            case java.sql.Types.BOOLEAN:
                return DataType.BooleanType;
            case java.sql.Types.DATE:
            case java.sql.Types.TIMESTAMP:
                return DataType.DateType;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.CLOB:
                return DataType.StringType;
            default:
                return DataType.AnyType;
        }
    }

    public static synchronized <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static synchronized <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return prepared(sql, ps -> {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    /** Work on a prepared statement. */
    @FunctionalInterface
    private interface StatementWork<T> {
        T run(PreparedStatement ps) throws Exception;
    }

    /** Prepares the SQL in the database's dialect and runs the work on it; failures come as the host's SQL error. */
    private static <T> T prepared(String sql, StatementWork<T> work) {
        try (PreparedStatement ps = connection().prepareStatement(dialect(sql))) {
            return work.run(ps);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw error(e);
        }
    }

    /** The host's timestamp literal {ts'yyyy-MM-dd  HH:mm:ss'} as the database writes it. */
    private static String dialect(String sql) {
        // Only this timestamp literal is rewritten in this stub, and any other platform SQL syntax
        // reaches H2 unchanged, unlike the platform, which translates its SQL for each database
        // type.
        return sql.replaceAll("\\{ts\\s*'(\\d{4}-\\d{2}-\\d{2})\\s+([0-9:]+)'\\}", "TIMESTAMP '$1 $2'");
    }

    public static synchronized boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        return prepared(sql, ps -> {
            bind(ps, params);
            ps.execute();
            return true;
        });
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        return prepared(sql, ps -> {
            bind(ps, params);
            return ps.executeUpdate();
        });
    }

    /** Each parameter row may hold plain values or SqlParameter objects. */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return prepared(sql, ps -> {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    public static synchronized List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        List<FieldInfo> list = new ArrayList<>();
        try (ResultSet rs = connection().getMetaData().getColumns(null, null, tableName.toUpperCase(), null)) {
            while (rs.next()) {
                list.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
            }
        } catch (SQLException e) {
            throw error(e);
        }
        return list;
    }

    public static synchronized boolean exitsTable(DBRoute route, String tableName) {
        try (ResultSet rs = connection().getMetaData().getTables(null, null, tableName.toUpperCase(), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public static long genLongId(String tableName) {
        return MemoryStore.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.genLongId();
        }
        return ids;
    }
}
