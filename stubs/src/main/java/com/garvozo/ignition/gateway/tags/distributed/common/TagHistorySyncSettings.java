// Stand-in for the gateway host: the settings of a local historian's sync to a central gateway.
package com.garvozo.ignition.gateway.tags.distributed.common;

public interface TagHistorySyncSettings {
    boolean isRemoteSyncEnabled();

    String getRemoteServer();

    String getRemoteProvider();

    long getSyncFrequencyMS();

    boolean isScheduleEnabled();

    String getSchedule();

    int getMaxBatchSize();
}
