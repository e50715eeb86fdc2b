package com.h.y.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Aid_String {

	/**
	 * 字符串的MD5, 32位小写十六进制; the image cache names each URL's file with it.
	 */
	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask stops negative bytes from sign-extending, and %02x pads each byte to
				// two digits, so 16 bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
