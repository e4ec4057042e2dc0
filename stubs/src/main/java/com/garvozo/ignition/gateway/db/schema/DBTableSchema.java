// Stand-in for the gateway host: a required table layout; verifyAndUpdate creates the table or adds missing columns.
package com.garvozo.ignition.gateway.db.schema;

import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.SQLiteTranslator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** SQLite DDL: an auto-increment column becomes "INTEGER PRIMARY KEY AUTOINCREMENT"; indexes are "<table>_<column>_ndx". */
public class DBTableSchema {
    private final String table;
    private final DBTranslator translator;
    private final List<Column> columns = new ArrayList<>();

    public DBTableSchema(String table, DBTranslator translator) {
        this.table = table;
        this.translator = translator == null ? SQLiteTranslator.INSTANCE : translator;
    }

    public void addRequiredColumn(String name, DataType type, EnumSet<ColumnProperty> properties) {
        columns.add(new Column(name, type, properties == null ? EnumSet.noneOf(ColumnProperty.class) : EnumSet.copyOf(properties)));
    }

    public void verifyAndUpdate(SRConnection conn) throws Exception {
        Set<String> existing = existingColumns(conn);
        try (Statement st = conn.createStatement()) {
            if (existing.isEmpty()) {
                st.executeUpdate(createStatement());
            } else {
                for (Column c : columns) {
                    if (!existing.contains(c.name.toLowerCase(Locale.ROOT))) {
                        st.executeUpdate("ALTER TABLE " + translator.quote(table) + " ADD COLUMN "
                                + translator.quote(c.name) + " " + translator.getTypeName(c.type));
                    }
                }
            }
            for (Column c : columns) {
                if (c.props.contains(ColumnProperty.Indexed)) {
                    st.executeUpdate("CREATE INDEX IF NOT EXISTS " + translator.quote(table + "_" + c.name + "_ndx")
                            + " ON " + translator.quote(table) + "(" + translator.quote(c.name) + ")");
                }
            }
        }
    }

    private Set<String> existingColumns(SRConnection conn) throws SQLException {
        Set<String> ret = new HashSet<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + translator.quote(table) + ")")) {
            while (rs.next()) {
                ret.add(rs.getString("name").toLowerCase(Locale.ROOT));
            }
        }
        return ret;
    }

    private String createStatement() {
        List<Column> keys = columns.stream()
                .filter(c -> c.props.contains(ColumnProperty.PrimaryKey) || c.props.contains(ColumnProperty.AutoIncrement))
                .collect(Collectors.toList());
        List<String> defs = new ArrayList<>();
        for (Column c : columns) {
            String def = translator.quote(c.name) + " ";
            if (c.props.contains(ColumnProperty.AutoIncrement)) {
                def += "INTEGER PRIMARY KEY AUTOINCREMENT";
            } else {
                def += translator.getTypeName(c.type) + (keys.size() == 1 && keys.get(0) == c ? " PRIMARY KEY" : "");
            }
            defs.add(def);
        }
        if (keys.size() > 1 && keys.stream().noneMatch(c -> c.props.contains(ColumnProperty.AutoIncrement))) {
            defs.add("PRIMARY KEY(" + keys.stream().map(c -> translator.quote(c.name)).collect(Collectors.joining(", ")) + ")");
        }
        return "CREATE TABLE " + translator.quote(table) + " (" + String.join(", ", defs) + ")";
    }

    private record Column(String name, DataType type, EnumSet<ColumnProperty> props) {
    }
}
