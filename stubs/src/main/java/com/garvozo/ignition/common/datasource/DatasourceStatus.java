// Stand-in for the gateway host: connection status of a datasource.
package com.garvozo.ignition.common.datasource;

public enum DatasourceStatus {
    VALID,
    FAULTED
}
