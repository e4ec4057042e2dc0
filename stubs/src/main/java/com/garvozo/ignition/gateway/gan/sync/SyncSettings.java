// Stand-in for the gateway host: when a Syncable is to be run by the sync manager.
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.util.Timeline;

public interface SyncSettings {
    boolean isEnabled();

    long getExecutionDelayMS();

    Timeline getSchedule();

    boolean isScheduleEnabled();
}
