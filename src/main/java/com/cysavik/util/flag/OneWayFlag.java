/*
 * Holds a flag that setDone only turns on; no method here clears it.
 */
package com.cysavik.util.flag;

public final class OneWayFlag {

    public boolean done;

    public final boolean isDone() {
        return done;
    }

    public final void setDone() {
        done = true;
    }

}
