// Stand-in for the gateway host: a configuration page of the gateway's web UI (type only).
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;

public interface IConfigPage {
    void setConfigPanel(ConfigPanel panel);
}
