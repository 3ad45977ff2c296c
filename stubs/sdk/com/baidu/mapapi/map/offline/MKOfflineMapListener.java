// Stand-in for Baidu's map SDK interface MKOfflineMapListener, for this project: told of offline map package events.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {

	void onGetOfflineMapState(int type, int state);
}
