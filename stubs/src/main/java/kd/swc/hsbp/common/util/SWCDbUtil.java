// Stand-in for the sister module (kd.swc.hsbp): raw SQL helpers over the embedded database.
package kd.swc.hsbp.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.SqlDatabase;

public class SWCDbUtil {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    /**
     * The route argument is ignored here, as in update and executeBatch, so every statement goes
     * to the same connection; the platform helper runs it on the database that the route selects.
     */
    public static void execute(DBRoute route, String sql, Object[] params) {
        run(sql, Collections.singletonList(params));
    }

    public static void update(DBRoute route, String sql, Object[] params) {
        run(sql, Collections.singletonList(params));
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(sql, paramsList);
    }

    // One transaction per call: a failing row undoes the whole batch, and the error reaches the caller.
    private static void run(String sql, List<Object[]> paramsList) {
        try (Connection conn = SqlDatabase.connection()) {
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; params != null && i < params.length; i++) {
                        ps.setObject(i + 1, params[i]);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
