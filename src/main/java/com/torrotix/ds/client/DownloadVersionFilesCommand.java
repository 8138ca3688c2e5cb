/*
 * Sends one GET for a version's files, built from the base URL, component, version and optional
 * single path, and on a 2xx answer unpacks the zip body entry by entry below a target directory.
 * The constructor only stores values; execute does all the work, and each call issues a fresh
 * request. The response entity is consumed in the finally block whether unpacking succeeds or
 * throws.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Fetches a version's files as a zip and unpacks them.
 */
public class DownloadVersionFilesCommand {

    private final String baseUrl;
    private final HttpClient client;
    private final String component;
    private final String version;
    private final String location;
    private final String singleFilePath;

    /**
     * @param component the component, needed when version is a name rather than an id
     * @param location the directory to unpack into; the current directory when null
     * @param singleFilePath the one file to fetch, or null for all of them
     */
    public DownloadVersionFilesCommand(String baseUrl, HttpClient client, String component,
            String version, String location, String singleFilePath) {
        this.baseUrl = baseUrl;
        this.client = client;
        this.component = component;
        this.version = version;
        this.location = location;
        this.singleFilePath = singleFilePath;
    }

    /**
     * @throws IOException when the server refuses the download
     */
    public void execute() throws Exception {
        // Stripping one trailing slash makes a base URL with or without it give the same request
        // path.
        URIBuilder uri = new URIBuilder(StringUtils.removeEnd(baseUrl, "/") + "/cli/version/downloadVersionArtifacts");
        // A null or empty component leaves the parameter out entirely.
        if (!StringUtil.isEmpty(component)) {
            uri.addParameter("component", component);
        }
        uri.addParameter("version", version);
        if (!StringUtil.isEmpty(singleFilePath)) {
            uri.addParameter("singleFilePath", singleFilePath);
        }
        HttpResponse response = client.execute(new HttpGet(uri.build()));
        try {
            int status = response.getStatusLine().getStatusCode();
            if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IOException("Downloading the version's files failed: " + response.getStatusLine());
            }
            // "." resolves against the process's working directory.
            File target = new File(StringUtil.isEmpty(location) ? "." : location);
            try (ZipInputStream zip = new ZipInputStream(response.getEntity().getContent())) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    File file = new File(target, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    }
                    else {
                        // Parent folders are created here as well, since a file entry can come
                        // without a directory entry for its folder.
                        file.getParentFile().mkdirs();
                        // Files.copy reads the zip stream only to the end of the current entry;
                        // existing files are overwritten.
                        Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }
}
