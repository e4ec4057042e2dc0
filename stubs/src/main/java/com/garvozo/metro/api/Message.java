// Stand-in for the gateway host: a message for a named intent, with its payload.
package com.garvozo.metro.api;

public class Message {
    private final String intentName;
    private final Object payload;

    protected Message(String intentName, Object payload) {
        this.intentName = intentName;
        this.payload = payload;
    }

    public static Message buildWithDiagnosticMsg(String intentName, Class<?> intentClass, Object payload) {
        return new Message(intentName, payload);
    }

    public String getIntentName() {
        return intentName;
    }

    public Object getPayload() {
        return payload;
    }
}
