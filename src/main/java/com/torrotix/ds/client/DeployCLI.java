/*
 * Runs the command-line client: main parses the arguments and environment, sets up log4j, works
 * out credentials from a given token, a saved token file or console prompts, writes them back into
 * the parsed command line and hands it to execute. execute builds an HTTP client from that command
 * line and downloads the server's command configuration. It then prints help or a template, or
 * runs the named command. login, logout, addVersionFiles and downloadVersionArtifacts run local
 * logic, and set-property commands get a JSON body built from their options. The saved token file
 * under the user's home is shared state: login writes it, main reads it on later runs, and logout
 * or a SecurityException during the configuration download deletes it.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.unix.Unix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

/**
 * The top-level class for the client command-line.
 */
public final class DeployCLI {
    
    /**
     * Set once at class load from the log4j.configuration system property; main also sets it to
     * true after loading a loggingConf file, which stops the debug flags from replacing that
     * configuration.
     */
    static boolean usingExplicitLog4jConfig = System.getProperty("log4j.configuration") != null;

    public static final String FLAG_HELP = "help";
    public static final String FLAG_VERBOSE = "verbose";
    public static final String FLAG_DEBUG = "debug";
    public static final String FLAG_DEBUG_HTTP = "debugHttp";

    /**
     * Option names looked up on the parsed command line, each paired with an ENV_ name below that
     * the lookup can fall back to.
     */
    public static final String OPTION_PROXY_HOST = "proxyHost";
    public static final String OPTION_PROXY_PORT = "proxyPort";
    public static final String OPTION_PROXY_USER = "proxyUser";
    public static final String OPTION_PROXY_PASS = "proxyPassword";
    public static final String OPTION_WEB_URL = "weburl";
    public static final String OPTION_AUTH_TOKEN = "authtoken";
    public static final String OPTION_USERNAME = "username";
    public static final String OPTION_PASSWORD = "password";
    public static final String OPTION_LOGGING_CONF = "loggingConf";
    public static final String OPTION_VERIFY_IDENTITY = "verifyServerIdentity";

    /**
     * The proxy and logging environment names reuse the option names themselves, while the server
     * URL, credential and TLS-verification settings use separately prefixed variable names.
     */
    public static final String ENV_PROXY_HOST = OPTION_PROXY_HOST;
    public static final String ENV_PROXY_PORT = OPTION_PROXY_PORT;
    public static final String ENV_PROXY_USER = OPTION_PROXY_USER;
    public static final String ENV_PROXY_PASS = OPTION_PROXY_PASS;
    public static final String ENV_LOGGING_CONF = OPTION_LOGGING_CONF;
    public static final String ENV_WEB_URL = "DS_WEB_URL";
    public static final String ENV_AUTH_TOKEN = "DS_AUTH_TOKEN";
    public static final String ENV_USERNAME = "DS_USERNAME";
    public static final String ENV_PASSWORD = "DS_PASSWORD";
    public static final String ENV_VERIFY_IDENTITY = "UC_TLS_VERIFY_CERTS";

    public static final String PRODUCT_NAME_NORMAL = "TorroTix Deploy";
    public static final String PRODUCT_NAME_SIMPLE = "ucd";
    public static final String CLI_SCRIPT_NAME = "udclient";
    /**
     * Username sent in place of a real one when a token is used; the password then carries a JSON
     * object holding the token, and doLogout checks for this name to decide whether to call the
     * server.
     */
    public static final String AUTH_TOKEN_USERNAME = "PasswordIsAuthToken";

    static {
    	// Without an explicit log4j configuration, any default setup is replaced by one console
    	// appender at WARN, so ordinary runs print only warnings and errors unless main later
    	// applies loggingConf or the debug flags.
    	if (!usingExplicitLog4jConfig) {
        	LogManager.resetConfiguration();
        	Logger.getRootLogger().addAppender(new ConsoleAppender(new SimpleLayout()));
        	Logger.getRootLogger().setLevel(Level.WARN);
        }
    }

