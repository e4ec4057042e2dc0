// Stand-in for the gateway host: sends messages to intents of a remote gateway; the handler gets the result or the error.
package com.garvozo.metro.api;

import java.util.function.BiConsumer;

public interface MessageQueue {
    <R> void call(Message message, BiConsumer<R, Throwable> handler);

    <R> void call(String intentName, Object payload, BiConsumer<R, Throwable> handler);
}
