// Stand-in for the Baidu Map SDK (com.baidu.mapapi): a map renderer; how an overlay is made.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create();
}
