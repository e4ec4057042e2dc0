// Stand-in for the gateway host: the directory of tag property names, with aliases for legacy names.
package com.garvozo.ignition.common.tags.config;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TagPropertyDirectory {
    private static final TagPropertyDirectory INSTANCE = new TagPropertyDirectory();

    // Lower-cased legacy name -> property name.
    private final Map<String, String> aliases = new ConcurrentHashMap<>();

    private TagPropertyDirectory() {
    }

    public static TagPropertyDirectory getInstance() {
        return INSTANCE;
    }

    public void registerAlias(String legacyName, String propertyName) {
        aliases.put(legacyName.toLowerCase(Locale.ROOT), propertyName);
    }

    // The property name for a legacy name (ignoring case); other names are returned unchanged.
    public String resolve(String name) {
        return name == null ? null : aliases.getOrDefault(name.toLowerCase(Locale.ROOT), name);
    }
}
