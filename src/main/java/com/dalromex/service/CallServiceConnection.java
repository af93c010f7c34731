/*
 * Marker interface returned by CallBinder.getService; it declares no methods.
 */
package com.dalromex.service;

public interface CallServiceConnection {
}
