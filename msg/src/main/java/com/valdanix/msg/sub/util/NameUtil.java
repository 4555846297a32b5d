package com.valdanix.msg.sub.util;

import java.io.UnsupportedEncodingException;

public class NameUtil {

	/**
	 * Sums the UTF-8 bytes as unsigned values, so the index lies in 0..seed-1; null gives 0.
	 */
	public static int calcSeed(String name,int seed) {
		int index=0;
		if (name != null) {
			try {
				byte[] bytes = name.getBytes("UTF-8");
				int sum=0;
				for (byte b:bytes) {
					sum += b & 0xFF;
				}
				// seed 0 throws ArithmeticException.
				index = sum%seed;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return index;
	}
}
