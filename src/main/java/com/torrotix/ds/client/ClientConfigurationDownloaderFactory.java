/*
 * Hands out one shared factory through getInstance; the factory keeps no state.
 */
package com.torrotix.ds.client;

/**
 * Hands out the downloader of the server's client configuration.
 */
public final class ClientConfigurationDownloaderFactory {

    private static final ClientConfigurationDownloaderFactory INSTANCE =
            new ClientConfigurationDownloaderFactory();

    private ClientConfigurationDownloaderFactory() {
    }

    public static ClientConfigurationDownloaderFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new downloader on every call.
     */
    public ClientConfigurationDownloader createClientConfigurationDownloader() {
        return new ClientConfigurationDownloader();
    }
}
