// Stand-in for the gateway host: a category of the gateway's config menu (type only).
package com.garvozo.ignition.gateway.web.models;

public class ConfigCategory {
}
