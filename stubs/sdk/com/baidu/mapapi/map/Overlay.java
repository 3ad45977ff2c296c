// Stand-in for Baidu's map SDK class Overlay, for this project: the common type of what BaiduMap.addOverlay returns.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
