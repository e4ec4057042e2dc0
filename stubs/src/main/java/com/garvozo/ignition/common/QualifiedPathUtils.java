// Stand-in for the gateway host: parsing of qualified paths from their string forms.
package com.garvozo.ignition.common;

public class QualifiedPathUtils {
    /**
     * Accepts the historical form "[histprov/drv]tagpath" (histprov = text before the first '/', drv = the rest;
     * without a '/' the bracket holds only drv; an empty tag part adds no tag component) and the
     * QualifiedPath.toString() form. Null or blank gives an empty path.
     */
    public static QualifiedPath toPathFromHistoricalString(String s) {
        if (s == null || s.isBlank()) {
            return new QualifiedPath();
        }
        if (!s.startsWith("[")) {
            return QualifiedPath.parse(s);
        }
        int close = s.indexOf(']');
        if (close < 0) {
            throw new IllegalArgumentException("Invalid historical path: " + s);
        }
        String source = s.substring(1, close);
        String tag = s.substring(close + 1);
        QualifiedPath ret = new QualifiedPath();
        int slash = source.indexOf('/');
        if (slash >= 0) {
            ret = ret.extend("histprov", source.substring(0, slash)).extend("drv", source.substring(slash + 1));
        } else if (!source.isEmpty()) {
            ret = ret.extend("drv", source);
        }
        return tag.isEmpty() ? ret : ret.extend("tag", tag);
    }
}
