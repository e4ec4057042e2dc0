// Stand-in for the gateway host: licence state of a module (value type only; the stand-in grants no licence).
package com.garvozo.ignition.common.licensing;

public interface LicenseState {
    LicenseMode getLicenseMode();

    LicenseDetails getModuleLicense();

    boolean isTrialExpired();
}
