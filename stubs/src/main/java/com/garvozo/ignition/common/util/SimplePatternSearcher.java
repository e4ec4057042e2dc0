// Stand-in for the gateway host: whole-string wildcard matching ('*' any run, '?' one character), ignoring case.
package com.garvozo.ignition.common.util;

public class SimplePatternSearcher {
    private SimplePatternSearcher() {
    }

    public static boolean matches(String pattern, String text) {
        if (pattern == null || text == null) {
            return pattern == null && text == null;
        }
        String p = pattern.toLowerCase();
        String t = text.toLowerCase();
        // Greedy match with backtracking to the last '*'.
        int pi = 0, ti = 0, star = -1, mark = 0;
        while (ti < t.length()) {
            if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == t.charAt(ti))) {
                pi++;
                ti++;
            } else if (pi < p.length() && p.charAt(pi) == '*') {
                star = pi++;
                mark = ti;
            } else if (star >= 0) {
                pi = star + 1;
                ti = ++mark;
            } else {
                return false;
            }
        }
        while (pi < p.length() && p.charAt(pi) == '*') {
            pi++;
        }
        return pi == p.length();
    }
}
