package com.torrotix.ds.client;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the resource description that lists the server's commands.
 */
public class ClientConfigurationDownloader {

    /**
     * GET {baseURL}/cli/clientConfig.
     * @throws SecurityException when the server refuses the credentials (401 or 403)
     * @throws IOException when the server answers with any other status outside 2xx
     */
    public ClientConfiguration download(HttpClient client, String baseURL) throws Exception {
        HttpResponse response = client.execute(new HttpGet(StringUtils.removeEnd(baseURL, "/") + "/cli/clientConfig"));
        try {
            int status = response.getStatusLine().getStatusCode();
            // This is checked before the general range, so credential problems come out as
            // SecurityException, not IOException.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new SecurityException("The server refused the credentials: " + response.getStatusLine());
            }
            if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IOException("Could not get the client configuration from the server: "
                        + response.getStatusLine());
            }
            // The finally block runs once the constructor returns, so the constructor must be done
            // with the stream by then.
            return new ClientConfiguration(response.getEntity().getContent());
        }
        finally {
            // This runs on every path, the throws included, so the connection is always released.
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }
}
