/*
 * Joins the arguments with colons and Base64-encodes the UTF-8 bytes on one line: ("a","b") gives
 * "YTpi".
 */
package com.oblevex.commons.util;

import android.util.Base64;

import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

public class Base64Utils {

	public static String encodeBase64String(String... data) {
		String base64data = StringUtils.join(data, ":");
		
		return Base64.encodeToString(base64data.getBytes(Charset.forName("UTF8")), Base64.NO_WRAP);

	}

}
