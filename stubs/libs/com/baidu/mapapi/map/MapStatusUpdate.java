// Stand-in for the Baidu Map SDK (com.baidu.mapapi): a map renderer; a camera move.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    interface Move {
        MapStatus apply(BaiduMap map, MapStatus from);
    }

    final Move move;

    MapStatusUpdate(Move move) {
        this.move = move;
    }
}
