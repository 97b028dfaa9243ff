/*
 * Returns the 32-character lowercase hex MD5 of a string's UTF-8 bytes.
 */
package com.pg.helper.utils;

import org.apache.commons.codec.digest.DigestUtils;

public final class MD5Generator {

	private MD5Generator() {
	}

	public static String generateMD5OfString(String value) {
		return DigestUtils.md5Hex(value);
	}
}
