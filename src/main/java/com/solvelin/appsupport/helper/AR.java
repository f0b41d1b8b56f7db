/*
 * Decodes byte arrays to text with a named encoding.
 */
package com.solvelin.appsupport.helper;

import java.io.UnsupportedEncodingException;

/**
 * Array helper.
 */
final class AR {

	private AR() {
	}

	/** the bytes decoded as text in the encoding */
	static String getString(byte[] data, String encoding) throws UnsupportedEncodingException {
		// An unknown encoding name throws UnsupportedEncodingException.
		return new String(data, encoding);
	}
}
