/*
 * Turns text into a 32-digit lowercase hex MD5 of its UTF-8 bytes.
 */
package net.lanralor.sdk.util;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * 32位小写16进制的md5，按UTF-8编码
	 */
	public static String toMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xFF stops negative bytes from sign-extending, so byte -1 prints as
				// ff.
				builder.append(String.format("%02x", b & 0xFF));
			}
			return builder.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
