// Stand-in for the gateway host: a named database connection configuration.
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.db.DBTranslator;

import java.sql.SQLException;

public interface Datasource {
    SRConnection getConnection() throws SQLException;

    DBTranslator getTranslator();

    DatabaseVendor getVendor();

    DatasourceStatus getExtendedStatus();
}
