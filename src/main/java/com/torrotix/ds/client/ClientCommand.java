package com.torrotix.ds.client;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * One command of the server's resource description: a method on a resource path.
 */
public class ClientCommand {

    private final ClientConfiguration config;
    private final String name;
    private final String[] aliases;
    private final String summary;
    private final String description;
    private final String method;
    private final String mediaType;
    private final String path;
    private final String template;
    /**
     * Options are kept in the order they were added, which is the order of the query parameters.
     */
    private final List<ClientCommandOption> options = new ArrayList<>();

    /**
     * @param path the resource path below the web URL, with {name} parts for template params
     * @param template the JSON body template, or null when the command takes no body
     */
    public ClientCommand(ClientConfiguration config, String name, String[] aliases, String summary,
            String description, String method, String mediaType, String path, String template) {
        this.config = config;
        this.name = name;
        this.aliases = aliases;
        this.summary = summary;
        this.description = description;
        this.method = method;
        this.mediaType = mediaType;
        this.path = path;
        this.template = template;
    }

    public ClientConfiguration getConfig() {
        return config;
    }

    public String getName() {
        return name;
    }

    public String[] getAliases() {
        return aliases;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getTemplate() {
        return template;
    }

    public ClientCommandOption[] getOptions() {
        // This returns a copy, so callers cannot change the command's options through it.
        return options.toArray(new ClientCommandOption[0]);
    }

    public void addOption(ClientCommandOption option) {
        options.add(option);
    }

    /**
     * Sends the request. A POST or PUT carries the file, else the input stream, as its body. A
     * 2xx response body is printed to out, anything else to err with the status.
     * @return the HTTP status
     */
    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            InputStream input, File fileInput) throws Exception {
        // buildUrl reads every option, so a missing required one fails before any connection is
        // made.
        RequestBuilder request = RequestBuilder.create(method).setUri(buildUrl(parsedCommandLine));
        // Only POST and PUT get a body. When both a file and an input stream are given, the file
        // wins.
        if (method.equals("POST") || method.equals("PUT")) {
            AbstractHttpEntity entity = null;
            if (fileInput != null) {
                entity = new FileEntity(fileInput);
            }
            else if (input != null) {
                // The length is left unknown (-1), since the stream's size is not known in
                // advance.
                entity = new InputStreamEntity(input);
            }
            if (entity != null) {
                entity.setContentType(mediaType);
                request.setEntity(entity);
            }
        }
        // Each call uses a new client. The response is closed before the client, which releases
        // the connection.
        try (CloseableHttpClient client = HttpClientBuilderFactory.newBuilder(parsedCommandLine).buildClient();
                CloseableHttpResponse response = client.execute(request.build())) {
            int status = response.getStatusLine().getStatusCode();
            // UTF-8 is used only when the response names no charset of its own.
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE) {
                // An empty 2xx body prints nothing, not even a blank line.
                if (!body.isEmpty()) {
                    out.println(body);
                }
            }
            else {
                err.println(response.getStatusLine());
                err.println(body);
            }
            // A status outside 2xx is returned, not thrown, and the caller decides what it means.
            return status;
        }
    }

    /**
     * The web URL and the path, with {name} filled from template-style options and the
     * query-style options that have a value in the query string. Every option is read, so a
     * required one that is missing fails here.
     */
    String buildUrl(ParsedCommandLine parsedCommandLine) throws MissingRequiredParameterException {
        String url = StringUtils.removeEnd(parsedCommandLine.getOptionValue(config.getWebUrlOption()), "/")
                + "/" + path;
        StringBuilder query = new StringBuilder();
        for (ClientCommandOption option : options) {
            // This is read for every option, whatever its style, so a missing required one throws
            // here.
            String value = parsedCommandLine.getOptionValue(option);
            if ("template".equals(option.getStyle())) {
                // URLEncoder writes a space as '+', which in a path must be %20. For example, "a
                // b/c" becomes "a%20b%2Fc". Every {name} in the path is replaced.
                url = url.replace("{" + option.getName() + "}",
                        URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            else if ("query".equals(option.getStyle()) && value != null) {
                // The first query option starts with '?' and later ones with '&'. Options without
                // a value are left out, and here a space stays '+'.
                query.append(query.length() == 0 ? "?" : "&")
                        .append(URLEncoder.encode(option.getName(), StandardCharsets.UTF_8)).append("=")
                        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        return url + query;
    }
}
