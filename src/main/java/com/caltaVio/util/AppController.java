package com.caltaVio.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the request paths that DataProvider and FileProvider append to the server address.
 */
public class AppController {

	private static final String ENCODING = "UTF-8";

	/**
	 * Fills the %s slots of format in order with the URL-encoded values, as String.format does, so
	 * the number of values must match the slots. A null value becomes an empty string and a space
	 * becomes %20, which reads the same in a path segment and in a query. For example,
	 * ("/search/%s/x?make=%s", "autos", "Land Rover") gives "/search/autos/x?make=Land%20Rover".
	 */
	public static String buildEncodedURL(String format, Object... values) {
		// A null array counts as one null value, so a single %s slot becomes empty.
		if (values == null)
			values = new Object[] { null };
		Object[] encodedValues = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			encodedValues[i] = encode(values[i]);
		// Too few values make String.format throw MissingFormatArgumentException; extra values are
		// ignored.
		return String.format(format, encodedValues);
	}

	private static String encode(Object value) {
		if (value == null)
			return "";
		try {
			// A "+" inside a value is already "%2B" at this point, so only the "+" standing for a
			// space becomes %20.
			return URLEncoder.encode(String.valueOf(value), ENCODING).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}
}
