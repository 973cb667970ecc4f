// Stand-in for the platform (kd.bos): the embedded H2 database behind DB and SWCDbUtil, created from the module's schema.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.google.common.io.Resources;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class SqlDatabase {

    private static final String URL = "jdbc:h2:mem:hscs;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "kd/swc/hscs/schema.sql";
    private static boolean created;

    private SqlDatabase() {
    }

    // A new connection to the one in-memory database (the caller closes it); the schema is run on first use.
    public static Connection connection() {
        try {
            Connection conn = DriverManager.getConnection(URL, "sa", "");
            synchronized (SqlDatabase.class) {
                if (!created) {
                    try (Statement st = conn.createStatement()) {
                        st.execute(readSchema());
                    }
                    created = true;
                }
            }
            return conn;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("database: " + e.getMessage(), e);
        }
    }

    // Drops every table, so that the next connection creates the schema anew.
    public static void clear() {
        try (Connection conn = connection(); Statement st = conn.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            synchronized (SqlDatabase.class) {
                created = false;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("database: " + e.getMessage(), e);
        }
    }

    // Section "sql": {table: [{column: value}, ...]}; names in any case.
    public static void loadJson(JSONObject dataFile) {
        JSONObject tables = dataFile.getJSONObject("sql");
        if (tables == null) {
            return;
        }
        try (Connection conn = connection()) {
            for (String table : tables.keySet()) {
                JSONArray rows = tables.getJSONArray(table);
                for (int r = 0; r < rows.size(); r++) {
                    JSONObject row = rows.getJSONObject(r);
                    List<String> columns = new ArrayList<>(row.keySet());
                    String sql = "INSERT INTO " + table + " (" + StringUtils.join(columns, ',') + ") VALUES ("
                            + StringUtils.repeat("?", ",", columns.size()) + ")";
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        for (int i = 0; i < columns.size(); i++) {
                            ps.setObject(i + 1, row.get(columns.get(i)));
                        }
                        ps.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("sql data: " + e.getMessage(), e);
        }
    }

    // Every table's rows, tables and columns in lower case.
    public static Map<String, List<Map<String, Object>>> dump() {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        try (Connection conn = connection(); Statement st = conn.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                    + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                List<Map<String, Object>> rows = new ArrayList<>();
                try (ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
                    ResultSetMetaData meta = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= meta.getColumnCount(); c++) {
                            row.put(meta.getColumnName(c).toLowerCase(), rs.getObject(c));
                        }
                        rows.add(row);
                    }
                }
                result.put(table.toLowerCase(), rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("dump: " + e.getMessage(), e);
        }
        return result;
    }

    private static String readSchema() throws IOException {
        return Resources.toString(Resources.getResource(SCHEMA), StandardCharsets.UTF_8);
    }
}
