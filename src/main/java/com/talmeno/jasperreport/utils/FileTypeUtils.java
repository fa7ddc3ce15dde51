/*
 * Detects a zip archive by its four-byte local header signature; null or shorter arrays return
 * false.
 */
package com.talmeno.jasperreport.utils;

/**
 * 文件类型判断工具类
 */
public class FileTypeUtils {

	/**根据文件头(PK\3\4)判断是否是zip文件*/
	public static boolean isZip(byte[] bytes){
		return bytes != null && bytes.length >= 4
				&& bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4;
	}
}
