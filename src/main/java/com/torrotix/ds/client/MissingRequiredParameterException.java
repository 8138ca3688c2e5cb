package com.torrotix.ds.client;

/**
 * Thrown when a required argument was given neither on the command line nor in the environment.
 */
public class MissingRequiredParameterException extends Exception {

    /**
     * Fixed, since the class adds no fields of its own to serialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The message names the arg, and the environment variable when one applies.
     */
    public MissingRequiredParameterException(String message) {
        super(message);
    }
}
