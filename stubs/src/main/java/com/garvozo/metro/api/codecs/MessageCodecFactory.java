// Stand-in for the gateway host: the process-wide registry of message codecs, by payload class and by codec id.
package com.garvozo.metro.api.codecs;

import com.garvozo.metro.api.MessageCodec;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageCodecFactory {
    private static final MessageCodecFactory INSTANCE = new MessageCodecFactory();

    private final Map<Class<?>, MessageCodec> byClass = new ConcurrentHashMap<>();
    private final Map<String, MessageCodec> byId = new ConcurrentHashMap<>();
    // Every gateway of this JVM shares the factory: a class stays mapped until each of its registrations is withdrawn.
    private final Map<Class<?>, Integer> registrations = new ConcurrentHashMap<>();

    public static MessageCodecFactory get() {
        return INSTANCE;
    }

    public synchronized void registerCodecForClasses(MessageCodec codec, Class<?>... classes) {
        byId.put(codec.getId(), codec);
        for (Class<?> c : classes) {
            byClass.put(c, codec);
            registrations.merge(c, 1, Integer::sum);
        }
    }

    /** A codec left with no class is dropped from the ids too. */
    public synchronized void unregisterCodecForClasses(Class<?>... classes) {
        for (Class<?> c : classes) {
            if (registrations.computeIfPresent(c, (k, n) -> n > 1 ? n - 1 : null) != null) {
                continue;
            }
            MessageCodec codec = byClass.remove(c);
            if (codec != null && !byClass.containsValue(codec)) {
                byId.remove(codec.getId(), codec);
            }
        }
    }

    /** The codec registered for the class, or else for its nearest registered superclass or interface; null if none. */
    public MessageCodec getCodecForClass(Class<?> type) {
        Deque<Class<?>> todo = new ArrayDeque<>();
        todo.add(type);
        while (!todo.isEmpty()) {
            Class<?> c = todo.poll();
            MessageCodec codec = byClass.get(c);
            if (codec != null) {
                return codec;
            }
            if (c.getSuperclass() != null) {
                todo.add(c.getSuperclass());
            }
            todo.addAll(List.of(c.getInterfaces()));
        }
        return null;
    }

    public MessageCodec getCodec(String id) {
        return byId.get(id);
    }
}
