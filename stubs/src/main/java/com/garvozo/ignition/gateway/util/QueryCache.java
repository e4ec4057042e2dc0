// Stand-in for the gateway host: turns $column$ tokens of SQL templates into quoted columns, cached by key.
package com.garvozo.ignition.gateway.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryCache {
    private static final Pattern TOKEN = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)\\$");

    private final String quote;
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public QueryCache(String columnQuoteChar) {
        this.quote = columnQuoteChar == null ? "" : columnQuoteChar;
    }

    public String getColumnQuoteChar() {
        return quote;
    }

    /** Every $name$ becomes quote+name+quote; other text (e.g. %s placeholders) is kept. A null key is not cached. */
    public String getQuery(String key, String template) {
        if (key == null) {
            return translate(template);
        }
        return cache.computeIfAbsent(key, k -> translate(template));
    }

    private String translate(String template) {
        Matcher m = TOKEN.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(quote + m.group(1) + quote));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
