// Stand-in for the gateway host: the tag path value; equal by source and components, ignoring case.
package com.garvozo.ignition.common.tags.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class BasicTagPath implements TagPath {
    private final String source;
    private final List<String> components;

    // A blank source becomes null; each component is trimmed and empty ones are dropped.
    public BasicTagPath(String source, List<String> components) {
        this.source = source == null || source.isBlank() ? null : source.trim();
        List<String> c = new ArrayList<>();
        for (String s : components) {
            addComponents(c, s);
        }
        this.components = Collections.unmodifiableList(c);
    }

    private static void addComponents(List<String> into, String path) {
        for (String part : path.split("/")) {
            if (!part.isBlank()) {
                into.add(part.trim());
            }
        }
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getItemName() {
        return components.isEmpty() ? "" : components.get(components.size() - 1);
    }

    @Override
    public TagPath getParentPath() {
        return components.isEmpty() ? null : new BasicTagPath(source, components.subList(0, components.size() - 1));
    }

    @Override
    public TagPath getChildPath(String name) {
        List<String> c = new ArrayList<>(components);
        c.add(name);
        return new BasicTagPath(source, c);
    }

    @Override
    public String toStringFull() {
        return source == null ? toStringPartial() : "[" + source + "]" + toStringPartial();
    }

    @Override
    public String toStringPartial() {
        return String.join("/", components);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasicTagPath)) {
            return false;
        }
        BasicTagPath other = (BasicTagPath) o;
        return Objects.equals(lower(source), lower(other.source))
                && lower(toStringPartial()).equals(lower(other.toStringPartial()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(lower(source), lower(toStringPartial()));
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return toStringFull();
    }
}
