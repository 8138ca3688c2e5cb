/*
 * Collects settings through setters and turns them into an httpclient 4 client in buildClient,
 * which reads every field and leaves the settings in place, so one instance can build several
 * clients. Setters only store values, so they must be called before buildClient to affect the
 * result. The returned client sends Basic credentials up front, answers proxy challenges from a
 * scoped credentials provider, and can swap in a TLS setup accepting any certificate.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Collections;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Builds an httpclient 4 client that sends HTTP Basic credentials with every request, without
 * waiting for a challenge, and that can go through a proxy and trust any server certificate.
 */
public class HttpClientBuilder2 {

    private String username;
    private String password;
    private String proxyHost;
    /**
     * -1 is the default, which HttpHost takes as the scheme's default port when no port is set.
     */
    private int proxyPort = -1;
    private String proxyUsername;
    private String proxyPassword;
    private boolean trustAllCertificates;

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * @param proxyPort the proxy's port, or -1 for the scheme's default
     */
    public void setProxy(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public void setProxyCredentials(String proxyUsername, String proxyPassword) {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    /**
     * When true, any certificate and any host name are accepted.
     */
    public void setTrustAllCertificates(boolean trustAllCertificates) {
        this.trustAllCertificates = trustAllCertificates;
    }

    public CloseableHttpClient buildClient() throws GeneralSecurityException {
        HttpClientBuilder builder = HttpClientBuilder.create();
        // Only the username decides whether the header is added; a null password becomes empty, so
        // user "ann" with no password sends "ann:" encoded.
        if (username != null) {
            String credentials = username + ":" + (password == null ? "" : password);
            String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            builder.setDefaultHeaders(Collections.singletonList(
                    new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + encoded)));
        }
        if (proxyHost != null) {
            builder.setProxy(new HttpHost(proxyHost, proxyPort));
            if (proxyUsername != null) {
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                // With proxyPort left at -1 the scope matches any port on the proxy host. Proxy
                // credentials are ignored unless a proxy host is set.
                credentialsProvider.setCredentials(new AuthScope(proxyHost, proxyPort),
                        new UsernamePasswordCredentials(proxyUsername, proxyPassword));
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        }
        if (trustAllCertificates) {
            // The null keystore combined with TrustAllStrategy makes every server certificate
            // chain accepted.
            SSLContext sslContext = new SSLContextBuilder()
                    .loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext,
                    NoopHostnameVerifier.INSTANCE));
        }
        // Each call returns a new client that the caller owns and must close.
        return builder.build();
    }
}
