// Stand-in for the gateway host: a message key with arguments (no bundle lookup).
package com.garvozo.ignition.common.i18n;

public class LocalizedString {
    private final String key;
    private final Object[] args;

    public LocalizedString(String key, Object... args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args.clone();
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args.clone();
    }
}
