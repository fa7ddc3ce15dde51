/*
 * File helpers over java.io.File and java.nio.file: create and recursively delete folders, read a
 * file as text, copy a file and download a URL to a path.
 */
package com.talmeno.jasperreport.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * 文件操作工具类
 */
public class FileUtils {

	/**创建目录(含父目录)*/
	public static void newFolder(String folderPath){
		// The boolean from mkdirs is ignored, so an existing folder or a failed creation passes
		// silently.
		new File(folderPath).mkdirs();
	}

	/**删除目录及其所有内容*/
	public static void delFolder(String folderPath){
		delete(new File(folderPath));
	}

	/**
	 * Depth-first: children go before their folder, because File.delete fails on a non-empty
	 * directory. listFiles returns null for plain files, which ends the recursion.
	 */
	private static void delete(File file){
		File[] files = file.listFiles();
		if(files != null){
			for(File f : files)
				delete(f);
		}
		file.delete();
	}

	/**读取文件文本*/
	public static String getFileText(String filePath, String charsetName) throws IOException{
		return new String(Files.readAllBytes(Paths.get(filePath)), charsetName);
	}

	/**复制文件*/
	public static void copyFile(String fromPath, String toPath){
		// An existing target is replaced. An IOException is printed and not rethrown, so the
		// caller gets no sign of failure.
		try {
			Files.copy(Paths.get(fromPath), Paths.get(toPath), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**从url下载文件*/
	public static void copyFileFromUrl(String url, String toPath){
		try {
			InputStream in = new URL(url).openStream();
			// The inner finally closes the URL stream whether or not the copy succeeds.
			try {
				Files.copy(in, Paths.get(toPath), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
