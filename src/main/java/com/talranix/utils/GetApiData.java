/*
 * Fetches back-end and geocoder data over HTTP GET. Both public fetchers go through get, which
 * returns the open response stream on status 200 and null on any other status or on any exception.
 */
package com.talranix.utils;

import android.content.Context;

import com.talranix.entity.GetAddress;
import com.talranix.mygridview.NetWorkUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET 请求后台数据
 */
public class GetApiData {

	/**
	 * GET 后台接口（相对路径），成功返回数据流，失败返回 null
	 */
	public static InputStream getData(String path) {
		return get(GetAddress.URLS + path);
	}

	/**
	 * GET 地理编码接口（完整地址），成功返回数据流，失败返回 null
	 */
	public static InputStream getLngLat(String url) {
		return get(url);
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkConnected(Context context) {
		return NetWorkUtil.netWorkConnection(context);
	}

	private static InputStream get(String path) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			// Only a 200 counts as success. On 200 the connection stays open because the caller
			// reads the returned stream and must close it.
			if (conn.getResponseCode() == 200) {
				return conn.getInputStream();
			}
			conn.disconnect();
		} catch (Exception e) {
			System.out.println("GET 请求异常：" + e.getMessage());
		}
		return null;
	}
}
