package com.dalvivan.molibaoku.util;

import android.net.Uri;

/**
 * Builds request URLs.
 */
public class JUrl {

	/**
	 * Adds key=value (encoded; null as empty) to the URL's query.
	 */
	public static String append(String url, String key, String value) {
		return url + (url.indexOf('?') < 0 ? "?" : "&") + key + "=" + Uri.encode(value == null ? "" : value);
	}
}
