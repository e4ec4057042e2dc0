// Stand-in for the gateway host: a configuration panel of the gateway's web UI (type only).
package com.garvozo.ignition.gateway.web.components;

public class ConfigPanel {
}
