// Stand-in for the gateway host: a tab of the gateway's config menu (type only).
package com.garvozo.ignition.gateway.web.models;

public interface IConfigTab {
}
