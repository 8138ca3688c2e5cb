package com.torrotix.ds.client;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Test support: starts the stand-in server of stubs/ once for all tests, and runs DeployCLI's
 * main in a child JVM with its own user.home, as a user runs udclient.
 */
final class StandIn {

    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String CLASSPATH = System.getProperty("java.class.path");
    /**
     * Synchronized, since the drain thread adds lines while tests read them.
     */
    private static final List<String> SERVER_LINES = Collections.synchronizedList(new ArrayList<>());
    private static String webUrl;

    /** What one run printed, and its exit code. */
    static final class Result {
        final int exitCode;
        final String out;
        final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }
    }

    private StandIn() {
    }

    static synchronized String webUrl() throws Exception {
        if (webUrl == null) {
            Process server = new ProcessBuilder(JAVA, "-cp", CLASSPATH, "stubs/DeployServer.java", "0",
                    "admin", "admin").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String first = lines.readLine();
            webUrl = "http://localhost:" + first.substring(first.lastIndexOf(' ') + 1);
            // Keeps reading the output so the child never blocks on a full pipe. It is a daemon
            // thread, so it does not keep the JVM alive.
            Thread drain = new Thread(() -> lines.lines().forEach(SERVER_LINES::add));
            drain.setDaemon(true);
            drain.start();
        }
        return webUrl;
    }

    /** Waits a little for the stand-in to print the line, since its output is read on a thread. */
    static boolean serverPrinted(String line) throws InterruptedException {
        // Checks for up to 50 × 100 ms, about 5 s.
        for (int i = 0; i < 50 && !SERVER_LINES.contains(line); i++) {
            Thread.sleep(100);
        }
        return SERVER_LINES.contains(line);
    }

    /**
     * Makes server serve the stand-in's clientConfig.xml, answer login with 500 and anything else
     * with [], and starts it: a server for what the stand-in never does.
     */
    static <S extends HttpServer> S serveConfigOnly(S server) throws IOException {
        byte[] config = Files.readAllBytes(Paths.get("stubs", "clientConfig.xml"));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/cli/clientConfig") ? config : "[]".getBytes(StandardCharsets.UTF_8);
            // The length is sent up front, since the whole body is known.
            exchange.sendResponseHeaders(path.equals("/cli/login") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Runs udclient against the stand-in as admin, with the body on stdin when it is not null. */
    static Result admin(File home, String stdin, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of("--weburl", webUrl(), "--username", "admin", "--password", "admin"));
        all.addAll(Arrays.asList(args));
        return run(home, stdin, Map.of(), all.toArray(new String[0]));
    }

    /** Runs udclient with the given environment added to this one, less its DS_ and UC_ variables. */
    static Result run(File home, String stdin, Map<String, String> env, String... args) throws Exception {
        // Each run gets its own user.home, so saved tokens do not leak between tests.
        List<String> command = new ArrayList<>(List.of(JAVA, "-Duser.home=" + home, "-cp", CLASSPATH,
                DeployCLI.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Inherited DS_ and UC_ variables are removed before env is added, so only env can set
        // them.
        builder.environment().keySet().removeIf(name -> name.startsWith("DS_") || name.startsWith("UC_"));
        builder.environment().putAll(env);
        // Output goes to files rather than pipes, so the child cannot block before waitFor.
        File out = File.createTempFile("udclient", ".out", home);
        File err = File.createTempFile("udclient", ".err", home);
        Process process = builder.redirectOutput(out).redirectError(err).start();
        // stdin is always closed, even when empty, so a command reading "-" sees end of input
        // instead of waiting.
        try (OutputStream in = process.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
            }
        }
        int exitCode = process.waitFor();
        Result result = new Result(exitCode, Files.readString(out.toPath()), Files.readString(err.toPath()));
        out.delete();
        err.delete();
        return result;
    }
}
