package com.torrotix.ds.client;

/**
 * The width of the console that help is laid out for.
 */
public class ConsoleSize {

    /**
     * COLUMNS from the environment when it is a number, else 80.
     */
    public int getColumns() {
        try {
            // A missing COLUMNS gives null, which parseInt also rejects with
            // NumberFormatException, so both cases give 80.
            return Integer.parseInt(System.getenv("COLUMNS"));
        }
        catch (NumberFormatException e) {
            return 80;
        }
    }
}
