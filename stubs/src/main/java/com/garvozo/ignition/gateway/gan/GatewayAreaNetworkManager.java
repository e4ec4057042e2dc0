// Stand-in for the gateway host: one gateway's node on the in-process gateway network, where gateways find each other by server name.
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.distributed.GatewayTagHistoryService;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageCodec;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceManager;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * A new manager joins the network under its server name (replacing a gateway of that name) and leaves it at
 * shutdown. It offers a GanNodeDetailsService and a TagHistoryService of its own. A service handle gives an object
 * whose calls go to the very object the other gateway has registered at the time, and fail, naming that gateway,
 * while it can't be reached. Messages to intents run in the calling thread; a payload (or result) with a codec
 * registered for its class travels as bytes.
 */
public class GatewayAreaNetworkManager {
    public static final String DEFAULT_PLATFORM_VERSION = "8.1.4";

    private static final RemoteServiceSecurityConfig UNRESTRICTED = provider -> true;
    // The network, by server name; also guards every handle's state and the services maps.
    private static final Map<String, GatewayAreaNetworkManager> NETWORK = new HashMap<>();

    private final GatewayContext context;
    private final ServerId serverId;
    private final Map<String, Intent<?, ?>> intents = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<List<Object>, Handle<?>> handles = new HashMap<>();
    private final ServiceManager serviceManager = new Services();
    private volatile String platformVersion = DEFAULT_PLATFORM_VERSION;
    private volatile RemoteServiceSecurityConfig securityConfig = UNRESTRICTED;

    public GatewayAreaNetworkManager(GatewayContext context, String serverName) {
        this.context = context;
        this.serverId = new ServerId(serverName);
        services.put(GanNodeDetailsService.class, (GanNodeDetailsService) () -> platformVersion);
        services.put(TagHistoryService.class, new GatewayTagHistoryService(context));
        List<Runnable> events;
        synchronized (NETWORK) {
            GatewayAreaNetworkManager old = NETWORK.put(serverName, this);
            events = refreshHandles(old);
        }
        events.forEach(Runnable::run);
    }

