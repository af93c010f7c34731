// Stand-in for Play services base (com.google.android.gms.common.api): names an API a client connects to.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
