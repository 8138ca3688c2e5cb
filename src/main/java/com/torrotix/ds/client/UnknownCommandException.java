package com.torrotix.ds.client;

/**
 * Thrown when the server's configuration lists no command of the given name.
 */
public class UnknownCommandException extends Exception {

    /**
     * Fixed, since the class adds no fields of its own to serialize.
     */
    private static final long serialVersionUID = 1L;

    public UnknownCommandException(String message) {
        super(message);
    }
}
