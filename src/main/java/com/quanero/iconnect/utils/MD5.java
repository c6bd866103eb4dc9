package com.quanero.iconnect.utils;

import java.security.MessageDigest;

/**
 * MD5 digest of a string as 32 lower-case hex digits (safe as a cache file name).
 */
public class MD5 {
	public static String encodeMD5(String cText) {
		StringBuilder cHex = new StringBuilder(32);
		try {
			byte[] xDigest = MessageDigest.getInstance("MD5").digest(cText.getBytes("UTF-8"));
			for (byte b : xDigest) {
				// Masking to 0..255 keeps negative bytes to two hex digits: -1 gives "ff".
				cHex.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Empty when the digest can't be made.
		return cHex.toString();
	}
}
