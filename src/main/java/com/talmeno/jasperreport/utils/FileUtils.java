package com.talmeno.jasperreport.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 文件操作工具类
 */
public class FileUtils {

	/**创建目录(含父目录)*/
	public static void newFolder(String folderPath){
		new File(folderPath).mkdirs();
	}

	/**删除目录及其所有内容*/
	public static void delFolder(String folderPath){
		delete(new File(folderPath));
	}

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
		InputStream in = new FileInputStream(filePath);
		try {
			return new String(readAll(in), charsetName);
		} finally {
			in.close();
		}
	}

	/**复制文件*/
	public static void copyFile(String fromPath, String toPath){
		try {
			write(new FileInputStream(fromPath), toPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**从url下载文件*/
	public static void copyFileFromUrl(String url, String toPath){
		try {
			write(new URL(url).openStream(), toPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**把输入流写入文件,并关闭输入流*/
	static void write(InputStream in, String toPath) throws IOException{
		try {
			OutputStream out = new FileOutputStream(toPath);
			try {
				out.write(readAll(in));
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int read;
		while((read = in.read(bytes)) != -1)
			out.write(bytes, 0, read);
		return out.toByteArray();
	}
}
