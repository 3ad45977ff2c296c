/*
 * Holds one delivery person's data as static fields shared by the whole process, so only one such
 * record exists at a time and any code can read it without an instance.
 * ParseKSPXML.parsePeiSongXML fills most of these fields; uid and pwd are not set by that method.
 */
package com.talranix.entity;

/**
 * 配送员信息类
 *
 */
public class PeiSongInfo {
	
	public static int rid;			//角色ID
	public static String uid;
	public static String pwd;		//密码
	public static String dename;	//姓名
	public static String Account;	//账户
	public static String sid;
	public static String No;
	public static String phone;		//电话号码
	public static String Plane;
	public static String Idnumber;
	public static String email;		//电子邮件
	public static String area;		//区域
	/**
	 * Holds the value rounded to two decimals by parsePeiSongXML.
	 */
	public static double price; 	//余额
	public static String address;	//地址
	public static String whether;
	public static String Accident;
	public static String TJH;
	public static String DDSB;
	public static String TJRTC;
	public static String SHTC;
	public static String juese;		//角色

}
