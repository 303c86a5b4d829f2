/*
 * Empties cache directories and reports anything it could not remove as newline-separated text; it
 * returns null when nothing failed. Without force, it removes files with a raw or gz extension,
 * directories named docstore, and anything under a docstore ancestor. With force, every entry is
 * removed, recursing into subdirectories. Helpers join messages, test for a docstore ancestor and
 * pull an extension out of a path.
 */
package com.ibm.dv.server.cache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import ji.logging.TraceLogger;

/**
 * Util class for use with FileResourceHandler
 */
public class FileResourceHandlerUtil {
	/**
	 * Remove files from dir ending in "raw" or "gz", removing the 
	 * subdirectory "docstore" if present.
	 */
	public static String emptyTempDir(File file) { 
		String message = null;
		if (file != null && file.exists() ) { 
			message = FileResourceHandlerUtil.emptyTempDir(file, false);
		}
		return message;
	}
	
	
	/**
	 * Remove files in this directory; subdirectories and everything
	 * in them are removed as well if 'force' is true.
	 */
    public static String emptyTempDir(File file, boolean force) {
    	return emptyTempDir(file, force, null);
    }
    
	/**
	 * A missing path or a plain file yields null. A null result from listFiles, which it returns
	 * on an I/O error, is treated the same way.
	 */
	public static String emptyTempDir(File file, boolean force, TraceLogger tracer) {
		File tempDir = file;
		StringBuilder failureMsg = new StringBuilder();
		if (! tempDir.exists() || ! tempDir.isDirectory() ) { 
			return null;
		}
		
		File fileList[] = tempDir.listFiles();

		if (fileList == null) {
			return null;
		} else {
			for (int i=0; i<fileList.length; i++) {
				if ((fileList[i].getName().equals("docstore") && fileList[i].isDirectory()) || (force && fileList[i].isDirectory())) {
					// Subdirectories are emptied first, because File.delete removes only empty
					// directories.
					failureMsg = appendString(failureMsg, emptyTempDir(fileList[i].getAbsoluteFile(), true));
					if(!fileList[i].delete()){
						failureMsg = appendString(failureMsg, "Could not delete docstore directory "
								+ fileList[i].getAbsolutePath());
					} 
				}else if (fileList[i].isDirectory()) {
					boolean withinDocstore = false;

					try {
						File canonical = fileList[i].getCanonicalFile();
						// Walks up from the canonical path, so a directory reached through a link
						// or ".." is judged by where it really lies. A directory with any ancestor
						// named docstore is removed in full.
						while ((canonical = canonical.getParentFile()) != null) {
							if (canonical.getName().equals("docstore")) {
								withinDocstore = true;
								break;
							}
						}
						if(withinDocstore){
							failureMsg = appendString(failureMsg, emptyTempDir(fileList[i].getAbsoluteFile(), true));
							if(!fileList[i].delete()){
								failureMsg = appendString(failureMsg, "Could not delete directory "
										+ fileList[i].getAbsolutePath());
							} 
						}
					} catch (IOException ioe) {
						// A canonical path that cannot be resolved stops the whole scan at once.
						// It returns the messages gathered so far with this one added.
						return appendString(failureMsg, "Error deleting directory " + fileList[i].getAbsolutePath() + ": " + ioe.toString()).toString();						
					}
				}

				if (fileList[i].exists()) {
					if(force){
						if(!fileList[i].delete()){
							String msg = fileList[i].isDirectory() ? "Could not force delete directory " : "Could not force delete file ";
							failureMsg = appendString(failureMsg, msg
									+ fileList[i].getAbsolutePath());
						} 
					}else{
						boolean deleted = false; 
						String extension = getExtension(fileList[i].getAbsolutePath());
						if (extension != null && (extension.equalsIgnoreCase("raw") || extension.equalsIgnoreCase("gz"))) {
							if (fileList[i].delete()) {
								deleted = true;
							}
						} 
						try { 
							// Files that are not raw or gz are kept unless they lie under a
							// docstore ancestor. Files.deleteIfExists throws for a non-empty
							// directory, and that error is recorded as a message.
							if (! deleted && fileList[i].exists() && validChild(fileList[i], "docstore")) {
								Path path = fileList[i].toPath();
								Files.deleteIfExists(path);
							}
						} catch (IOException ioe) { 
							failureMsg = appendString(failureMsg, "Error deleting " + fileList[i].getAbsolutePath() + ": " + ioe.toString());
						}
					}					
				}
			}
		}
			
		return failureMsg.length() == 0 ? null : failureMsg.toString();
	}    
    
	private final static StringBuilder appendString(StringBuilder builder, String add) { 
		// Null messages are skipped, so recursive calls that found nothing add no blank lines.
		if ( add == null ) { 
			return builder;
		}
		if ( builder.length() > 0 ) { 
			builder.append('\n');
		}
		builder.append(add);
		return builder; 
	}
	
	

	/**
	 * Checks only the ancestors, not the item's own name.
	 */
	private static boolean validChild(File item, String name) throws IOException { 
		File canonical = item.getCanonicalFile();
		while ((canonical = canonical.getParentFile()) != null) {
			if (canonical.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example: "x.gz~1" collects "gz~1" after the last dot. It then keeps the first character and
	 * stops at the first one that is not a letter, digit, '-' or '_', giving "gz". A path ending
	 * in '.' gives null, and a path with no dot is scanned whole.
	 */
	private final static String getExtension(String path) {
		String ext = null;

		int index = path.length() - 1;
		for (; index >= 0; --index) {
			if (path.charAt(index) == '.') {
				break;
			} else {
				if (ext != null) {
					ext = path.charAt(index) + ext;
				} else {
					ext = new Character(path.charAt(index)).toString();
				}
			}
		}

		if (ext != null) {
			char[] chars = ext.toCharArray();
			ext = "" + chars[0];
			for (int i = 1; i < chars.length; i++) {
				if (chars[i] >= 'a' && chars[i] <= 'z') {
					ext = ext + chars[i];
				} else if (chars[i] >= 'A' && chars[i] <= 'Z') {
					ext = ext + chars[i];
				} else if (chars[i] >= '0' && chars[i] <= '9') {
					ext = ext + chars[i];
				} else if (chars[i] == '-' || chars[i] == '_') {
					ext = ext + chars[i];
				} else {
					break;
				}
			}
		}

		return ext;
	}
}
