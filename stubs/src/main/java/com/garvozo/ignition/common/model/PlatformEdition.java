// Stand-in for the gateway host: the platform edition, read from system property garvozo.edition (default standard).
package com.garvozo.ignition.common.model;

/** Values of -Dgarvozo.edition (case-insensitive): standard (default), edge, maker, cloud. Read on every call. */
public class PlatformEdition {
    public static final String PROPERTY = "garvozo.edition";

    private static String edition() {
        return System.getProperty(PROPERTY, "standard").trim();
    }

    public static boolean isEdge() {
        return "edge".equalsIgnoreCase(edition());
    }

    public static boolean isMaker() {
        return "maker".equalsIgnoreCase(edition());
    }

    public static boolean isCloud() {
        return "cloud".equalsIgnoreCase(edition());
    }
}
