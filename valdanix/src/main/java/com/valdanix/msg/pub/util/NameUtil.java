/*
 * Maps a name to a bucket by summing its UTF-8 bytes as unsigned values modulo the count; a null
 * name gives 0, and "ab" with 8 gives 195%8=3.
 */
package com.valdanix.msg.pub.util;

import java.io.UnsupportedEncodingException;

public class NameUtil {
	
	public static int calcSeed(String name, int seed){
		int calcSeed = 0;
		if(name != null){
			byte[] bytes;
			try {
				bytes = name.getBytes("UTF-8");
				int sum = 0;
				for(byte b:bytes){
					// 按无符号字节累加，保证结果不为负
					sum+=b & 0xFF;
				}
				calcSeed = sum% seed;
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
			}
		}
		return calcSeed;
	}
}
