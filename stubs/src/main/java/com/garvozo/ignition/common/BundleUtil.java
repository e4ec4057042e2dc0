// Stand-in for the gateway host: registry of i18n resource bundles (no lookups needed).
package com.garvozo.ignition.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BundleUtil {
    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, String> bundles = new ConcurrentHashMap<>();

    public static BundleUtil get() {
        return INSTANCE;
    }

    public void addBundle(String prefix, Class<?> relativeTo, String bundleName) {
        bundles.put(prefix, (relativeTo == null ? "" : relativeTo.getPackageName() + ".") + bundleName);
    }

    public void removeBundle(String prefix) {
        bundles.remove(prefix);
    }
}
