/*
 * Four web socket states: OK, CONNECTION, DISCONNECT and BLACKLIST.
 */
package com.cysavik.enums;

public enum WebSocketState {
    OK,
    CONNECTION,
    DISCONNECT,
    BLACKLIST
}
