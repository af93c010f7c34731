package com.cysavik.model;

import java.util.HashMap;

public final class Attributes {

    public HashMap<String, Object> extras = new HashMap<>();
    public String key;
    public long timestamp;
    /** The signed-in user's id for this process; 0 until it is known. */
    public long userId;

    private Attributes() {
    }

    /**
     * One shared instance, created when Holder is first loaded. Its public fields can be changed
     * by any caller.
     */
    public static final class Holder {
        private static final Attributes instance = new Attributes();

        private Holder() {
        }

        public static Attributes getInstance() {
            return instance;
        }
    }

}