    /**
     * Main command-line execution.
     * @param args command-line arguments
     */
    public static void main(String[] args) {
        int exitCode;
        // Starts true so that a failure before the command line is parsed still prints a stack
        // trace in the catch block below.
        boolean verbose = true;  // optimistic default
        try {
            // With no arguments the general help comes from a configuration built with a null
            // argument, without contacting any server, and the exit code is 0.
            if (args.length == 0) {
                System.out.println(new ClientConfiguration(null).toHelp());
                exitCode = 0;
            }
            else {
                CommandLineParser parser = new CommandLineParser();
                // Parsing is given the process environment so that options with ENV_ names can be
                // supplied as environment variables.
                ParsedCommandLine parsedCommandLine = parser.parse(args, System.getenv());
                verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

                if (!usingExplicitLog4jConfig) {
	                // The properties file path comes from the option or the environment variable
	                // of the same name; a missing or unreadable file is ignored silently and the
	                // current setup stays.
	                String log4jProperties = parsedCommandLine.getOptionValue(OPTION_LOGGING_CONF,
	                        null, OPTION_LOGGING_CONF, null, false);
	                if (!StringUtil.isEmpty(log4jProperties)) {
	                    try {
	                        Properties config = new Properties();
	                        FileInputStream in = new FileInputStream(new File(log4jProperties));
	                        try {
	                            config.load(in);
	                        }
	                        finally {
	                            in.close();
	                        }
	                        // Only a non-empty properties set replaces the configuration, and
	                        // setting the flag here stops the debug handling below from overriding
	                        // it.
	                        if (!config.isEmpty()) {
	                            LogManager.resetConfiguration();
	                            PropertyConfigurator.configure(config);
	                            usingExplicitLog4jConfig = true;
	                        }
	                    }
	                    catch (Exception e) {
	                        // ignore
	                    }
	                }
                }

                if (!usingExplicitLog4jConfig) {
                	boolean debug = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_DEBUG);
	                boolean debugHttp = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_DEBUG_HTTP);
	
	                Logger rootLogger = Logger.getRootLogger();
	                Logger wireLogger = Logger.getLogger("org.apache.http.wire");
	                Logger headerLogger = Logger.getLogger("org.apache.http.headers");
	                
	                // Example: debug alone gives root DEBUG, wire WARN and headers WARN; debugHttp
	                // alone leaves root at the WARN set in the static block but sets wire DEBUG
	                // and headers WARN; both together give root and wire DEBUG.
	                if (debug) {
	                    // Debug output implies verbose, so stack traces are printed on failure.
	                    verbose = true;
	                    LogManager.resetConfiguration();
	                    rootLogger.addAppender(new ConsoleAppender(
	                            new PatternLayout("%r [%t] %p %c %x - %m%n")));
	                    rootLogger.setLevel(Level.DEBUG);
	                    if (!debugHttp) {
	                        wireLogger.setLevel(Level.WARN);
	                    }
	                }
	                if (debug || debugHttp) {
	                    // keep header output quiet; set after the reset above, which clears logger levels
	                    headerLogger.setLevel(Level.WARN);
	                }
	                if (debugHttp) {
	                    wireLogger.setLevel(Level.DEBUG);
	                }
                }
                
                String authToken = null;
                // the web URL is required; fail early if it is missing
                parsedCommandLine.getOptionValue(OPTION_WEB_URL,
                        null, ENV_WEB_URL, null, true);
                // Unlike the web URL these are looked up as optional, so their absence is not an
                // error here; missing credentials are handled by the steps below.
                String specAuthToken = parsedCommandLine.getOptionValue(OPTION_AUTH_TOKEN,
                        null, ENV_AUTH_TOKEN, null, false);
		String username = parsedCommandLine.getOptionValue(OPTION_USERNAME,
                	null, ENV_USERNAME, null, false);
		String password = parsedCommandLine.getOptionValue(OPTION_PASSWORD,
                	null, ENV_PASSWORD, null, false);
		String verifyServerIdentity = parsedCommandLine.getOptionValue(OPTION_VERIFY_IDENTITY,
	                null, ENV_VERIFY_IDENTITY, null, false);

		// if an authToken string/file is specified, use that
		// else read an ~/.ucd/authToken file if it exists
		// else prompt for username and password

		if (specAuthToken != null) {
		    File specAuthTokenFile = new File(specAuthToken);
		    // The value is used as a file path if such a file exists, otherwise as the literal
		    // token text. Trailing CR and LF are stripped from the file's text, as from ~/.ucd/authToken.
		    if (specAuthTokenFile.isFile()) {
		        authToken = StringUtils.stripEnd(IO.readTextFile(specAuthTokenFile), "\r\n");
		    } else {
		        authToken = specAuthToken;
		    }
		    // The token overrides any username and password given: the username becomes the marker
		    // name and the password a JSON object with only the token, for example {"token":"abc"}
		    // for the token text abc.
		    username = AUTH_TOKEN_USERNAME;
		    JSONObject tokenJson = new JSONObject();
		    tokenJson.put("token", authToken);
		    password = tokenJson.toString();
		} else {
		    // check for ~/.ucd/authToken
		    File userHome = new File(System.getProperty("user.home"));
		    File uDeploy = new File(userHome, ".ucd");
		    File authTokenFile = new File(uDeploy, "authToken");
		    // A directory or a missing path leaves authToken null, so any username and password
		    // from options or environment are kept as they are.
		    if (authTokenFile.isFile()) {
		        authToken = IO.readTextFile(authTokenFile);
		    }
		    if (authToken != null) {
		    	// For the saved file the JSON also carries the local user name and the primary
		    	// IPv4 address as sysUser and host.
		    	username = AUTH_TOKEN_USERNAME;
        		JSONObject tokenJson = new JSONObject();

        		// Trailing CR and LF characters are removed one at a time, so "abc\r\n" becomes
        		// "abc".
        		while (authToken.endsWith("\n") || authToken.endsWith("\r")) {
        		    authToken = authToken.substring(0, authToken.length() - 1);
        		}
        		tokenJson.put("token", authToken);
        		tokenJson.put("sysUser", System.getProperty("user.name"));
        		tokenJson.put("host", getPrimaryIPv4());
        		password = tokenJson.toString();
        	    }

		    // Console prompts happen only when a value is still missing after options, environment
		    // and token handling; they need an interactive console.
		    if (username == null) {
			System.out.println("Username not passed as command line property " + OPTION_USERNAME +
					" or set in environment, " + ENV_USERNAME);
			username = System.console().readLine("Username : ");
		    }

		    if (password == null) {
			System.out.println("Password not passed as command line property " + OPTION_PASSWORD +
					" or set in environment, " + ENV_PASSWORD);
			// readPassword does not echo the typed characters; its char array is turned into a
			// String for the option value.
			password = String.valueOf(System.console().readPassword("Password : "));
		    }
		}

		// The resolved credentials are written back so that later steps, such as doLogout, read
		// these values rather than the original options.
		parsedCommandLine.setOptionValue(OPTION_USERNAME, username);
		parsedCommandLine.setOptionValue(OPTION_PASSWORD, password);
		// now that we've sorted them out, get rid of auth token parameters.
		parsedCommandLine.setOptionValue(OPTION_AUTH_TOKEN, null);
		// The verification setting, which may have come from the environment, is stored as an
		// option value on the command line.
		parsedCommandLine.setOptionValue(OPTION_VERIFY_IDENTITY, verifyServerIdentity);
		
                DeployCLI main = new DeployCLI();
                // The process streams are passed here; execute itself works with whatever streams
                // its caller provides.
                exitCode = main.execute(parsedCommandLine, System.out, System.err, System.in);
            }
        }
        catch (MissingRequiredParameterException e) {
            // A missing required parameter prints the exception's text to standard output, with no
            // stack trace, and exits with 1.
            exitCode = 1;
            System.out.println(e.toString());
        }
        catch (Exception e) { // unexpected problem occurred
            exitCode = 1;
            if (verbose) {
                e.printStackTrace();
            }
            // Falls back to the exception's toString when it has no message; the hint to retry
            // with the verbose flag is shown only when verbose is off.
            String msg = StringUtils.defaultIfEmpty(e.getMessage(), e.toString());
            System.err.println(msg);
            if (!verbose) {
                System.out.println(" Retry with --verbose flag for more info.");
            }
        }
        // The exit code is 0 for help, the mapped result of execute, or 1 after any exception
        // caught above.
        System.exit(exitCode);
    }

    // this little function returns all IP addresses that aren't link-local.
    private static String[] getAllIPs() {
        // Collects every address of every interface; if enumeration throws a SocketException, the
        // addresses gathered so far are still filtered and returned, possibly none.
        List<String> ips = new ArrayList<String>();
        List<String> result = new ArrayList<String>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inet : Collections.list(networkInterface.getInetAddresses())) {
                        ips.add(inet.getHostAddress());
                }
            }
        } catch (SocketException e) {
        }
        for (String ip : ips) {
            // The prefix check drops IPv4 link-local 169.254.x.x and IPv6 fe80: addresses;
            // loopback addresses pass here and are dropped in getPrimaryIPv4.
            if (!ip.startsWith("169.254") && !ip.startsWith("fe80:")) {
                result.add(ip);
            }
        }

        return result.toArray(new String[0]);
    }

    // This little function removes the IPv6s from the set of IPs.
    private static String[] getAllIPv4s() {
        String[] ips = getAllIPs();
	List<String> result = new ArrayList<String>();
	for (String ip : ips) {
            if (ip.split("\\.").length == 4) {
                result.add(ip);
            }
        }
	return result.toArray(new String[0]);
    }

    // This little function removes localhost as well.
    private static String getPrimaryIPv4() {
	String result = null;
	String[] ips = getAllIPv4s();

	for (String ip : ips) {
	    if (!ip.equals("localhost") && !ip.equals("127.0.0.1")) {
		result = ip;
		break;
	    }
	}
	return result;
    }

    /**
     * Executes the command-line given in the ParsedCommandLine.
     * For the sake of log files, note: ALL user-facing output should come from the string streams!
     * @param parsedCommandLine representation of the command line
     * @param out "standard" output stream, which need not represent the operating system's output;
     * this stream will be the destination for all command output that would ordinarily be
     * displayed to "standard" output
     * @param err "standard" error stream, which need not represent the operating system's error
     * output; this stream will be the destination for all command output that would ordinarily be
     * displayed to "standard" error
     * @param in "standard" input stream, which need not represent the operating system's input;
     * this stream will be used in place of "standard" input if the command is configured to read
     * its input from "standard" input
     * @return the exit code that correct execution of this command would normally return
     * @throws Exception when an error occurs during execution that is not reflected in the output
     * streams; the message in this exception will be passed to the user
     */
    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            InputStream in) throws Exception { // generalize all Exceptions as Crashes
        
        String commandName = parsedCommandLine.getCommandName();
        int exitCode;
        
        ClientConfigurationDownloaderFactory clientConfigDownloaderFactory =
                ClientConfigurationDownloaderFactory.getInstance();
        ClientConfigurationDownloader configDownloader =
                clientConfigDownloaderFactory.createClientConfigurationDownloader();
        
        // The web URL is required here as well, so a missing value throws before any HTTP client
        // is built.
        String baseURL = parsedCommandLine.getOptionValue(OPTION_WEB_URL, null, ENV_WEB_URL, null,
                true);
        HttpClientBuilder2 builder = HttpClientBuilderFactory.newBuilder(parsedCommandLine);
        CloseableHttpClient client = builder.buildClient();
        // For logout, any exception from the download or the logout call, an unreachable server
        // included, deletes the saved token file and yields exit code 0, so the local session ends
        // even when the server cannot be reached.
        if ("logout".equals(commandName)) {
            // first fetch known client commands from the server
            try {
                ClientConfiguration config = configDownloader.download(client, baseURL);
                ClientCommand cmd = config.getCommandConfig(commandName);
                // Help is printed instead of logging out when the command line asks for it, and
                // the token file is then left in place.
                if (parsedCommandLine.isPrintHelpAndExit()) {
                    exitCode = 0;
                    config.printHelp(out, parsedCommandLine.getCommandName());
                }
                else {
                    // finally, actually execute the real command specified by user
                    int responseCode = doLogout(parsedCommandLine, out, err, cmd, client);

                    // Example: a response of 204 gives exit code 0, while 302 or 401 gives 1.
                    if ((responseCode >= HttpURLConnection.HTTP_OK) &&
                            (responseCode < HttpURLConnection.HTTP_MULT_CHOICE)) {
                        exitCode = 0;
                    }
                    else {
                        exitCode = 1;
                    }
                }
            }
            catch (Exception e) {
                deleteAuthTokenFile();
                // exit without complaining if server is unreachable
                exitCode = 0;
            }
        }
        else {
            // fetch known client commands from the server
            ClientConfiguration config;
            try {
                // A SecurityException from the download removes the saved token, tells the user
                // only when a file was actually deleted, and is rethrown so main reports it and
                // exits with 1.
                config = configDownloader.download(client, baseURL);
            } catch (SecurityException e) {
                boolean deletedAuthToken = deleteAuthTokenFile();
                if (deletedAuthToken) {
                    out.println("The existing session has been closed. Please log in again to re-establish it.");
                }
                throw e;
            }
            // Help is printed before the command is looked up, so no UnknownCommandException is
            // raised on this path.
            if (parsedCommandLine.isPrintHelpAndExit()) {
                exitCode = 0;
                config.printHelp(out, parsedCommandLine.getCommandName());
            }
            else {
                ClientCommand cmd = config.getCommandConfig(commandName);
                if (cmd == null) {
                    throw new UnknownCommandException("Unknown command: " + commandName);
                }

                // With the template flag the command's template is shown instead of running it,
                // and the exit code is 0 whether or not a template exists.
                if (parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_TEMPLATE)) {
                    if (cmd.getTemplate() != null) {
                        String templateText = cmd.getTemplate();
                        String prettyTemplate = templateText;
                        try {
                            // Templates that parse as a JSON object or array are re-indented by
                            // two spaces; other JSON values and non-JSON text are shown unchanged.
                            JSONTokener json = new JSONTokener(templateText);
                            Object jsonToken = json.nextValue();
                            if (jsonToken instanceof JSONObject) {
                                prettyTemplate = ((JSONObject)jsonToken).toString(2);
                            } else if (jsonToken instanceof JSONArray) {
                                prettyTemplate = ((JSONArray)jsonToken).toString(2);
                            }
                        } catch (JSONException e) {
                            // do nothing. If it's not JSON, just return the template as is.
                        }
                        if (parsedCommandLine.getFileName() != null) {
                            // The template replaces any existing content of the named file, and
                            // only a confirmation line goes to the output stream.
                            OutputStream output = new FileOutputStream(parsedCommandLine.getFileName());
                            PrintStream fileOut = new PrintStream(output);
                            fileOut.println(prettyTemplate);
                            out.println("Template written to file " + parsedCommandLine.getFileName());
                            fileOut.flush();
                            fileOut.close();
                        } else {
                            out.println(prettyTemplate);
                        }
                    } else {
                        out.println("No template is available for the command " + cmd.getName());
                    }
                    exitCode = 0;
                }
                else {
                    // finally, actually execute the real command specified by user
                    int responseCode = 0;
                    // login, addVersionFiles and downloadVersionArtifacts run their own logic; any
                    // other command goes through cmd.execute, with its body taken from the first
                    // source that applies: a named file, standard input, or a JSON object of
                    // options for set-property commands; otherwise it gets no body.
                    boolean standardCommand = true;
                    InputStream input = null;
                    File fileInput = null;
                    if (commandName.equals("login")) {
                        standardCommand = false;
                        responseCode = doLogin(parsedCommandLine, err, cmd, client);
                    }
                    else if (commandName.equals("addVersionFiles")) {
                        standardCommand = false;
                        responseCode = doAddVersionFiles(parsedCommandLine, out, err, cmd, client);
                    }
                    else if (commandName.equals("downloadVersionArtifacts")) {
                        standardCommand = false;
                        responseCode = doDownloadVersionFiles(parsedCommandLine, out, err, cmd, client);
                    }
                    else if (parsedCommandLine.getFileName() != null) {
                        fileInput = new File(parsedCommandLine.getFileName());
                    }
                    else if (parsedCommandLine.isReadFromInputStream()) {
                        input = in;
                    }
                    else if (isSetPropertyCommand(commandName)) {
                        Map<String, Set<String>> options = parsedCommandLine.getOptMap();
                        JSONObject json = new JSONObject();
                        // Every key in the option map becomes a JSON field, each read as a single
                        // optional value, for example {"name":"x","value":"y"}.
                        for (String option : options.keySet()) {
                            json.put(option, parsedCommandLine.getOptionValue(option, false));
                        }
                        // The JSON text is encoded as UTF-8 bytes and sent as the request body
                        // through the input stream.
                        input = new ByteArrayInputStream(json.toString().getBytes(Charset.forName("UTF-8")));
                    }
                    if (standardCommand) {
                        responseCode = cmd.execute(parsedCommandLine, out, err, input, fileInput);
                    }

                    // Only a 2xx code maps to exit code 0; any other code, including the 0 that
                    // responseCode starts with, maps to 1.
                    if ((responseCode >= HttpURLConnection.HTTP_OK) &&
                            (responseCode < HttpURLConnection.HTTP_MULT_CHOICE)) {
                        exitCode = 0;
                    }
                    else {
                        exitCode = 1;
                    }
                }
            }
        }
        return exitCode;
    }

    private int doLogin(ParsedCommandLine parsedCommandLine, PrintStream err, ClientCommand cmd, HttpClient client)
            throws Exception {
        // login command requires special handling to store the auth token in a predefined location.
        int responseCode = 0;
        // The login body holds the local user name and primary IPv4 address as sysUser and host,
        // the same fields that main later sends with the saved token.
        JSONObject tokenJson = new JSONObject();
        tokenJson.put("sysUser", System.getProperty("user.name"));
        tokenJson.put("host", getPrimaryIPv4());
        String inputString = tokenJson.toString();
        InputStream loginInput = new ByteArrayInputStream(inputString.getBytes());
        File userHome = new File(System.getProperty("user.home"));
        File uDeploy = new File(userHome, ".ucd");
        // The directory is created before the command runs, so it exists even when the login
        // fails.
        uDeploy.mkdirs();
        File authTokenFile = new File(uDeploy, "authToken");
        // Whatever the login command prints to its output stream becomes the stored token. It is
        // written to ~/.ucd/authToken only after a 2xx response, so a failed login leaves the
        // file as it was.
        ByteArrayOutputStream tokenOut = new ByteArrayOutputStream();
        PrintStream pStream = new PrintStream(tokenOut);

        responseCode = cmd.execute(parsedCommandLine, pStream, err, loginInput, null);

        pStream.close();
        if ((responseCode < HttpURLConnection.HTTP_OK) ||
                (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE)) {
            return responseCode;
        }
        // Files.write creates the file or truncates an existing one, so the new token replaces any
        // earlier one.
        Files.write(authTokenFile.toPath(), tokenOut.toByteArray());
        Unix unix = new Unix();
        if (unix.isUnix()) {
            // On Unix, read, write and execute permissions are removed for group and others,
            // leaving the token file to its owner.
            unix.chmod(authTokenFile, "go-wrx");
        }
        return responseCode;
    }

    private int doLogout(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            ClientCommand cmd, HttpClient client) throws FileNotFoundException, Exception {
        int result = 0;

        // Both values are read as required; after main they hold either the marker name with the
        // token JSON, or the given or prompted credentials.
        String username = parsedCommandLine.getOptionValue(OPTION_USERNAME, true);
        String password = parsedCommandLine.getOptionValue(OPTION_PASSWORD, true);
     // only call the server on logout if an auth token is used.
        if (username.equals(AUTH_TOKEN_USERNAME)) {
            InputStream logoutInput = new ByteArrayInputStream(password.getBytes());
            result = cmd.execute(parsedCommandLine, out, err, logoutInput, null);
        }
        deleteAuthTokenFile();

        return result;
    }

    private boolean deleteAuthTokenFile() {
        // True only when the file existed and was deleted; false when there was no file or the
        // deletion failed.
        boolean result = false;
        File userHome = new File(System.getProperty("user.home"));
        File uDeploy = new File(userHome, ".ucd");
        File authTokenFile = new File(uDeploy, "authToken");
        if (authTokenFile.exists()) {
            result = authTokenFile.delete();
        }
        return result;
    }

    private int doAddVersionFiles(ParsedCommandLine parsedCommandLine, PrintStream out,
            PrintStream err, ClientCommand cmd, HttpClient client) throws Exception {
        int result = HttpURLConnection.HTTP_OK;

        ClientConfiguration config = cmd.getConfig();
        // The web URL is read under the option name from the downloaded configuration, not under
        // OPTION_WEB_URL.
        String baseUrl = parsedCommandLine.getOptionValue(config.getWebUrlOption());
        String component = parsedCommandLine.getOptionValue("component", false);
        String version = parsedCommandLine.getOptionValue("version", true);
        String baseDir = parsedCommandLine.getOptionValue("base", true);
        String offset = parsedCommandLine.getOptionValue("offset", false);
        Set<String> includes = parsedCommandLine.getOptionValues("include", false);
        Set<String> excludes = parsedCommandLine.getOptionValues("exclude", false);
        // Boolean.valueOf yields true only for "true" in any letter case; an absent value gives
        // false.
        boolean saveExecuteBits = Boolean.valueOf(parsedCommandLine.getOptionValue(
                "saveExecuteBits", false));
        boolean verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

        File baseDirFile = new File(baseDir);
        // The base must be an existing directory; anything else stops the upload with an
        // IllegalArgumentException before any request.
        if (!baseDirFile.isDirectory()) {
            throw new IllegalArgumentException("The given base directory is not a directory.");
        }

        if (includes == null) {
            includes = Collections.singleton("**/*");
        }
        if (excludes == null) {
            excludes = Collections.emptySet();
        }

        try {
            // A version that parses as a UUID stands alone; any other text, such as "1.0", is
            // taken as a version name and then needs a component.
            UUID.fromString(version);
        } catch (IllegalArgumentException e) {
            // not a UUID means it was actually a version name
            if (StringUtil.isEmpty(component)) {
                throw new MissingRequiredParameterException(
                        "Version name was given, but no component value was provided.");
            }
        }

        // No charset and an empty extension list are passed to the upload command.
        Charset charset = null;
        String[] extensions = new String[0];

        AddVersionFilesCommand command = new AddVersionFilesCommand(baseUrl, client,
                component, version, baseDirFile, offset,
                includes.toArray(new String[includes.size()]),
                excludes.toArray(new String[excludes.size()]),
                saveExecuteBits, verbose, charset, extensions);
        command.execute();

        // Returns 200 whenever the upload command returns normally; failures reach the caller as
        // exceptions, which main turns into exit code 1.
        return result;
    }

    private int doDownloadVersionFiles(ParsedCommandLine parsedCommandLine, PrintStream out,
            PrintStream err, ClientCommand cmd, CloseableHttpClient client) throws Exception {
        int result = HttpURLConnection.HTTP_OK;

        ClientConfiguration config = cmd.getConfig();
        // As in doAddVersionFiles, the web URL comes from the configuration's option name, and the
        // UUID check below decides whether a component is needed.
        String baseUrl = parsedCommandLine.getOptionValue(config.getWebUrlOption());
        String component = parsedCommandLine.getOptionValue("component", false);
        String version = parsedCommandLine.getOptionValue("version", true);
        // location and singleFilePath are optional and are passed to the download command as
        // given, possibly null.
        String location = parsedCommandLine.getOptionValue("location", false);
        String singleFilePath = parsedCommandLine.getOptionValue("singleFilePath", false);

        try {
            UUID.fromString(version);
        }
        catch (IllegalArgumentException e) {
            // not a UUID means it was actually a version name
            if (StringUtil.isEmpty(component)) {
                throw new MissingRequiredParameterException(
                        "Version name was given, but no component value was provided.");
            }
        }

        DownloadVersionFilesCommand command = new DownloadVersionFilesCommand(baseUrl, client,
                component, version, location, singleFilePath);
        command.execute();

        // Like doAddVersionFiles, reports 200 after a normal return and leaves failures to
        // propagate as exceptions.
        return result;
    }

    private boolean isSetPropertyCommand(String commandName) {
        // Matching is exact and case-sensitive against these eight command names; only they get
        // the JSON body built from the options.
        return (commandName.equals("setAgentProperty") || commandName.equals("setApplicationProperty") ||
                commandName.equals("setComponentProperty") || commandName.equals("setComponentEnvironmentProperty") ||
                commandName.equals("setEnvironmentProperty") || commandName.equals("setResourceProperty") ||
                commandName.equals("setSystemProperty") || commandName.equals("setVersionProperty"));
    }
}
