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
        // Each Robolectric sandbox (a class loader: GraphicsMode NATIVE tests get their own) has its
        // own copy of this class, so its own server, while the setting is one for the JVM: point it
        // back at this sandbox's server, whose tokens the sockets and the wall client then carry.
        System.setProperty("cysavik.server", "http://127.0.0.1:" + server.port());
        // the app's start opens this test's databases: data a test stores before that lands in the
        // previous test's store
        com.cysavik.app.DelayedStartup.await();
        return server;
    }

    /** Signs a new user in on the server and stores his token and id as the app's own session. */
    public static String signIn(String phone) {
        StubServer server = get();
        String token = server.signInByPhone(phone);
        com.cysavik.pref.TinyDbWrap.getInstance().setAuthToken(token);
        com.cysavik.pref.TinyDbWrap.getInstance().setUserId(server.userIdOf(token));
        return token;
    }
}