    public ServerId getServerId() {
        return serverId;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    /** What remote gateways may do through this gateway's services and intents (by default, everything). */
    public void setSecurityConfig(RemoteServiceSecurityConfig securityConfig) {
        this.securityConfig = securityConfig;
    }

    /** Leaves the network: handles on this gateway's services turn ServerUnavailable. */
    public void shutdown() {
        List<Runnable> events;
        synchronized (NETWORK) {
            NETWORK.remove(serverId.getServerName(), this);
            events = refreshHandles(this);
        }
        events.forEach(Runnable::run);
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    /** The gateway of that id; calls to it fail while it is not on the network. */
    public ServerInterface getServer(ServerId server) {
        return new RemoteServer(server);
    }

    public ServerState getServerState(ServerId server) {
        synchronized (NETWORK) {
            return reachable(server) != null ? ServerState.Connected : ServerState.Unknown;
        }
    }

    public void registerIntent(Intent<?, ?> intent) {
        intents.put(intent.getName(), intent);
    }

    public void unregisterIntent(String name) {
        intents.remove(name);
    }

    /** The security settings of the gateway on the network that registered this service or intent; unrestricted if none did. */
    public static RemoteServiceSecurityConfig securityConfigOf(Object serviceOrIntent) {
        synchronized (NETWORK) {
            for (GatewayAreaNetworkManager m : NETWORK.values()) {
                if (m.services.values().stream().anyMatch(o -> o == serviceOrIntent)
                    || m.intents.values().stream().anyMatch(o -> o == serviceOrIntent)) {
                    return m.securityConfig;
                }
            }
        }
        return UNRESTRICTED;
    }

    /** As the gateway does: the module must be licensed, or else its trial (or the demo time) must still run. */
    public static boolean trialAllows(LicenseManager licenses, String moduleId) {
        if (licenses == null) {
            return false;
        }
        LicenseState state = licenses.getLicenseState(moduleId);
        if (state != null && state.getLicenseMode() == LicenseMode.Activated) {
            return true;
        }
        return state == null ? licenses.getDemoTimeRemaining() > 0 : !state.isTrialExpired();
    }

    // Caller holds NETWORK. Null if this gateway or the other is not on the network.
    private GatewayAreaNetworkManager reachable(ServerId server) {
        return NETWORK.get(serverId.getServerName()) == this ? NETWORK.get(server.getServerName()) : null;
    }

    // Caller holds NETWORK. Updates every handle of the gateways on the network (and of the extra one), and
    // returns the listener calls to make once the lock is released.
    private static List<Runnable> refreshHandles(GatewayAreaNetworkManager extra) {
        Set<GatewayAreaNetworkManager> owners = new LinkedHashSet<>(NETWORK.values());
        if (extra != null) {
            owners.add(extra);
        }
        List<Runnable> events = new ArrayList<>();
        for (GatewayAreaNetworkManager owner : owners) {
            for (Handle<?> h : owner.handles.values()) {
                ServiceState s = h.currentState();
                if (s != h.state) {
                    h.state = s;
                    for (ServiceStateListener l : h.listeners) {
                        events.add(() -> l.onStateChange(s));
                    }
                }
            }
        }
        return events;
    }

    // On the receiving gateway: a trial-protected intent is refused once the trial is over, unlicensed.
    private void checkTrial(Object receiver) {
        TrialPeriodProtected tp = receiver.getClass().getAnnotation(TrialPeriodProtected.class);
        if (tp != null && !trialAllows(context == null ? null : context.getLicenseManager(), tp.moduleId())) {
            throw new SecurityException(String.format("Module '%s' is not licensed and its trial period is over; "
                + "gateway '%s' refuses the call to %s.", tp.moduleId(), serverId, receiver.getClass().getName()));
        }
    }

    @SuppressWarnings("unchecked")
    private Object send(ServerId targetId, String intentName, Object payload) throws Exception {
        GatewayAreaNetworkManager target;
        synchronized (NETWORK) {
            target = reachable(targetId);
        }
        if (target == null) {
            throw new IOException(String.format("Gateway '%s' cannot reach gateway '%s'.", serverId, targetId));
        }
        Intent<Object, Object> intent = (Intent<Object, Object>) target.intents.get(intentName);
        if (intent == null) {
            throw new IllegalArgumentException(String.format("Gateway '%s' has no intent '%s'.", targetId, intentName));
        }
        Packet request = Packet.of(payload);
        target.checkTrial(intent);
        Object reply = intent.receive(serverId, request.open());
        return Packet.of(reply).open();
    }

    // A payload as it travels: the bytes of its codec, or the object itself when no codec is registered for it.
    private record Packet(String codecId, byte[] bytes, Object object) {
        static Packet of(Object payload) throws Exception {
            MessageCodec codec = payload == null ? null : MessageCodecFactory.get().getCodecForClass(payload.getClass());
            if (codec == null) {
                return new Packet(null, null, payload);
            }
            try (InputStream in = codec.encode(payload)) {
                return new Packet(codec.getId(), in.readAllBytes(), null);
            }
        }

        Object open() throws Exception {
            if (codecId == null) {
                return object;
            }
            MessageCodec codec = MessageCodecFactory.get().getCodec(codecId);
            if (codec == null) {
                throw new IllegalStateException("No message codec '" + codecId + "' is registered.");
            }
            return codec.decode(new ByteArrayInputStream(bytes));
        }
    }

    private final class RemoteServer implements ServerInterface {
        private final ServerId target;

        RemoteServer(ServerId target) {
            this.target = target;
        }

        @Override
        public Optional<MessageQueue> getQueue(String name) {
            return Optional.empty();
        }

        @Override
        public <R> void call(Message message, BiConsumer<R, Throwable> handler) {
            call(message.getIntentName(), message.getPayload(), handler);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <R> void call(String intentName, Object payload, BiConsumer<R, Throwable> handler) {
            R result;
            try {
                result = (R) send(target, intentName, payload);
            } catch (Throwable t) {
                handler.accept(null, t);
                return;
            }
            handler.accept(result, null);
        }
    }

    private final class Services implements ServiceManager {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Service<T> getService(ServerId server, Class<T> serviceClass) {
            synchronized (NETWORK) {
                return (Service<T>) handles.computeIfAbsent(List.of(server, serviceClass),
                    k -> new Handle<>(server, serviceClass));
            }
        }

        @Override
        public <T> void registerService(Class<T> serviceClass, T service) {
            List<Runnable> events;
            synchronized (NETWORK) {
                services.put(serviceClass, serviceClass.cast(service));
                events = refreshHandles(GatewayAreaNetworkManager.this);
            }
            events.forEach(Runnable::run);
        }

        @Override
        public <T> void unregisterService(Class<T> serviceClass) {
            List<Runnable> events;
            synchronized (NETWORK) {
                services.remove(serviceClass);
                events = refreshHandles(GatewayAreaNetworkManager.this);
            }
            events.forEach(Runnable::run);
        }
    }

    // This gateway's handle on a service of a gateway (maybe itself).
    private final class Handle<T> implements Service<T> {
        private final ServerId server;
        private final Class<T> type;
        private final List<ServiceStateListener> listeners = new CopyOnWriteArrayList<>();
        private ServiceState state;

        Handle(ServerId server, Class<T> type) {
            this.server = server;
            this.type = type;
            this.state = currentState();
        }

        // Caller holds NETWORK.
        ServiceState currentState() {
            GatewayAreaNetworkManager target = reachable(server);
            if (target == null) {
                return ServiceState.ServerUnavailable;
            }
            return target.services.containsKey(type) ? ServiceState.Available : ServiceState.Unknown;
        }

        @Override
        public T get() {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                Object impl;
                synchronized (NETWORK) {
                    GatewayAreaNetworkManager target = reachable(server);
                    impl = target == null ? null : target.services.get(type);
                }
                if (impl == null) {
                    throw new IllegalStateException(String.format("Gateway '%s' cannot reach the %s of gateway '%s'.",
                        serverId, type.getSimpleName(), server));
                }
                try {
                    return method.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }));
        }

        @Override
        public ServiceState getState() {
            synchronized (NETWORK) {
                return state;
            }
        }

        @Override
        public void addStateChangeListener(ServiceStateListener listener) {
            ServiceState s;
            synchronized (NETWORK) {
                listeners.add(listener);
                s = state;
            }
            listener.onStateChange(s);
        }

        @Override
        public void removeStateChangeListener(ServiceStateListener listener) {
            listeners.remove(listener);
        }
    }
}
