// Stand-in for the gateway host: static access to the running gateway's context.
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.gateway.model.GatewayContext;

public class IgnitionGateway {
    private static volatile GatewayContext context;

    private IgnitionGateway() {
    }

    public static GatewayContext get() {
        return context;
    }

    public static void set(GatewayContext ctx) {
        context = ctx;
    }
}
