/*
 * Tests the client end to end against the server StandIn starts, which serves the command
 * configuration the client fetches from /cli/clientConfig. Most tests run the client in a child
 * JVM and check its exit code, stdout and stderr. A few build a ClientConfiguration in this JVM
 * and call buildUrl or execute directly. Others start a local HTTPS server, or use
 * StandIn.serveConfigOnly, to reach cases StandIn's server does not produce, such as an untrusted
 * certificate.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpListsTheServersCommandsAndExplainsOne() throws Exception {
        // -h after the global args lists the commands from the server's configuration,
        // getComponentProperties among them.
        StandIn.Result result = StandIn.admin(tmp.getRoot(), null, "-h");
        assertEquals(0, result.exitCode);
        assertTrue(result.out.contains("SYNOPSIS") && result.out.contains("getComponentProperties"));

        // -h after a command name prints that command's summary, its synopsis with the [-]
        // [filename] form, and its options.
        result = StandIn.admin(tmp.getRoot(), null, "createComponent", "-h");
        assertTrue(result.out, result.out.contains("createComponent - Create a component.")
                && result.out.contains("createComponent [args...] [-] [filename]") && result.out.contains("OPTIONS:"));

        // A required arg is marked (required) in the command's help.
        result = StandIn.admin(tmp.getRoot(), null, "getComponentProperties", "-h");
        assertTrue(result.out, result.out.contains("--component (required)"));

        // COLUMNS of 10 leaves help a very narrow width to wrap into; the run must still exit 0.
        result = StandIn.run(tmp.getRoot(), null, Map.of("COLUMNS", "10"), "--weburl", StandIn.webUrl(),
                "--username", "admin", "--password", "admin", "-h");
        assertEquals(result.out, 0, result.exitCode);
    }

    @Test
    public void templateIsPrintedIndentedWrittenToFileOrNotAvailable() throws Exception {
        // -t prints the request body template indented by two spaces, starting with an empty name.
        StandIn.Result result = StandIn.admin(tmp.getRoot(), null, "createComponent", "-t");
        assertTrue(result.out, result.out.startsWith("{\n  \"name\": \"\","));

        File file = new File(tmp.getRoot(), "comp.json");
        // With a file name after -t the template goes to that file, and its text must equal what
        // was printed above.
        StandIn.admin(tmp.getRoot(), null, "createComponent", "-t", file.getPath());
        assertEquals(result.out, Files.readString(file.toPath()));

        // A command with no template says so on stdout, ending in a newline.
        result = StandIn.admin(tmp.getRoot(), null, "getComponent", "-t");
        assertEquals("No template is available for the command getComponent\n", result.out);
    }

    @Test
    public void commandsSendBodiesFromFileAndStdinAndPrintWhatTheServerHolds() throws Exception {
        File file = tmp.newFile("comp.json");
        Files.writeString(file.toPath(), "{\"name\":\"from file\",\"description\":\"d\"}");
        // A file name sends that file's content as the body; "-" sends stdin instead.
        assertEquals(0, StandIn.admin(tmp.getRoot(), null, "createComponent", file.getPath()).exitCode);
        assertEquals(0, StandIn.admin(tmp.getRoot(), "{\"name\":\"from stdin\"}", "createComponent", "-").exitCode);

        StandIn.Result result = StandIn.admin(tmp.getRoot(), null, "getComponent", "--component", "from file");
        assertTrue(result.out, result.out.contains("\"description\":\"d\""));
        result = StandIn.admin(tmp.getRoot(), null, "getComponents");
        assertTrue(result.out, result.out.contains("from file") && result.out.contains("from stdin"));
        // The reply to createVersion is printed, so the new version's name shows in stdout.
        result = StandIn.admin(tmp.getRoot(), null, "createVersion", "--component", "from stdin", "--name", "1.0");
        assertTrue(result.out, result.out.contains("\"name\":\"1.0\""));

        // a request representation with no mediaType falls back to JSON
        String xml = "<application><resources><resource path=\"cli/component/create\"><method name=\"PUT\""
                + " id=\"createComponent\"><request><representation/></request></method></resource></resources></application>";
        // The XML gives createComponent a request representation with no mediaType, so execute
        // must fall back to sending the body as JSON.
        ClientCommand cmd = new ClientConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getCommandConfig("createComponent");
        ParsedCommandLine parsed = new CommandLineParser().parse(new String[] {"--weburl", StandIn.webUrl(),
            "--username", "admin", "--password", "admin", "createComponent"}, Map.of());
        // execute is given stdout, stderr and the body stream directly and returns the HTTP
        // status, which must be 200.
        assertEquals(200, cmd.execute(parsed, System.out, System.err,
                new ByteArrayInputStream("{\"name\":\"no media type\"}".getBytes(StandardCharsets.UTF_8)), null));
    }

    @Test
    public void unknownComponentAndUnknownCommandFail() throws Exception {
        // The server's 404 status and its message must both reach stderr.
        StandIn.Result result = StandIn.admin(tmp.getRoot(), null, "getComponent", "--component", "nope");
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("404") && result.err.contains("No component named nope"));

        // A name missing from the server's configuration fails on stderr with the name given.
        result = StandIn.admin(tmp.getRoot(), null, "noSuchCommand");
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("Unknown command: noSuchCommand"));
    }

    @Test
    public void setPropertyArgsBecomeTheBody() throws Exception {
        StandIn.admin(tmp.getRoot(), "{\"name\":\"with props\"}", "createComponent", "-");
        // No body is given on stdin; the --name and --value args are sent as the JSON body.
        StandIn.Result result = StandIn.admin(tmp.getRoot(), null, "setComponentProperty",
                "--component", "with props", "--name", "p", "--value", "v");
        assertEquals(result.err, 0, result.exitCode);
        result = StandIn.admin(tmp.getRoot(), null, "getComponentProperties", "--component", "with props");
        // The stored property comes back in that same JSON form.
        assertTrue(result.out, result.out.contains("{\"name\":\"p\",\"value\":\"v\"}"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A wrong password gets its own refusal message on stderr rather than a bare status.
        StandIn.Result result = StandIn.run(tmp.getRoot(), null, Map.of(), "--weburl", StandIn.webUrl(),
                "--username", "admin", "--password", "wrong", "getComponents");
        assertEquals(1, result.exitCode);
        assertTrue(result.err, result.err.contains("The server refused the credentials"));
    }

    @Test
    public void serverIdentityIsVerifiedUnlessTurnedOff() throws Exception {
        File keystore = new File(tmp.getRoot(), "server.p12");
        // keytool makes a self-signed key pair for localhost, which the client's default trust has
        // no reason to accept.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keystore.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost")
                .inheritIO().start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, "secret".toCharArray()), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back from getAddress below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The HTTPS server only serves the configuration and empty lists, which is all
        // getComponents needs.
        StandIn.serveConfigOnly(server);
        try {
            String url = "https://localhost:" + server.getAddress().getPort();
            StandIn.Result result = StandIn.run(tmp.getRoot(), null, Map.of(), "--weburl", url,
                    "--username", "admin", "--password", "admin", "getComponents");
            assertEquals(1, result.exitCode);
            // Verification is on by default, so the run fails with a PKIX certificate error, which
            // may land on either stream.
            assertTrue(result.out + result.err, (result.out + result.err).contains("PKIX"));

            // --verifyServerIdentity false lets the same server through, and the run exits 0.
            result = StandIn.run(tmp.getRoot(), null, Map.of(), "--weburl", url,
                    "--username", "admin", "--password", "admin", "--verifyServerIdentity", "false", "getComponents");
            assertEquals(result.err, 0, result.exitCode);
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void debugDebugHttpAndLoggingConfSetTheLogging() throws Exception {
        // --debug turns on DEBUG logging for the HTTP library in a layout showing the [main]
        // thread, but no header or wire logging.
        StandIn.Result result = StandIn.admin(tmp.getRoot(), null, "--debug", "getComponents");
        assertTrue(result.out.contains("[main] DEBUG org.apache.http"));
        assertFalse(result.out.contains("org.apache.http.headers") || result.out.contains(">> \"GET"));

        // --debugHttp logs the wire traffic, from the first config download on, without the
        // --debug layout.
        result = StandIn.admin(tmp.getRoot(), null, "--debugHttp", "getComponents");
        assertTrue(result.out.contains(">> \"GET /cli/clientConfig"));
        assertFalse(result.out.contains("[main]"));

        File conf = tmp.newFile("log4j.properties");
        Files.writeString(conf.toPath(), "log4j.rootLogger=DEBUG, A\n"
                + "log4j.appender.A=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.A.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.A.layout.ConversionPattern=CUSTOM %p %c - %m%n\n");
        // --loggingConf replaces the built-in setup: the CUSTOM pattern shows and the [main]
        // layout does not.
        result = StandIn.admin(tmp.getRoot(), null, "--loggingConf", conf.getPath(), "--debug", "getComponents");
        assertTrue(result.out.contains("CUSTOM DEBUG org.apache.http"));
        assertFalse(result.out.contains("[main]"));
    }

    @Test
    public void proxyArgsSendTheRequestsThroughTheProxy() throws Exception {
        // The port of StandIn's server, taken from after the last colon of its URL.
        String port = StandIn.webUrl().substring(StandIn.webUrl().lastIndexOf(':') + 1);
        // A host under .invalid never resolves, so the run can only succeed if every request goes
        // through the proxy, which is StandIn's own server.
        StandIn.Result result = StandIn.run(tmp.getRoot(), null, Map.of(), "--weburl", "http://deploy.invalid",
                "--proxyHost", "localhost", "--proxyPort", port, "--username", "admin", "--password", "admin",
                "getComponents");
        assertEquals(result.err, 0, result.exitCode);
    }

    @Test
    public void urlFillsTemplateParamsAndEncodesQueryParams() throws Exception {
        // Reads the clientConfig.xml under stubs, relative to the working directory, the same file
        // serveConfigOnly serves.
        ClientConfiguration config = new ClientConfiguration(new FileInputStream("stubs/clientConfig.xml"));
        // The command name x does not matter here, since buildUrl only reads the args.
        ParsedCommandLine parsed = new CommandLineParser().parse(new String[] {"--weburl", "http://h/ds/", "x",
            "--component", "a b/c", "--name", "1&2=3"}, Map.of());
        // Template params are percent-encoded, space as %20 and slash as %2F, and joined to the
        // base URL without a doubled slash.
        assertEquals("http://h/ds/cli/component/a%20b%2Fc/properties",
                config.getCommandConfig("getComponentProperties").buildUrl(parsed));
        // Query params are form-encoded: space becomes +, and & and = are escaped so a value
        // cannot split the query.
        assertEquals("http://h/ds/cli/version/createVersion?component=a+b%2Fc&name=1%262%3D3",
                config.getCommandConfig("createVersion").buildUrl(parsed));
    }

    @Test
    public void downloadReportsAFailureOtherThanRefusalWithItsStatus() throws Exception {
        // Calls the downloader directly on a path the server does not know; a 404 must come back
        // as an IOException naming the status.
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setCredentials("admin", "admin");
        IOException e = assertThrows(IOException.class, () -> new ClientConfigurationDownloader()
                .download(builder.buildClient(), StandIn.webUrl() + "/elsewhere"));
        assertTrue(e.getMessage(), e.getMessage().contains("404"));
    }
}
