/*
 * Writes each listed file, in list order, as one entry of a new zip archive at zipFile, copying
 * its bytes through a 1024-byte buffer.
 */
package ji.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ji.io.jiIOUtil;

/**
 * This class will zip multiple files into a single zip file.
 * Package location: ji.zip
 */
public class ZipMultipleFiles  
{
	public static void zipFiles(File zipFile, List<File> files) throws IOException {
		ZipOutputStream zipOutputStreamWrapper = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (int i = 0; i < files.size(); i++) {
				FileInputStream fileInputStream = new FileInputStream(files.get(i));
				try {
					// Entries use only the file's name, so two files with the same name from
					// different folders make ZipOutputStream throw its duplicate-entry
					// ZipException.
					zipOutputStreamWrapper.putNextEntry(new ZipEntry(files.get(i).getName()));
					try {
						jiIOUtil.pipe(fileInputStream, zipOutputStreamWrapper, 1024);
					} finally {
						zipOutputStreamWrapper.closeEntry();
					}
				} finally {
					jiIOUtil.closeQuietly(fileInputStream);
				}
			}
			// Closing inside the try lets a failure while finishing the archive reach the caller.
			zipOutputStreamWrapper.close();
		} finally {
			jiIOUtil.closeQuietly(zipOutputStreamWrapper);
		}
	}
} // CLASS
