// Stand-in for the gateway host: details of a licence (value type only; the stand-in grants no licence).
package com.garvozo.ignition.common.licensing;

public interface LicenseDetails {
    String getLicenseDetail(String key);

    boolean checkFlag(String flag);
}
