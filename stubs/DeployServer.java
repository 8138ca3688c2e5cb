/*
 * Stand-in for the TorroTix Deploy server, which can't be had here: a plain server that keeps
 * everything in memory and carries out the commands that stubs/clientConfig.xml describes, so
 * that udclient can be run and tested. It listens on this machine's loopback only.
 *
 * From the project root: java -cp target/udclient.jar stubs/DeployServer.java [port] [user] [password]
 * (8080 admin admin by default; port 0 takes a free one). It prints the port it listens on, then
 * one line per request it handles.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DeployServer {

    private static final Pattern PROPERTIES_PATH = Pattern.compile("/cli/component/(.+)/properties");

    private final String user;
    private final String password;
    private final byte[] clientConfig;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JSONObject> components = new LinkedHashMap<>();
    private final Map<String, JSONObject> properties = new HashMap<>();
    private final Map<String, Version> versions = new LinkedHashMap<>();

    /** A version of a component and the files it holds, by path. */
    private static class Version {
        String id = UUID.randomUUID().toString();
        String name;
        String component;
        Map<String, byte[]> files = new TreeMap<>();
        Set<String> executables = new HashSet<>();
    }

    /** Ends a request with a status other than 200 and a plain-text message. */
    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    DeployServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        this.clientConfig = Files.readAllBytes(Paths.get("stubs", "clientConfig.xml"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        DeployServer server = new DeployServer(args.length > 1 ? args[1] : "admin",
                args.length > 2 ? args[2] : "admin");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("DeployServer listening on port " + http.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            if (!authorized(exchange)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"deploy\"");
                throw new Failure(401, "Unknown user, wrong password or closed session");
            }
            Object result = serve(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    query(exchange), exchange.getRequestBody().readAllBytes());
            body = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (Failure e) {
            status = e.status;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        catch (JSONException e) {
            status = 400;
            body = ("Bad JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The user and password, or a token from login, in the Basic credentials. */
    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length < 2) {
            return false;
        }
        if (credentials[0].equals("PasswordIsAuthToken")) {
            try {
                return tokens.contains(new JSONObject(credentials[1]).getString("token"));
            }
            catch (JSONException e) {
                return false;
            }
        }
        return credentials[0].equals(user) && credentials[1].equals(password);
    }

    private Object serve(HttpExchange exchange, String request, Map<String, String> query, byte[] body)
            throws Failure, JSONException, IOException {
        Matcher propertiesPath = PROPERTIES_PATH.matcher(exchange.getRequestURI().getPath());
        switch (request) {
            case "GET /cli/clientConfig":
                return clientConfig;
            case "PUT /cli/login":
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return token;
            case "PUT /cli/logout":
                tokens.remove(json(exchange, body).getString("token"));
                return "";
            case "GET /cli/component":
                return new JSONArray(components.values());
            case "PUT /cli/component/create":
                JSONObject component = json(exchange, body);
                String name = component.optString("name");
                if (name.isEmpty() || components.containsKey(name)) {
                    throw new Failure(400, "A new component needs a name that is not taken: " + name);
                }
                component.put("id", UUID.randomUUID().toString());
                components.put(name, component);
                properties.put(name, new JSONObject());
                return component;
            case "GET /cli/component/info":
                return component(query.get("component"));
            case "PUT /cli/component/propValue":
                JSONObject property = json(exchange, body);
                component(property.optString("component"));
                properties.get(property.getString("component")).put(property.getString("name"),
                        property.optString("value"));
                return "";
            case "POST /cli/version/createVersion":
                component(query.get("component"));
                Version version = new Version();
                version.component = query.get("component");
                version.name = query.get("name");
                versions.put(version.id, version);
                return new JSONObject().put("id", version.id).put("name", version.name)
                        .put("component", version.component);
            case "PUT /cli/version/addVersionFiles":
                version = version(query);
                version.files.put(query.get("path"), body);
                if ("true".equals(query.get("executable"))) {
                    version.executables.add(query.get("path"));
                }
                System.out.println("  stored " + query.get("path")
                        + (version.executables.contains(query.get("path")) ? " (executable)" : ""));
                return "";
            case "GET /cli/version/downloadVersionArtifacts":
                return zip(version(query), query.get("singleFilePath"));
            default:
                if (propertiesPath.matches() && request.startsWith("GET ")) {
                    JSONObject values = properties.get(component(propertiesPath.group(1)).getString("name"));
                    JSONArray result = new JSONArray();
                    for (Iterator<?> keys = values.keys(); keys.hasNext();) {
                        String key = (String) keys.next();
                        result.put(new JSONObject().put("name", key).put("value", values.get(key)));
                    }
                    return result;
                }
                throw new Failure(404, "No such resource: " + request);
        }
    }

    /** The body as a JSON object; a body sent as another media type is refused. */
    private static JSONObject json(HttpExchange exchange, byte[] body) throws Failure, JSONException {
        String mediaType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (mediaType == null || !mediaType.startsWith("application/json")) {
            throw new Failure(415, "Expected an application/json body, not " + mediaType);
        }
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private JSONObject component(String name) throws Failure {
        JSONObject component = components.get(name);
        if (component == null) {
            throw new Failure(404, "No component named " + name);
        }
        return component;
    }

    /** The version by its id, or by its name with the component. */
    private Version version(Map<String, String> query) throws Failure {
        String id = query.get("version");
        if (versions.containsKey(id)) {
            return versions.get(id);
        }
        for (Version version : versions.values()) {
            if (version.name.equals(id) && version.component.equals(query.get("component"))) {
                return version;
            }
        }
        throw new Failure(404, "No version " + id + " of component " + query.get("component"));
    }

    private static byte[] zip(Version version, String singleFilePath) throws Failure, IOException {
        if (singleFilePath != null && !version.files.containsKey(singleFilePath)) {
            throw new Failure(404, "Version " + version.name + " has no file " + singleFilePath);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : version.files.entrySet()) {
                if (singleFilePath == null || singleFilePath.equals(file.getKey())) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    zip.write(file.getValue());
                }
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            result.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }
}
