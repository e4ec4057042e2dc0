// Stand-in for the gateway host: a LicenseManager that always refuses (no licence, no trial time).
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseState;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// The licence never changes, so listeners are only kept, never called.
public class UnlicensedLicenseManager implements LicenseManager {
    private final List<LicenseStateUpdateListener> platformListeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<LicenseStateUpdateListener>> moduleListeners = new ConcurrentHashMap<>();

    @Override
    public void addPlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        platformListeners.add(listener);
    }

    @Override
    public void removePlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener) {
        platformListeners.remove(listener);
    }

    @Override
    public void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        // A list is made for each module id on its first add and is never removed, even after
        // removeLicenseStateUpdateListener empties it.
        moduleListeners.computeIfAbsent(moduleId, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        List<LicenseStateUpdateListener> list = moduleListeners.get(moduleId);
        if (list != null) {
            list.remove(listener);
        }
    }

    @Override
    public boolean isActivated() {
        return false;
    }

    @Override
    public long getDemoTimeRemaining() {
        return 0L;
    }

    @Override
    public Optional<LicenseDetails> getModuleLicense(String moduleId) {
        return Optional.empty();
    }

    @Override
    public Optional<LicenseDetails> getPlatformLicense() {
        return Optional.empty();
    }

    @Override
    public LicenseState getLicenseState(String moduleId) {
        // Null for every module id, which the interface gives for a module without a licence.
        return null;
    }
}
