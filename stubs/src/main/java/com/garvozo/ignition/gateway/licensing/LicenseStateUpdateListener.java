// Stand-in for the gateway host: callback for licence-state changes.
package com.garvozo.ignition.gateway.licensing;

public interface LicenseStateUpdateListener {
    void licenseStateUpdated(LicenseStateUpdateEvent event);
}
