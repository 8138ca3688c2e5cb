package com.torrotix.commons.util.unix;

import java.io.File;
import java.io.IOException;

/**
 * Access to Unix commands of the local system.
 */
public class Unix {

    /**
     * True on a system whose file separator is the Unix one.
     */
    public boolean isUnix() {
        // This decides by the separator alone, so any system that uses '/' counts.
        return File.separatorChar == '/';
    }

    /**
     * Runs the system's chmod with the given symbolic or octal mode on the file.
     * @throws IOException when chmod cannot be run or exits with an error
     */
    public void chmod(File file, String mode) throws IOException, InterruptedException {
        // inheritIO sends chmod's own messages to this process's console. waitFor blocks until
        // chmod ends.
        Process process = new ProcessBuilder("chmod", mode, file.getPath()).inheritIO().start();
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("chmod " + mode + " " + file + " exited with " + exitCode);
        }
    }
}
