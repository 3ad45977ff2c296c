/*
 * Reads login-style XML replies and writes what it finds into static fields of UserInfo,
 * PeiSongInfo or StoreInfo instead of returning objects. Each method pull-parses the stream as
 * UTF-8 and sets its boolean from the code attribute of result elements: true only for "200", and
 * the last result element wins. parseXML fills UserInfo from a userinf element, parsePeiSongXML
 * fills PeiSongInfo from a Deviinf element, and parseShangHuXML fills StoreInfo from the result
 * element's own attributes. Because the fields are static, each call overwrites the values for the
 * whole process.
 */
package com.talranix.entity;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParseKSPXML {

	public static boolean parseXML(InputStream is) throws XmlPullParserException, IOException{
		boolean isLogin = false;
		XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(is, "UTF-8");//为Pull解析器设置要解析的XML数据   
        int eventType = pullParser.getEventType();   
        while(eventType != XmlPullParser.END_DOCUMENT){   
            switch (eventType) {   
            // Only start tags do any work; every other event goes straight to next().
            case XmlPullParser.START_TAG:   
            	if("result".equals(pullParser.getName())) {
            		String code = pullParser.getAttributeValue(null, "code");
            		// A result tag without a code attribute throws NullPointerException here.
            		if(code.equals("200")) isLogin = true;
            		else isLogin = false;
            	}
                // The userinf fields are written whether or not the result code was 200; the
                // returned boolean and these fields are set independently.
                if("userinf".equals(pullParser.getName())){//判断解析的元素节点是否是userinf
                	
                	// rid, sexid and integral go through Integer.parseInt, so a missing or
                	// non-integer value throws NumberFormatException and leaves UserInfo partly
                	// updated.
                	UserInfo.rid = Integer.parseInt(pullParser.getAttributeValue(null, "rid"));
                	UserInfo.userid = pullParser.getAttributeValue(null, "userid");
                	UserInfo.headimg = pullParser.getAttributeValue(null, "headimg");
                	UserInfo.sexid = Integer.parseInt(pullParser.getAttributeValue(null, "sexid"));
                	UserInfo.integral = Integer.parseInt(pullParser.getAttributeValue(null, "integral"));
                	UserInfo.birthday = pullParser.getAttributeValue(null, "birthday");
                	UserInfo.nickname = pullParser.getAttributeValue(null, "nickname");
                	UserInfo.mobile = pullParser.getAttributeValue(null, "mobile");
                	UserInfo.email = pullParser.getAttributeValue(null, "email");
                	UserInfo.tjh = pullParser.getAttributeValue(null, "tjh");
                	UserInfo.token = pullParser.getAttributeValue(null, "token");
            		UserInfo.addrsid = pullParser.getAttributeValue(null, "addrsid");
            		//设计的时候设置小数点后的位数
            		DecimalFormat df=new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
            		String a = pullParser.getAttributeValue(null, "balance");
            		Double x = Double.parseDouble(a);
            		// Rounds to at most two decimals with dot separators, for example a balance of
            		// "100.006" becomes 100.01.
            		UserInfo.balance = Double.parseDouble(df.format(x));
            		UserInfo.sid = pullParser.getAttributeValue(null, "sid");
                	// nextText consumes the element's text, and that same text is stored in both
                	// text and psPrice.
                	String text = pullParser.nextText().toString();
                	UserInfo.text = text;
                	UserInfo.psPrice = text;//配送费

                }
                break;   
            }   

            eventType = pullParser.next();   
        }
		return isLogin;
	}
	public static boolean parsePeiSongXML(InputStream is) throws XmlPullParserException, IOException{
		boolean isLogin = false;
		XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(is, "UTF-8");//为Pull解析器设置要解析的XML数据   
        int eventType = pullParser.getEventType();   
        while(eventType != XmlPullParser.END_DOCUMENT){   
            switch (eventType) {   
            case XmlPullParser.START_TAG:   
            	if("result".equals(pullParser.getName())) {
            		String code = pullParser.getAttributeValue(null, "code");
            		if(code.equals("200")) isLogin = true;
            		else isLogin = false;
            	}
                if("Deviinf".equals(pullParser.getName())){//判断解析的元素节点是否是Deviinf
                	// A missing or non-integer rid throws NumberFormatException before any other
                	// PeiSongInfo field is set.
                	PeiSongInfo.rid = Integer.parseInt(pullParser.getAttributeValue(null, "rid"));
                	System.out.println("ridridrid     "+pullParser.getAttributeValue(null, "rid"));
                	PeiSongInfo.dename = pullParser.getAttributeValue(null, "dename");
                	PeiSongInfo.Account = pullParser.getAttributeValue(null, "Account");
                	PeiSongInfo.sid = pullParser.getAttributeValue(null, "sid");
                	PeiSongInfo.No = pullParser.getAttributeValue(null, "No");
                	PeiSongInfo.phone = pullParser.getAttributeValue(null, "phone");
                	PeiSongInfo.Plane = pullParser.getAttributeValue(null, "Plane");
                	PeiSongInfo.Idnumber = pullParser.getAttributeValue(null, "Idnumber");
                	PeiSongInfo.email = pullParser.getAttributeValue(null, "email");
                	// The value comes from the attribute named "eara", so an element that only
                	// carries "area" leaves this null.
                	PeiSongInfo.area = pullParser.getAttributeValue(null, "eara");
                	
                	//设计的时候设置小数点后的位数
            		DecimalFormat df=new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
            		String a = pullParser.getAttributeValue(null, "price");
            		Double x = Double.parseDouble(a);
            		// The price is rounded to at most two decimals, as for the user balance.
            		PeiSongInfo.price= (Double.parseDouble(df.format(x)));
            		
                	PeiSongInfo.address = pullParser.getAttributeValue(null, "address");
                	PeiSongInfo.whether = pullParser.getAttributeValue(null, "whether");
                	PeiSongInfo.Accident = pullParser.getAttributeValue(null, "Accident");
                	PeiSongInfo.TJH = pullParser.getAttributeValue(null, "TJH");
                	PeiSongInfo.DDSB = pullParser.getAttributeValue(null, "DDSB");
                	PeiSongInfo.TJRTC = pullParser.getAttributeValue(null, "TJRTC");
                	PeiSongInfo.SHTC = pullParser.getAttributeValue(null, "SHTC");                	
                	PeiSongInfo.juese = pullParser.getAttributeValue(null, "juese");
                }
                break;   
            }   
            eventType = pullParser.next();   
        }
		return isLogin;
	}
	
	/**
	 * Unlike the other two methods, this reads fields from the result element itself and only when
	 * the code is 200. StoreInfo.code is set only on success, so after a failed call it keeps any
	 * earlier value.
	 */
	public static boolean parseShangHuXML(InputStream is) throws XmlPullParserException, IOException{
		boolean isLogin = false;
		XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(is, "UTF-8");//为Pull解析器设置要解析的XML数据   
        int eventType = pullParser.getEventType();   
        while(eventType != XmlPullParser.END_DOCUMENT){   
            switch (eventType) {   
            case XmlPullParser.START_TAG:   
            	if("result".equals(pullParser.getName())) {
            		String code = pullParser.getAttributeValue(null, "code");
            		if(code.equals("200")) {
            			isLogin = true;
            			StoreInfo.code = code;
            		}
            		else isLogin = false;
            		if (isLogin) {
            			StoreInfo.uid = pullParser.getAttributeValue(null, "uid");
            			StoreInfo.sid = pullParser.getAttributeValue(null, "sid");
            			StoreInfo.juese = pullParser.getAttributeValue(null, "juese");
            			StoreInfo.Mname = pullParser.getAttributeValue(null, "Mname");
            			StoreInfo.Marea = pullParser.getAttributeValue(null, "Marea");
            			//设计的时候设置小数点后的位数
                		DecimalFormat df=new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                		String a = pullParser.getAttributeValue(null, "MPrice");
                		Double x = Double.parseDouble(a);
            			// A missing or non-numeric MPrice throws, after uid through Marea have
            			// already been overwritten.
            			StoreInfo.MPrice = Double.parseDouble(df.format(x));
            			StoreInfo.oPwd = pullParser.getAttributeValue(null, "OPwd");
            			StoreInfo.msg = pullParser.getAttributeValue(null, "msg");
            			StoreInfo.TJM= pullParser.getAttributeValue(null, "TJM");
            			StoreInfo.PTSF = pullParser.getAttributeValue(null, "PTSF");
            			StoreInfo.TJRSF = pullParser.getAttributeValue(null, "TJRSF");
            			StoreInfo.DDSB = pullParser.getAttributeValue(null, "DDSB");
            			StoreInfo.TJRTC = pullParser.getAttributeValue(null, "TJRTC");
            		}
            	}
                break;   
            }   
            eventType = pullParser.next();   
        }
		return isLogin;
	}
}
