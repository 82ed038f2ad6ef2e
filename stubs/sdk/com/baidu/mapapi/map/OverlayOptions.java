// Stand-in for the Baidu map SDK's OverlayOptions: what a new overlay looks like.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay build();
}
