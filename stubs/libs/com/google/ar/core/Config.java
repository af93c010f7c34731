// Stand-in for ARCore (com.google.ar.core): a device; session configuration.
package com.google.ar.core;

public class Config {
    public Config(Session session) {
    }
}
