// Stand-in for the Facebook Android SDK (com.facebook): the access token a Facebook login returns.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
