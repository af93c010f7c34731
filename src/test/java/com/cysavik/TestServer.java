package com.cysavik;

import stubserver.StubServer;

/**
 * One server stand-in for the whole test run: ApiService reads the base URL when it builds its
 * client, so every test talks to the same server, started on first use (from a Robolectric test),
 * with the app's setting pointed at it.
 */
public final class TestServer {

    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                StubServer s = new StubServer();
                System.setProperty("cysavik.server", s.start());
                server = s;
                // an earlier test's app start may have built the REST client already: rebuild it
                com.cysavik.api.ApiService.getInstance().initApi();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}
