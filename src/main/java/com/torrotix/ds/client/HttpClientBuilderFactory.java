package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.StringUtil;

/**
 * Sets up the HTTP client for the command line's credentials, proxy and server identity check.
 */
public final class HttpClientBuilderFactory {

    private HttpClientBuilderFactory() {
    }

    /**
     * Uses the username and password as main left them, the proxy args, and, unless
     * verifyServerIdentity is "true", trusts any certificate and host name.
     */
    public static HttpClientBuilder2 newBuilder(ParsedCommandLine parsedCommandLine)
            throws MissingRequiredParameterException {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        // A null username leaves the client without an Authorization header.
        builder.setCredentials(parsedCommandLine.getOptionValue(ClientConfiguration.OPTION_USERNAME),
                parsedCommandLine.getOptionValue(ClientConfiguration.OPTION_PASSWORD));
        String proxyHost = parsedCommandLine.getOptionValue(ClientConfiguration.OPTION_PROXY_HOST);
        if (!StringUtil.isEmpty(proxyHost)) {
            String proxyPort = parsedCommandLine.getOptionValue(ClientConfiguration.OPTION_PROXY_PORT);
            // An empty port becomes -1, the scheme's default. A port that is not a number throws
            // NumberFormatException.
            builder.setProxy(proxyHost, StringUtil.isEmpty(proxyPort) ? -1 : Integer.parseInt(proxyPort));
            // Proxy credentials are read only when a proxy host is given.
            builder.setProxyCredentials(parsedCommandLine.getOptionValue(ClientConfiguration.OPTION_PROXY_USER),
                    parsedCommandLine.getOptionValue(ClientConfiguration.OPTION_PROXY_PASS));
        }
        // Only "true", in any case, turns the certificate and host name checks on. Any other
        // value, or none, turns them off.
        builder.setTrustAllCertificates(!Boolean.valueOf(
                parsedCommandLine.getOptionValue(ClientConfiguration.OPTION_VERIFY_IDENTITY)));
        return builder;
    }
}
