/*
 * Splits a path at its last backslash only: GetDirectoryName("a\\b\\c.txt") gives "a\\b". A path
 * with only forward slashes, or with no backslash, has an empty directory and is its own file
 * name. A null path throws NullPointerException.
 */
package com.renririx.util;

public class Path {

	public static String GetDirectoryName(String path){
		int lastIndexOf =0;
		String folder ="";
		if(path.length()==0){
			return "";
		}
		
		lastIndexOf = path.lastIndexOf('\\');
		if(lastIndexOf==-1){
			folder = "";
		}
		else{
			folder = path.substring(0, lastIndexOf);
		}
		return folder;
	}
	public static String GetFileName(String path){
		int lastIndexOf =0;
		String file ="";
		if(path.length()==0){
			return "";
		}
		
		lastIndexOf = path.lastIndexOf('\\');
		if(lastIndexOf==-1){
			file = path;
		}
		else{
			// The substring starts after the separator, e.g. "a\\b.txt" gives "b.txt".
			file = path.substring(lastIndexOf + 1);
		}
		return file;
	}
}
