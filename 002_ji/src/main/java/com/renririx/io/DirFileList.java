package com.renririx.io;

import java.io.File;
import java.util.ArrayList;

public class DirFileList
{

	private ArrayList<String> fileList = new ArrayList<String>();
	private String directory = "";

	public DirFileList(String path)
	{
		directory = path;
		fillFileListRecurisve(path);
	}

	public int size()
	{
		return fileList.size();
	}

	public String getFileAbsolutePath(int index)
	{
		return fileList.get(index);
	}

	public String getFileRelativePath(int index, boolean convertToUnixPath)
	{
		String file = getFileAbsolutePath(index);
		// Assumes every stored path starts with the directory string given to the constructor; a
		// directory given in a different form than its canonical one would cut at the wrong place.
		String relFile = file.substring(directory.length());
		// Throws when the stored path equals the directory exactly, since relFile is then empty.
		if(relFile.charAt(0)==File.separatorChar)
		{
			relFile=relFile.substring(1);
		}
		
		if(convertToUnixPath && File.separatorChar!='/')
		{
			relFile=relFile.replace(File.separatorChar, '/');
		}
		
		return relFile;
		
	}

	private void fillFileListRecurisve(String path)
	{

		try
		{
			File directory = new File(path);

			if (!directory.isDirectory())
			{
				return;
			}

			// Listing from the canonical path makes each file's absolute and canonical paths
			// comparable in the link check below.
			File searchDir = new File(directory.getCanonicalPath());

			String[] files = searchDir.list();

			// list() returns null when the directory cannot be read; the resulting exception is
			// swallowed by the catch, so that subtree just contributes no files.
			for (int i = 0; i < files.length; i++)
			{
				
				// skip temporary lock files
				if(files[i].startsWith("~$"))
				{
					continue;
				}
				
				File file = new File(searchDir, files[i]);
				// skip symbolic links and other aliases
				if (file.getAbsolutePath().equals(file.getCanonicalPath()))
				{
					String currpath = file.getPath();
					if (file.isFile())
					{
						fileList.add(currpath);
					} else
					{
						// Anything that is not a regular file is recursed into; non-directories
						// return at once from the isDirectory check.
						fillFileListRecurisve(currpath);
					}
				}
			}

		} catch (Exception e)
		{

		}
	}

}
