/*
 * Reports whether the directory part of a path exists, tested separately for forward-slash and
 * backslash separators; the last segment is not checked.
 */
package com.renririx.io;

import java.io.File;

public class PathUtilities
{

	public static boolean isExist(String path)
	{

		File file = null;

		String[] tokens = path.split("\\/");

		if (tokens.length > 0)
		{
			String pathOnly = "";
			for (int i = 0; i < tokens.length - 1; i++)
				pathOnly += tokens[i] + "/";

			if (!pathOnly.equals(""))
				file = new File(pathOnly);

			if (file != null && !file.exists())
				return false;
		}

		// With no backslash in the path, file keeps the forward-slash result and is tested again.
		tokens = path.split("\\\\");

		if (tokens.length > 0)
		{
			String pathOnly = "";
			for (int i = 0; i < tokens.length - 1; i++)
				pathOnly += tokens[i] + "/";

			if (!pathOnly.equals(""))
				file = new File(pathOnly);

			if (file != null && !file.exists())
				return false;
		}

		return true;
	}

}
