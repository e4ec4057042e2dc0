// Stand-in for the gateway host: optional name filters ('*' and '?' wildcards, case-insensitive) for browsing.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class BrowseFilter {
    private List<String> nameFilters;

    public BrowseFilter() {
    }

    /** Null or empty means no name filters. */
    public void setNameFilters(Collection<String> nameFilters) {
        this.nameFilters = nameFilters == null || nameFilters.isEmpty() ? null : new ArrayList<>(nameFilters);
    }

    /** Null when there are no name filters. */
    public List<String> getNameFilters() {
        return nameFilters;
    }

    /**
     * True when there are no filters, or when any filter matches the value of the path's last component or the
     * part of it after the last '/' (the item name of a tag path).
     */
    public boolean checkNameFilters(QualifiedPath path) {
        if (nameFilters == null) {
            return true;
        }
        String value = path == null ? null : path.getLastPathComponent();
        if (value == null) {
            return false;
        }
        String name = value.substring(value.lastIndexOf('/') + 1);
        for (String f : nameFilters) {
            Pattern p = toPattern(f);
            if (p.matcher(value).matches() || p.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern toPattern(String wildcard) {
        StringBuilder re = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }
}
