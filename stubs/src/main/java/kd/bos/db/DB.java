// Stand-in for the platform (kd.bos): raw SQL on the embedded database and the id generator.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.EntityStore;
import kd.bos.host.RowList;
import kd.bos.host.SqlDatabase;

public class DB {

    public static Long genLongId(String name) {
        return EntityStore.nextId();
    }

    public static long[] genLongIds(String name, int count) {
        return EntityStore.nextIds(count);
    }

    // Runs the query and reads every row at once, so the connection is closed before the caller iterates.
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // The route is not used here: the platform runs the SQL on the database that the route
        // names, while this stub always queries the one embedded database.
        List<Row> rows = new ArrayList<>();
        try (Connection conn = SqlDatabase.connection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        values.put(meta.getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(new Row(values));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
        return new RowList(rows);
    }
}
