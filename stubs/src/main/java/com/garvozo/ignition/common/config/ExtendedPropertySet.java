// Stand-in for the gateway host: a property set laid over a base set (the overlay wins where both have a value).
package com.garvozo.ignition.common.config;

public class ExtendedPropertySet extends BasicPropertySet {
    private ExtendedPropertySet(PropertySet base, PropertySet overlay) {
        super(base);
        putAll(overlay);
    }

    /** A snapshot holding the values of base, replaced by those of overlay where overlay has one. */
    public static PropertySet extend(PropertySet base, PropertySet overlay) {
        return new ExtendedPropertySet(base, overlay);
    }
}
