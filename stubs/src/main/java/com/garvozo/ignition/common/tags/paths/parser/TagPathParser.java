// Stand-in for the gateway host: parses tag paths, "[source]folder/item" or a bare item path.
package com.garvozo.ignition.common.tags.paths.parser;

import java.text.ParseException;
import java.util.Collections;

import com.garvozo.ignition.common.tags.model.BasicTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;

public class TagPathParser {
    private TagPathParser() {
    }

    // Throws on null or blank text, or a '[' without its ']'. A source in the text wins over the argument.
    public static TagPath parse(String source, String text) throws ParseException {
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
        return new BasicTagPath(source, Collections.singletonList(s));
    }

    public static TagPath parse(String text) throws ParseException {
        return parse(null, text);
    }

    // Null where parse would throw.
    public static TagPath parseSafe(String text) {
        return parseSafe(null, text);
    }

    // The source argument applies when the text names none.
    public static TagPath parseSafe(String source, String text) {
        try {
            return parse(source, text);
        } catch (ParseException e) {
            return null;
        }
    }
}
