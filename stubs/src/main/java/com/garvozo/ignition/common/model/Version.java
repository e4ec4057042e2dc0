// Stand-in for the gateway host: a dotted numeric version ("8.1.4"), compared component by component.
package com.garvozo.ignition.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version implements Comparable<Version> {
    private static final Pattern LEADING = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)");

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /** Reads the leading dotted numbers ("8.1.4", "8.1.4-rc1" and "8.1.4 (b1)" all give 8.1.4). */
    public static Version parse(String s) {
        Matcher m = s == null ? null : LEADING.matcher(s);
        if (m == null || !m.find()) {
            throw new IllegalArgumentException("Invalid version: " + s);
        }
        List<Integer> list = new ArrayList<>();
        for (String p : m.group(1).split("\\.")) {
            list.add(Integer.parseInt(p));
        }
        return new Version(list.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Missing trailing components count as 0. */
    @Override
    public int compareTo(Version o) {
        for (int i = 0; i < Math.max(parts.length, o.parts.length); i++) {
            int c = Integer.compare(i < parts.length ? parts[i] : 0, i < o.parts.length ? o.parts[i] : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public String toParseableString() {
        StringBuilder sb = new StringBuilder();
        for (int p : parts) {
            sb.append(sb.length() == 0 ? "" : ".").append(p);
        }
        return sb.toString();
    }
}
