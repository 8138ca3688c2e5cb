/*
 * Tests the session token the client keeps under the user's home; each run is given its own
 * user.home, so saved tokens never cross between tests. login writes the token to .ucd/authToken,
 * later runs and --authtoken reuse it, and logout or a refused session deletes it.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Logs in through StandIn.admin, fails the test with stderr if the run fails, and returns
     * where the token file is expected.
     */
    private File login(File home) throws Exception {
        StandIn.Result result = StandIn.admin(home, null, "login");
        assertEquals(result.err, 0, result.exitCode);
        return new File(home, ".ucd/authToken");
    }

    /**
     * Prepends --weburl so the run has a server but no username or password, leaving a saved token
     * or --authtoken as the only way in.
     */
    private StandIn.Result run(File home, String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "--weburl";
        all[1] = StandIn.webUrl();
        System.arraycopy(args, 0, all, 2, args.length);
        return StandIn.run(home, null, Map.of(), all);
    }

    @Test
    public void loginKeepsTheTokenForLaterRuns() throws Exception {
        File token = login(tmp.getRoot());
        // The token file must be readable and writable by its owner only.
        assertEquals(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                Files.getPosixFilePermissions(token.toPath()));
        assertEquals(0, run(tmp.getRoot(), "getComponents").exitCode);

        File otherHome = tmp.newFolder();
        // A fresh home has no saved token; --authtoken accepts either the token file's path or the
        // token text, and an unknown token exits 1.
        assertEquals(0, run(otherHome, "--authtoken", token.getPath(), "getComponents").exitCode);
        assertEquals(0, run(otherHome, "--authtoken", Files.readString(token.toPath()).trim(), "getComponents").exitCode);
        assertEquals(1, run(otherHome, "--authtoken", "made-up", "getComponents").exitCode);
    }

    @Test
    public void failedLoginLeavesTheSavedTokenAsItWas() throws Exception {
        File token = login(tmp.getRoot());
        String saved = Files.readString(token.toPath());
        // This server answers /cli/login with 500, so the login fails.
        HttpServer server = StandIn.serveConfigOnly(HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        try {
            StandIn.Result result = StandIn.run(tmp.getRoot(), null, Map.of(), "--weburl",
                    "http://localhost:" + server.getAddress().getPort(), "login");
            assertEquals(1, result.exitCode);
            // The earlier token must be left exactly as it was.
            assertEquals(saved, Files.readString(token.toPath()));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void logoutEndsTheSessionEvenWithTheServerDown() throws Exception {
        File token = login(tmp.getRoot());
        String text = Files.readString(token.toPath()).trim();
        assertEquals(0, run(tmp.getRoot(), "logout").exitCode);
        assertFalse(token.exists());
        // Once logged out, the same token text no longer opens a session from any home.
        assertEquals(1, run(tmp.newFolder(), "--authtoken", text, "getComponents").exitCode);

        Files.writeString(token.toPath(), text);
        // Nothing is expected to listen on port 1, yet logout still exits 0 and removes the file.
        StandIn.Result result = StandIn.run(tmp.getRoot(), null, Map.of(), "--weburl", "http://localhost:1", "logout");
        assertEquals(0, result.exitCode);
        assertFalse(token.exists());
    }

    @Test
    public void refusedSessionDeletesTheTokenFile() throws Exception {
        File token = new File(tmp.getRoot(), ".ucd/authToken");
        token.getParentFile().mkdirs();
        // A token the server never issued, so the server refuses the session.
        Files.writeString(token.toPath(), "made-up\n");
        StandIn.Result result = run(tmp.getRoot(), "getComponents");
        assertEquals(1, result.exitCode);
        assertTrue(result.out, result.out.contains(
                "The existing session has been closed. Please log in again to re-establish it."));
        assertFalse(token.exists());
    }
}
