package com.torrotix.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class IO {

    private IO() {
    }

    /**
     * Reads the whole file as UTF-8 text, line endings included.
     */
    public static String readTextFile(File file) throws IOException {
        // The whole file is held in memory at once. Bytes that are not valid UTF-8 are replaced
        // rather than rejected.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
