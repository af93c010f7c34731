/*
 * Minimal presenter contract: a single no-argument detach method.
 */
package com.cysavik.basemvp;

public interface Presenter {
    void detach();
}
