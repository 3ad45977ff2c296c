/*
 * Asks the back end to text a six-digit verification code and maps the back end's reply code to
 * the caller's result.
 */
package com.talranix.utils;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * 发送短信验证码
 */
public class GetMSGCode {

	/**
	 * 生成 6 位验证码，替换 text 中的 $vcode$ 后请后台发送短信。
	 * 返回验证码；"Y" 手机号已注册（注册）；"W" 用户不存在（找回密码）；
	 * "exception" 返回数据异常；null 请求失败
	 */
	public static String getMSGCode(String phone, String text, boolean isRegister) {
		// nextInt(900000) gives 0..899999, so the code runs from 100000 to 999999 and always has
		// six digits.
		String vcode = String.valueOf(100000 + new SecureRandom().nextInt(900000));
		Map<String, String> map = new HashMap<String, String>();
		map.put("mphone", phone);
		map.put("content", text.replace("$vcode$", vcode));
		map.put("isreg", isRegister ? "1" : "0");
		String code;
		try {
			InputStream in = HttpClientUtil.postRequest("/CAPool/SendSMS.aspx", map).getContent();
			code = HttpClientUtil.parseResult(in);
			in.close();
		} catch (Exception e) {
			// Network and I/O failures return null, unlike an unreadable reply.
			return null;
		}
		if ("200".equals(code)) {
			return vcode;
		} else if ("Y".equals(code) || "W".equals(code)) {
			return code;
		}
		// A null code from parseResult (no result tag, or bad XML) also lands here.
		return "exception";
	}
}
