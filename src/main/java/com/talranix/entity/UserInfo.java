package com.talranix.entity;

/**
 * All fields are static, so this holds a single user shared app-wide; strings start null and
 * numbers 0 until set.
 */
public class UserInfo {
	public static String mobile;// 手机号
	public static String pwd;// 密码
	public static String birthday;// 生日
	public static String userid;// id
	public static double balance;// 余额
	public static String token;// TOKEN
	public static int rid;

	public static String nickname;// 昵称
	public static int integral;// 积分
	public static String headimg;// 头像
	public static int view_h;// 高
	public static int view_w;// 宽
	public static String email;// Email
	public static int sexid;// 性别
	public static String sid;
	public static String text;
	public static String psPrice;
	public static String tjh;
	public static String addrsid;
}
