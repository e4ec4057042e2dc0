// Stand-in for the gateway host: a remote gateway, itself the default queue for messages to it.
package com.garvozo.metro.api;

import java.util.Optional;

public interface ServerInterface extends MessageQueue {
    /** A dedicated named queue of the server, if it has one. */
    Optional<MessageQueue> getQueue(String name);
}
