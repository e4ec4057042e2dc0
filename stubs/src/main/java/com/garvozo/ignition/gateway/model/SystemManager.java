// Stand-in for the gateway host: the gateway's install folders.
package com.garvozo.ignition.gateway.model;

import java.io.File;

public interface SystemManager {
    /** Folder for node-local files that are not shared with a redundant peer. */
    File getLocalDir();

    File getDataDir();
}
