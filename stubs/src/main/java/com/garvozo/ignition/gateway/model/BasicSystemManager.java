// Stand-in for the gateway host: a SystemManager on a data folder.
package com.garvozo.ignition.gateway.model;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class BasicSystemManager implements SystemManager {
    private final File dataDir;
    private final File localDir;

    /** Data dir is the given folder, local dir its "local" subfolder. */
    public BasicSystemManager(File dataDir) {
        this(dataDir, new File(dataDir, "local"));
    }

    public BasicSystemManager(File dataDir, File localDir) {
        this.dataDir = dataDir;
        this.localDir = localDir;
        try {
            Files.createDirectories(dataDir.toPath());
            Files.createDirectories(localDir.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public File getLocalDir() {
        return localDir;
    }

    @Override
    public File getDataDir() {
        return dataDir;
    }
}
