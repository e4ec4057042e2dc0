// Stand-in for the gateway host: null-tolerant conversions between Number, String, Boolean, Date and enums.
package com.garvozo.ignition.common;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;

/**
 * Conversion rules: null converts to null (toBool: false; toInteger, toLong and toDouble: 0, which the module assigns
 * to primitives, e.g. the max of an empty table). Floating-point to integral conversions round to the
 * nearest value (Math.round, halves up). Booleans are 1/0, dates their epoch millis. Strings are trimmed and
 * parsed ("true"/"false" accepted as numbers 1/0); a string that does not parse throws NumberFormatException.
 * Impossible conversions throw ClassCastException.
 */
public class TypeUtilities {

    public static Object coerce(Object value, Class<?> target) {
        if (value == null || target == null) {
            return value;
        }
        Class<?> t = wrap(target);
        if (t.isInstance(value)) {
            return value;
        }
        if (t == String.class) {
            return toString(value);
        }
        if (t == Integer.class) {
            return toInteger(value);
        }
        if (t == Long.class) {
            return toLong(value);
        }
        if (t == Double.class) {
            return toDouble(value);
        }
        if (t == Float.class) {
            return toDouble(value).floatValue();
        }
        if (t == Short.class) {
            return (short) toIntExact(toLong(value));
        }
        if (t == Byte.class) {
            return (byte) toIntExact(toLong(value));
        }
        if (t == Boolean.class) {
            return toBool(value);
        }
        if (t == Date.class) {
            return toDate(value);
        }
        if (t == Timestamp.class) {
            return new Timestamp(toDate(value).getTime());
        }
        if (t == Number.class) {
            return toDouble(value);
        }
        if (t.isEnum()) {
            return coerceGeneric(value, t);
        }
        throw new ClassCastException("Cannot coerce " + value.getClass().getName() + " to " + t.getName());
    }

    /** Same as coerce: null stays null, anything else becomes an instance of the target class. */
    public static Object coerceNullSafe(Object value, Class<?> target) {
        return coerce(value, target);
    }

    /** Like coerce, typed; an enum target accepts a constant's name (exact, else ignoring case). */
    @SuppressWarnings("unchecked")
    public static <T> T coerceGeneric(Object value, Class<T> target) {
        if (value == null) {
            return null;
        }
        if (target.isInstance(value)) {
            return target.cast(value);
        }
        if (target.isEnum()) {
            String name = toString(value).trim();
            T[] constants = target.getEnumConstants();
            for (T c : constants) {
                if (((Enum<?>) c).name().equals(name)) {
                    return c;
                }
            }
            for (T c : constants) {
                if (((Enum<?>) c).name().equalsIgnoreCase(name)) {
                    return c;
                }
            }
            throw new IllegalArgumentException("No constant '" + name + "' in " + target.getName());
        }
        return (T) coerce(value, target);
    }

    public static Integer toInteger(Object value) {
        return toIntExact(toLong(value));
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return Math.round(((Number) value).doubleValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return s.equalsIgnoreCase("true") ? 1L : 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return Math.round(Double.parseDouble(s));
        }
    }

    public static Double toDouble(Object value) {
        if (value == null) {
            return 0d;
        }
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1d : 0d;
        }
        if (value instanceof Date) {
            return (double) ((Date) value).getTime();
        }
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return s.equalsIgnoreCase("true") ? 1d : 0d;
        }
        return Double.parseDouble(s);
    }

    /** Never null: null is false, numbers are true when non-zero, strings "true" or a non-zero number. */
    public static Boolean toBool(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true")) {
            return true;
        }
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Null gives null; enums give their name; dates "yyyy-MM-dd HH:mm:ss.fff" (parsed back by toDate). */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime()).toString();
        }
        return value.toString();
    }

    /** Dates as is; numbers as epoch millis; strings as millis, "yyyy-MM-dd HH:mm:ss[.f...]" or ISO-8601 instants. */
    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(toLong(value));
        }
        String s = value.toString().trim();
        try {
            return new Date(Long.parseLong(s));
        } catch (NumberFormatException e) {
            try {
                return new Date(Timestamp.valueOf(s).getTime());
            } catch (IllegalArgumentException e2) {
                try {
                    return Date.from(Instant.parse(s));
                } catch (RuntimeException e3) {
                    throw new ClassCastException("Cannot coerce '" + s + "' to a date");
                }
            }
        }
    }

    /** Null-safe; arrays compare by content. */
    public static boolean equals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static int toIntExact(long l) {
        if ((int) l != l) {
            throw new ArithmeticException("Value out of integer range: " + l);
        }
        return (int) l;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        return c == byte.class ? Byte.class : c;
    }
}
