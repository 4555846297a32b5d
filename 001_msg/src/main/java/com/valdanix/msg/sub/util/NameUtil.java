package com.valdanix.msg.sub.util;

import java.io.UnsupportedEncodingException;

public class NameUtil {

	/**
	 * Sums the UTF-8 bytes as signed values, so non-ASCII names can give a negative sum and index;
	 * null gives 0.
	 */
	public static int calcSeed(String name,int seed) {
		int index=0;
		if (name != null) {
			try {
				byte[] bytes = name.getBytes("UTF-8");
				int sum=0;
				for (byte b:bytes) {
					sum += b;
				}
				// Java remainder keeps the sign, e.g. sum -5 with seed 3 gives -2; seed 0 throws
				// ArithmeticException.
				index = sum%seed;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return index;
	}
}
