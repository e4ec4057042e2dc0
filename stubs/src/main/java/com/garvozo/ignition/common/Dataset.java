// Stand-in for the gateway host: a tabular query result (see BasicDataset).
package com.garvozo.ignition.common;

public interface Dataset {
    int getRowCount();

    int getColumnCount();

    String getColumnName(int col);

    /** 0-based row and column. */
    Object getValueAt(int row, int col);
}
