/*
 * Range check on a single UTF-16 char, so supplementary-plane ideographs never match.
 */
package com.allavik.hy_android_comm.utils;

public class CharUtil {

	/**
	 * True for a CJK unified ideograph.
	 */
	public static boolean isChinese(char c) {
		return c >= '\u4e00' && c <= '\u9fa5';
	}
}
