/*
 * Downloads a user's address list over HTTP and parses the XML reply into UserAddressInfo objects.
 * getData appends the given path to the base in URLS, makes a GET request with a 10 second connect
 * timeout, and passes the body of a 200 response to parseAddressXML. Any other status returns
 * null. A malformed URL or an I/O failure is caught and also gives null, because list is still
 * unset; parse errors propagate as XmlPullParserException.
 */
package com.talranix.entity;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetAddress {
	public static String URLS = "http://app.shop-server.example";
	
	/**
	 * Makes a blocking network call, which Android rejects on the main thread, so run it from a
	 * background thread.
	 */
	public static ArrayList<UserAddressInfo> getData(String apiPath) throws XmlPullParserException {
		
		ArrayList<UserAddressInfo>  list = null;
		String path = URLS+apiPath;
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code == 200) {
				InputStream is = conn.getInputStream();
				// The finally block closes the stream and disconnects whether parsing succeeds or
				// throws.
				try {
					list = parseAddressXML(is);
				} finally {
					is.close();
					conn.disconnect();
				}
			} else {
				conn.disconnect();
				return null;
			}

		} catch (MalformedURLException e1) {
		} catch (IOException e) {
		}

		return list;
	}
	//解析XML
	public static ArrayList<UserAddressInfo> parseAddressXML(InputStream is)
			throws XmlPullParserException, IOException {
		// The list is created at START_DOCUMENT, the first event of a new parser, so it exists
		// before any item is added; a reply with no item elements gives an empty list.
		ArrayList<UserAddressInfo> list = null;
		UserAddressInfo data = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(is, "UTF-8");// 为Pull解析器设置要解析的XML数据// 开始解析
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:// 判断当前事件是否是文档开始事件
				list = new ArrayList<UserAddressInfo>();// 初始化ArrayList集合
				break;
			case XmlPullParser.START_TAG:
				// An attribute missing from an item comes back null from getAttributeValue and is
				// stored as null.
				if ("item".equals(pullParser.getName())) {// 判断解析的元素节点是否是item
					data = new UserAddressInfo(); 
					String id = pullParser.getAttributeValue(null, "id");
					data.setId(id);
					String sid = pullParser.getAttributeValue(null, "sid");
					data.setSid(sid);
					String xml = pullParser.getAttributeValue(null, "xml");
					data.setXml(xml);
					String url = pullParser.getAttributeValue(null, "url");
					data.setUrl(url);
					String ApType = pullParser.getAttributeValue(null, "ApType");
					data.setApType(ApType);
					String Address = pullParser.getAttributeValue(null, "Address");
					data.setAddress(Address);
					String Ifvalid = pullParser.getAttributeValue(null, "Ifvalid");
					data.setIfvalid(Ifvalid);
					String Area = pullParser.getAttributeValue(null, "Area");
					data.setArea(Area);
					String jwd = pullParser.getAttributeValue(null, "jwd");
					data.setJwd(jwd);
					String psyid = pullParser.getAttributeValue(null, "psyid");
					data.setPsyid(psyid);
					String psynm = pullParser.getAttributeValue(null, "psynm");
					data.setPsynm(psynm);
					String contact = pullParser.getAttributeValue(null,"contact");
					data.setContact(contact);
					String cphone = pullParser.getAttributeValue(null,"cphone");
					data.setCphone(cphone);
					// nextText returns the item's text and leaves the parser on its end tag, so
					// next() continues after the item; an item with child elements makes nextText
					// throw.
					String text = pullParser.nextText().toString();
					data.setText(text);

					list.add(data);
				}
				if ("userinf".equals(pullParser.getName())) {
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}
			// 进入下一个元素，触发相应事件
			eventType = pullParser.next();
		}
		return list;
	}
}
