// Stand-in for the gateway host: the gateway's licence state and licence-change listeners.
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseState;

import java.util.Optional;

public interface LicenseManager {
    void addPlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener);

    void removePlatformLicenseStateUpdateListener(LicenseStateUpdateListener listener);

    void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener);

    void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener);

    boolean isActivated();

    /** Milliseconds of trial time left; 0 when none. */
    long getDemoTimeRemaining();

    Optional<LicenseDetails> getModuleLicense(String moduleId);

    Optional<LicenseDetails> getPlatformLicense();

    /** The module's licence state, or null when the module has no licence. */
    LicenseState getLicenseState(String moduleId);
}
