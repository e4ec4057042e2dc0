// Stand-in for the gateway host: turns a message payload into bytes and back.
package com.garvozo.metro.api;

import java.io.InputStream;

public interface MessageCodec {
    String getId();

    InputStream encode(Object data) throws Exception;

    Object decode(InputStream in) throws Exception;
}
