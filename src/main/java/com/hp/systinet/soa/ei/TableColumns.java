package com.hp.systinet.soa.ei;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The columns of a table, looked up by name without regard to case.
 */
public class TableColumns {
    private Map<String, String> names = new HashMap<String, String>();
    private Map<String, Integer> types = new HashMap<String, Integer>();

    public TableColumns(ResultSetMetaData metaData) throws SQLException {
        // JDBC numbers columns from 1, so this runs 1 through getColumnCount().
        for (int i = 1; i < metaData.getColumnCount() + 1; i++) {
            String name = metaData.getColumnName(i);
            // Names that differ only in case share one key, and the later column wins.
            names.put(name.toLowerCase(), name);
            types.put(name.toLowerCase(), metaData.getColumnType(i));
        }
    }

    /**
     * @return the column's name as the table spells it, or null where the table has no such column
     */
    public String getCorrectCaseName(String name) {
        return names.get(name.toLowerCase());
    }

    public int getType(String name) {
        // An unknown column throws NullPointerException when the missing Integer is unboxed.
        return types.get(name.toLowerCase());
    }
}
