// Stand-in for the gateway host: the legacy tag path value; equal by system, source and item path, ignoring case.
package com.garvozo.ignition.common.sqltags.model;

import java.util.Locale;
import java.util.Objects;

public class BasicTagPath implements TagPath {
    private final String system;
    private final String source;
    private final String path;

    // Blank system or source become null; a null path becomes "".
    public BasicTagPath(String system, String source, String path) {
        this.system = blankToNull(system);
        this.source = blankToNull(source);
        this.path = path == null ? "" : path;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    @Override
    public String getSystem() {
        return system;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String toStringFull() {
        return source == null ? path : "[" + source + "]" + path;
    }

    @Override
    public String toStringPartial() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasicTagPath)) {
            return false;
        }
        BasicTagPath other = (BasicTagPath) o;
        return Objects.equals(lower(system), lower(other.system)) && Objects.equals(lower(source), lower(other.source))
                && lower(path).equals(lower(other.path));
    }

    @Override
    public int hashCode() {
        return Objects.hash(lower(system), lower(source), lower(path));
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return toStringFull();
    }
}
