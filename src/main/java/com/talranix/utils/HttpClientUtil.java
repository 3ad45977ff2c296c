/*
 * Posts UTF-8 form data to the back end with Apache HttpClient and reads its XML replies.
 * postRequest builds a one-use client that only speaks plain http. It buffers the whole reply and
 * closes the client, so callers read the returned entity afterwards. parseResult then pulls the
 * code attribute from the first result tag, and getContent cuts text between two markers.
 */
package com.talranix.utils;

import android.util.Xml;

import com.talranix.entity.GetAddress;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * POST 表单到后台
 */
public class HttpClientUtil {

	/**
	 * 以 UTF-8 表单 POST 到后台接口（相对路径），返回响应实体
	 */
	public static HttpEntity postRequest(String path, Map<String, String> form) throws IOException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : form.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		HttpPost post = new HttpPost(GetAddress.URLS + path);
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		// Ten-second limits for connecting and for waiting on data, so a stalled server makes the
		// call throw instead of hanging.
		post.setConfig(RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(10000).build());
		// 系统自带的旧版 org.apache.http.conn.ssl 类与 HttpClient 4.5 不兼容，这里只注册 http
		CloseableHttpClient client = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
		try {
			// 先读完响应，关闭连接后调用者仍可 getContent()
			return new BufferedHttpEntity(client.execute(post).getEntity());
		} finally {
			client.close();
		}
	}

	/**
	 * 截取 start 与 end 之间的内容
	 */
	public static String getContent(String src, String start, String end) {
		int i = src.indexOf(start);
		if (i < 0) {
			return null;
		}
		// The search for end starts after start. For src "a[b]c" with start "[" and end "]" this
		// yields "b"; a missing end yields the rest of src.
		i += start.length();
		int j = src.indexOf(end, i);
		return j < 0 ? src.substring(i) : src.substring(i, j);
	}

	/**
	 * 读取 &lt;result code="..."&gt; 的 code，没有或解析失败返回 null
	 */
	public static String parseResult(InputStream is) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && "result".equals(parser.getName())) {
					// Returns on the first result element only. A result element without a code
					// attribute gives null.
					return parser.getAttributeValue(null, "code");
				}
				type = parser.next();
			}
		} catch (Exception e) {
			System.out.println("解析结果异常：" + e.getMessage());
		}
		return null;
	}
}
