// Stand-in for the gateway host: thrown when a history store is full.
package com.garvozo.ignition.gateway.history.exceptions;

public class DataOverflowException extends Exception {
    public DataOverflowException(String message) {
        super(message);
    }
}
