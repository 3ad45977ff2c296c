/*
 * Holds store values in static fields: one shared copy per process, readable and writable from
 * anywhere without an instance.
 */
package com.talranix.entity;

/**
 * 门店信息
 */
public class StoreInfo {
	public static String PTSF;

	public static String sid;
	public static String Mname;
	public static String Marea;
	public static String DDSB;
	public static String TJRTC;
	public static String TJRSF;
	public static String TJM;
	public static String msg;
	public static String oPwd;
	public static String uid;
	public static double MPrice;
	public static String code;

	public static String juese;
}
