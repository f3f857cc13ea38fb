/*
 * True for null or zero-length strings; whitespace-only strings count as non-empty.
 */
package org.zenvitra.utils;

public class StringUtil {
	public static boolean isEmpty(String str_) {
		return str_ == null || str_.length() == 0;
	}
}
