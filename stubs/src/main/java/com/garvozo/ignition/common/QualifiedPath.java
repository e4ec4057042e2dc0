// Stand-in for the gateway host: an immutable ordered list of (id, value) path components, compared by value.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * String form (parsed back by QualifiedPathUtils.toPathFromHistoricalString): components "id:value" joined by ":/",
 * e.g. "histprov:db:/drv:gw1:default:/tag:folder/tag". A backslash escapes the next character; it is written before
 * backslashes, before ':' and '/' in ids, and before any '/' that directly follows a ':' in a value.
 */
public class QualifiedPath implements Cloneable {
    private final List<String[]> components;

    public QualifiedPath() {
        this.components = Collections.emptyList();
    }

    private QualifiedPath(List<String[]> components) {
        this.components = Collections.unmodifiableList(components);
    }

    private List<String[]> copy() {
        List<String[]> ret = new ArrayList<>(components.size() + 1);
        for (String[] c : components) {
            ret.add(new String[] {c[0], c[1]});
        }
        return ret;
    }

    /** A new path with the component appended. */
    public QualifiedPath extend(String id, String value) {
        List<String[]> c = copy();
        c.add(new String[] {Objects.requireNonNull(id, "id"), value});
        return new QualifiedPath(c);
    }

    /** A new path with the value of the first component with this id replaced; unchanged if there is none. */
    public QualifiedPath replace(String id, String value) {
        List<String[]> c = copy();
        for (String[] comp : c) {
            if (comp[0].equals(id)) {
                comp[1] = value;
                break;
            }
        }
        return new QualifiedPath(c);
    }

    public String getPathComponent(String id) {
        for (String[] c : components) {
            if (c[0].equals(id)) {
                return c[1];
            }
        }
        return null;
    }

    public boolean hasPathComponent(String id) {
        for (String[] c : components) {
            if (c[0].equals(id)) {
                return true;
            }
        }
        return false;
    }

    public String getLastPathComponentId() {
        return components.isEmpty() ? null : components.get(components.size() - 1)[0];
    }

    public String getLastPathComponent() {
        return components.isEmpty() ? null : components.get(components.size() - 1)[1];
    }

    @Override
    public QualifiedPath clone() {
        return new QualifiedPath(copy());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QualifiedPath)) {
            return false;
        }
        List<String[]> other = ((QualifiedPath) o).components;
        if (other.size() != components.size()) {
            return false;
        }
        for (int i = 0; i < components.size(); i++) {
            if (!components.get(i)[0].equals(other.get(i)[0]) || !Objects.equals(components.get(i)[1], other.get(i)[1])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (String[] c : components) {
            h = 31 * (31 * h + c[0].hashCode()) + Objects.hashCode(c[1]);
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String[] c : components) {
            if (sb.length() > 0) {
                sb.append(":/");
            }
            for (char ch : c[0].toCharArray()) {
                if (ch == '\\' || ch == ':' || ch == '/') {
                    sb.append('\\');
                }
                sb.append(ch);
            }
            sb.append(':');
            String v = c[1] == null ? "" : c[1];
            char prev = ':';
            for (char ch : v.toCharArray()) {
                if (ch == '\\' || (ch == '/' && prev == ':')) {
                    sb.append('\\');
                }
                sb.append(ch);
                prev = ch;
            }
        }
        return sb.toString();
    }

    /** Parses the output of toString(); used by QualifiedPathUtils. */
    static QualifiedPath parse(String s) {
        List<String[]> comps = new ArrayList<>();
        if (s.isEmpty()) {
            return new QualifiedPath(comps);
        }
        StringBuilder id = new StringBuilder();
        StringBuilder value = null;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            StringBuilder cur = value == null ? id : value;
            if (ch == '\\' && i + 1 < s.length()) {
                cur.append(s.charAt(++i));
            } else if (ch == ':' && i + 1 < s.length() && s.charAt(i + 1) == '/') {
                comps.add(component(id, value, s));
                id = new StringBuilder();
                value = null;
                i++;
            } else if (ch == ':' && value == null) {
                value = new StringBuilder();
            } else {
                cur.append(ch);
            }
        }
        comps.add(component(id, value, s));
        return new QualifiedPath(comps);
    }

    private static String[] component(StringBuilder id, StringBuilder value, String source) {
        if (value == null || id.length() == 0) {
            throw new IllegalArgumentException("Invalid qualified path: " + source);
        }
        return new String[] {id.toString(), value.toString()};
    }
}
