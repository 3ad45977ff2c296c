// Stand-in for Baidu's map SDK class OverlayOptions, for this project: a description of an overlay that BaiduMap builds.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay build();
}
