// Stand-in for the gateway host: a licence-state change.
package com.garvozo.ignition.gateway.licensing;

public class LicenseStateUpdateEvent {
}
