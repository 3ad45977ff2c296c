/*
 * Reversibly obscures remembered passwords: jiaMi XORs the UTF-8 bytes with a repeating key and
 * Base64-encodes them without line breaks, and jieMi undoes both steps in reverse order.
 */
package com.talranix.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 记住的密码加密/解密（异或 + Base64）
 */
public class Encipher {
	private static final byte[] KEY = "supermarket".getBytes();

	public static String jiaMi(String s) throws UnsupportedEncodingException {
		return Base64.encodeToString(xor(s.getBytes("utf-8")), Base64.NO_WRAP);
	}

	public static String jieMi(String s) throws UnsupportedEncodingException {
		return new String(xor(Base64.decode(s, Base64.NO_WRAP)), "utf-8");
	}

	private static byte[] xor(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			b[i] ^= KEY[i % KEY.length];
		}
		return b;
	}
}
