package com.torrotix.ds.client;

import com.torrotix.commons.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;

/**
 * Uploads the files under a base directory to a version, one PUT per file.
 */
public class AddVersionFilesCommand {

    private final String baseUrl;
    private final HttpClient client;
    private final String component;
    private final String version;
    private final File base;
    private final String offset;
    private final Pattern[] includes;
    private final Pattern[] excludes;
    private final boolean saveExecuteBits;
    private final boolean verbose;

    /**
     * @param component the component, needed when version is a name rather than an id
     * @param offset the folder in the version that the files go under, or null
     * @param includes Ant-style patterns of the paths below base to upload
     * @param excludes Ant-style patterns of the paths to leave out
     * @param saveExecuteBits mark executable files as executable in the version
     * @param verbose print each path as it is uploaded
     * @param charset unused; the files are sent as they are
     * @param extensions unused
     */
    public AddVersionFilesCommand(String baseUrl, HttpClient client, String component, String version,
            File base, String offset, String[] includes, String[] excludes, boolean saveExecuteBits,
            boolean verbose, Charset charset, String[] extensions) {
        this.baseUrl = baseUrl;
        this.client = client;
        this.component = component;
        this.version = version;
        this.base = base;
        this.offset = offset;
        // includes and excludes must not be null. An empty includes array uploads nothing, because
        // a file must match at least one include.
        this.includes = toRegex(includes);
        this.excludes = toRegex(excludes);
        this.saveExecuteBits = saveExecuteBits;
        this.verbose = verbose;
    }

    /**
     * @throws IOException when the server refuses a file
     */
    public void execute() throws IOException, URISyntaxException {
        // The empty prefix makes the patterns see paths relative to base, such as "lib/a.jar".
        upload(base, "");
    }

    private void upload(File directory, String prefix) throws IOException, URISyntaxException {
        File[] children = directory.listFiles();
        // Sorting makes the files go up in a fixed order, by path name.
        Arrays.sort(children);
        for (File child : children) {
            String relativePath = prefix + child.getName();
            // Directories are always entered, even one an exclude would match. Patterns are tested
            // only against file paths.
            if (child.isDirectory()) {
                upload(child, relativePath + "/");
            }
            else if (matchesAny(includes, relativePath) && !matchesAny(excludes, relativePath)) {
                // With offset "conf", the file "a/b.txt" is sent as "conf/a/b.txt".
                uploadFile(child, StringUtil.isEmpty(offset) ? relativePath : offset + "/" + relativePath);
            }
        }
    }

    private void uploadFile(File file, String path) throws IOException, URISyntaxException {
        // A trailing slash on baseUrl is removed so the URL does not get "//".
        URIBuilder uri = new URIBuilder(StringUtils.removeEnd(baseUrl, "/") + "/cli/version/addVersionFiles");
        if (!StringUtil.isEmpty(component)) {
            uri.addParameter("component", component);
        }
        uri.addParameter("version", version).addParameter("path", path);
        // The flag is sent only when saving execute bits was asked for and this process can
        // execute the file.
        if (saveExecuteBits && file.canExecute()) {
            uri.addParameter("executable", "true");
        }
        if (verbose) {
            System.out.println(path);
        }
        HttpPut put = new HttpPut(uri.build());
        put.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
        HttpResponse response = client.execute(put);
        // The body is drained before the status check, so the connection is released even when the
        // upload fails.
        EntityUtils.consumeQuietly(response.getEntity());
        int status = response.getStatusLine().getStatusCode();
        // Any status outside 200-299 stops the whole run. Files sent before it stay on the server.
        if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
            throw new IOException("Uploading " + path + " failed: " + response.getStatusLine());
        }
    }

    private static boolean matchesAny(Pattern[] patterns, String path) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ant-style patterns as regular expressions: "**" stands for any number of folders, "*" for
     * any characters within a name and "?" for one.
     */
    private static Pattern[] toRegex(String[] patterns) {
        Pattern[] result = new Pattern[patterns.length];
        for (int p = 0; p < patterns.length; p++) {
            String pattern = patterns[p];
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < pattern.length(); i++) {
                if (pattern.startsWith("**/", i)) {
                    regex.append("(.*/)?");
                    i += 2;
                }
                else if (pattern.startsWith("**", i)) {
                    regex.append(".*");
                    // This skips the second '*'. A bare "**" also matches across '/'.
                    i++;
                }
                else if (pattern.charAt(i) == '*') {
                    regex.append("[^/]*");
                }
                else if (pattern.charAt(i) == '?') {
                    regex.append("[^/]");
                }
                else {
                    // Every other character is quoted, so '.', '+' and the like match only
                    // themselves.
                    regex.append(Pattern.quote(pattern.substring(i, i + 1)));
                }
            }
            // The pattern is used with matches(), so it must cover the whole relative path.
            result[p] = Pattern.compile(regex.toString());
        }
        return result;
    }
}
