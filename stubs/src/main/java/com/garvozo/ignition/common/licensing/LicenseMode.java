// Stand-in for the gateway host: mode of a module licence.
package com.garvozo.ignition.common.licensing;

public enum LicenseMode {
    Activated,
    Trial
}
