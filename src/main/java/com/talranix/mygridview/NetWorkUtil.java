/*
 * Answers two connectivity questions from the platform's ConnectivityManager: whether an active
 * network is available, and whether it is Wi-Fi.
 */
package com.talranix.mygridview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {
	
	/**
	 * 网络状态
	 */
	public static boolean netWorkConnection(Context context) {
		boolean result = false;
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = conn.getActiveNetworkInfo();
		// With no active network the result is null, so this check fails and false is returned.
		if (networkinfo != null && networkinfo.isAvailable()) {
			result = true;
		}
		return result;
	}
	
	/**
	 * 判断是否在wifi环境
	 */
	public static boolean isWifi(Context context) {
		boolean result = false;
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = conn.getActiveNetworkInfo();
		// All three tests must pass, so an available mobile-data network still yields false.
		if (networkinfo != null && networkinfo.isAvailable() && networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
			result = true;
		}
		return result;
	}
}
