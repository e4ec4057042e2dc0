// Stand-in for the gateway host: parses legacy tag paths, "[source]item/path" or a bare item path.
package com.garvozo.ignition.common.sqltags.parser;

import java.text.ParseException;

import com.garvozo.ignition.common.sqltags.model.BasicTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;

public class TagPathParser {
    private TagPathParser() {
    }

    // Throws on null or blank text, or a '[' without its ']'. The item path is trimmed of spaces and of
    // leading/trailing '/'.
    public static TagPath parse(String text) throws ParseException {
        return parse(null, null, text);
    }

    // A stored path: the source it was stored under (a datasource), the system that stored it (its driver,
    // "gateway:provider"), and the item path. A source in the text wins over the source argument.
    public static TagPath parse(String source, String system, String text) throws ParseException {
        if (text == null || text.isBlank()) {
            throw new ParseException("Empty tag path", 0);
        }
        String s = text.trim();
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close < 0) {
                throw new ParseException("Missing ']' in tag path '" + text + "'", 0);
            }
            String inner = s.substring(1, close).trim();
            if (!inner.isEmpty()) {
                source = inner;
            }
            s = s.substring(close + 1);
        }
        return new BasicTagPath(system, source, trimSlashes(s));
    }

    private static String trimSlashes(String s) {
        s = s.trim();
        int a = 0, b = s.length();
        while (a < b && s.charAt(a) == '/') {
            a++;
        }
        while (b > a && s.charAt(b - 1) == '/') {
            b--;
        }
        return s.substring(a, b);
    }

    // Null where parse would throw.
    public static TagPath parseSafe(String text) {
        return parseSafe(null, text);
    }

    // The source argument applies when the text names none.
    public static TagPath parseSafe(String source, String text) {
        try {
            return parse(source, null, text);
        } catch (ParseException e) {
            return null;
        }
    }
}
