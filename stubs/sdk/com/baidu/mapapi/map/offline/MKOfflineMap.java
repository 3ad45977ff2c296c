// Stand-in for Baidu's map SDK class MKOfflineMap, for this project: imports offline map packages from the BaiduMapSDK folder of external storage.
package com.baidu.mapapi.map.offline;

import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MKOfflineMap {

	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	public static final int TYPE_NEW_OFFLINE = 1;
	public static final int TYPE_VER_UPDATE = 2;

	// Package files already imported on this device, by name.
	private static final Set<String> imported = new HashSet<String>();

	private MKOfflineMapListener listener;

	public void init(MKOfflineMapListener listener) {
		this.listener = listener;
	}

	// Returns how many packages were new; 0 when there are none or all were imported before.
	public int importOfflineData() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "BaiduMapSDK").listFiles();
		int num = 0;
		if (files != null) {
			synchronized (imported) {
				for (File f : files) {
					if (f.isFile() && imported.add(f.getName())) {
						num++;
					}
				}
			}
		}
		if (num > 0 && listener != null) {
			listener.onGetOfflineMapState(TYPE_NEW_OFFLINE, num);
		}
		return num;
	}

	// No packages are downloaded here, so there is never update information to fetch.
	public void getUpdateInfo(int cityId) {
	}

	public void destroy() {
		listener = null;
	}
}
