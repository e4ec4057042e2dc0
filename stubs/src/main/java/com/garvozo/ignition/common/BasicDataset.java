// Stand-in for the gateway host: a simple in-memory Dataset built from column names and rows.
package com.garvozo.ignition.common;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BasicDataset implements Dataset {
    private final List<String> columnNames;
    private final List<Object[]> rows;

    public BasicDataset(List<String> columnNames, List<Object[]> rows) {
        this.columnNames = new ArrayList<>(columnNames);
        this.rows = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            if (row.length != this.columnNames.size()) {
                throw new IllegalArgumentException("Row has " + row.length + " values, expected " + this.columnNames.size());
            }
            this.rows.add(row.clone());
        }
    }

    /** Reads all remaining rows of the result set (the caller closes it). */
    public static BasicDataset fromResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        List<String> names = new ArrayList<>(cols);
        for (int c = 1; c <= cols; c++) {
            names.add(md.getColumnLabel(c));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[cols];
            for (int c = 0; c < cols; c++) {
                row[c] = rs.getObject(c + 1);
            }
            rows.add(row);
        }
        return new BasicDataset(names, rows);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames.get(col);
    }

    @Override
    public Object getValueAt(int row, int col) {
        return rows.get(row)[col];
    }
}
