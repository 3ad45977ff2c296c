// Stand-in for Baidu's location SDK class LocationClient, for this project: there is no location device, so it never reports a fix.
package com.baidu.location;

import android.content.Context;

public class LocationClient {

	final Context context;
	LocationClientOption option;
	boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}
}
