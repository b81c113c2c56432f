// Stands in for the host platform's class of that name: transactions on the in-memory database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
    private static int depth;
    private static boolean rollback;

    public static TXHandle required(String name) {
        return begin();
    }

    /**
     * Unlike the platform, which starts a separate transaction, this joins any open one; an inner
     * rollback mark undoes outer work.
     */
    public static TXHandle requiresNew() {
        return begin();
    }

    private static synchronized TXHandle begin() {
        if (depth++ == 0) {
            rollback = false;
            try {
                DB.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return new TXHandle();
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end() {
        if (--depth > 0) {
            return;
        }
        try {
            Connection c = DB.connection();
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
