/*
 * Turns saved-favourites XML from a stream into a list of CollectGoodsInfo or CollectStoreInfo.
 * Both methods pull-parse the stream as UTF-8 and create the list at START_DOCUMENT. Each item
 * element becomes one object built from its attributes plus its text, and the list is returned,
 * empty when no item appears. A result element's code attribute is read, but the list is returned
 * whatever the code says.
 */
package com.talranix.entity;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParseCollectXML {
	public static ArrayList<CollectGoodsInfo> parseGoodsXML(InputStream is)
			throws XmlPullParserException, IOException {
		ArrayList<CollectGoodsInfo> list = null;
		CollectGoodsInfo data = null;

		XmlPullParser pullParser = Xml.newPullParser();

		pullParser.setInput(is, "UTF-8");
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<CollectGoodsInfo>();
				break;
			case XmlPullParser.START_TAG:
				// A result element without a code attribute makes code null, and code.equals then
				// throws NullPointerException.
				if ("result".equals(pullParser.getName())) {
					String code = pullParser.getAttributeValue(null, "code");
					if(code.equals("200")){
					}
				}
				if ("item".equals(pullParser.getName())) {
					data = new CollectGoodsInfo();
					String id = pullParser.getAttributeValue(null, "id");
					data.setId(id);
					String sid = pullParser.getAttributeValue(null, "sid");
					data.setSid(sid);
					String xml = pullParser.getAttributeValue(null, "xml");
					data.setXml(xml);
					String url = pullParser.getAttributeValue(null, "url");
					data.setUrl(url);
					String ApType = pullParser.getAttributeValue(null,
							"ApType");
					data.setApType(ApType);
					String title = pullParser.getAttributeValue(null, "title");
					data.setTitle(title);
					String img = pullParser.getAttributeValue(null, "img");
					data.setImg(img);
					String Mertid = pullParser.getAttributeValue(null,
							"Mertid");
					data.setMertid(Mertid);

					
					//设计的时候设置小数点后的位数
					DecimalFormat df=new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
					String s=pullParser.getAttributeValue(null,"SPrice");
					// A missing SPrice makes parseDouble throw NullPointerException, and
					// non-numeric text throws NumberFormatException; neither is caught here, so
					// the whole parse fails.
					Double f=Double.parseDouble(s);
					data.setSPrice(Double.parseDouble(df.format(f)));
					
					
					String XPrice = pullParser.getAttributeValue(null,"XPrice");
					Double x=Double.parseDouble(XPrice);
					data.setXPrice(Double.parseDouble(df.format(x)));
					
					
					String Status = pullParser.getAttributeValue(null,"Status");
					data.setStatus(Status);
					String bdid = pullParser.getAttributeValue(null, "bdid");
					data.setBdid(bdid);
					String bdsid = pullParser.getAttributeValue(null, "bdsid");
					data.setBdsid(bdsid);
					String bdtp = pullParser.getAttributeValue(null, "bdtp");
					data.setBdtp(bdtp);
					// Reads the item's text and moves the parser to its end tag before the loop
					// calls next().
					String text = pullParser.nextText();
					data.setText(text);

					list.add(data);
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}

			eventType = pullParser.next();
		}

		return list;
	}
	
	/**
	 * Same flow as parseGoodsXML, except that every store field is kept as a string, so nothing
	 * here is rounded or can fail number parsing.
	 */
	public static ArrayList<CollectStoreInfo> parseStoreXML(InputStream is)
			throws XmlPullParserException, IOException {
		ArrayList<CollectStoreInfo> list = null;
		CollectStoreInfo data = null;

		XmlPullParser pullParser = Xml.newPullParser();

		pullParser.setInput(is, "UTF-8");
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<CollectStoreInfo>();
				break;
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {
					String code = pullParser.getAttributeValue(null, "code");
					if(code.equals("200")){
					}
				}
				if ("item".equals(pullParser.getName())) {
					data = new CollectStoreInfo();
					String id = pullParser.getAttributeValue(null, "id");
					data.setId(id);
					String sid = pullParser.getAttributeValue(null, "sid");
					data.setSid(sid);
					String xml = pullParser.getAttributeValue(null, "xml");
					data.setXml(xml);
					String url = pullParser.getAttributeValue(null, "url");
					data.setUrl(url);
					String ApType = pullParser.getAttributeValue(null,
							"ApType");
					data.setApType(ApType);
					String title = pullParser.getAttributeValue(null, "title");
					data.setTitle(title);
					
					// SendMoney is stored as raw text, unlike the goods prices, which are rounded
					// doubles.
					String SendMoney = pullParser.getAttributeValue(null,"SendMoney");
					data.setSendMoney(SendMoney);
					
					String statuDate = pullParser.getAttributeValue(null,"statuDate");
					data.setStatuDate(statuDate);

					String img = pullParser.getAttributeValue(null, "img");
					data.setImg(img);
					String Bstatus = pullParser.getAttributeValue(null,
							"Bstatus");
					data.setBstatus(Bstatus);
					String type = pullParser.getAttributeValue(null, "type");
					data.setType(type);
					
					String Address = pullParser.getAttributeValue(null,
							"Address");
					data.setAddress(Address);
					
					String bdid = pullParser.getAttributeValue(null, "bdid");
					data.setBdid(bdid);
					String bdsid = pullParser.getAttributeValue(null, "bdsid");
					data.setBdsid(bdsid);
					String bdtp = pullParser.getAttributeValue(null, "bdtp");
					data.setBdtp(bdtp);
					String text = pullParser.nextText();
					data.setText(text);

					list.add(data);
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			default:
				break;
			}

			eventType = pullParser.next();
		}

		return list;
	}

}
