/*
 * Extracts every entry of a zip archive under a target folder, keeping the folder structure from
 * the entry names.
 */
package com.talmeno.jasperreport.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * zip解压工具类
 */
public class ZipUtil {

	/**把zip文件的所有条目连同目录解压到descDir下*/
	public static void unZipFiles(File zipFile, String descDir) throws IOException{
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				// Entry names with slashes become nested paths under descDir, so "sub/a.jrxml"
				// lands in descDir/sub.
				File file = new File(descDir, entry.getName());
				if(entry.isDirectory()){
					file.mkdirs();
					continue;
				}
				// The parent folders are created here because an archive may list a file without a
				// separate directory entry for it.
				file.getParentFile().mkdirs();
				Files.copy(zip.getInputStream(entry), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// Closing the ZipFile also releases the per-entry input streams opened above.
			zip.close();
		}
	}
}
