package ji.server.frontend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import ji.logging.jiLogger;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerBaseUtil;

import valritor.io.jiJarFetcher;
import valritor.util.jiBaseUtil;
import valritor.util.jiVersionBaseUtils;

/**
 * This class is provided as a common place to store the setting up
 * of the class loader for a servlet or a scheduled burner process.
 */
public class FrontendClassFactory
{
	/**
	 * Monitor for building the shared loader; the null check outside it skips locking once a
	 * loader exists.
	 */
	private static Object lockClassloader = new Object();
	private static ClassLoader loader;

	/** This method will ensure that a single instance classloader for the Viewone jars is returned
	 * It is typical that this classloader should only be constructed and returned if the 
	 * static variable loader has not been set up. The synchronized lock is then used to
	 * attempt the construction of that classloader.
	 */
	public static final ClassLoader getClassLoader
					 (final ClassLoader parentLoader
					, final FrontendClassFactory.ServerJars jars
					, final String[] classpathJars
					, final File workingPath
					, final boolean alwaysExtractJars
					, final jiLogger logger
					, final boolean logging
					, final boolean loggingEx
					, final boolean logExceptions
					, final String parentId
					)
	{
		try
		{
			//	- if the class loader is already constructed, then simply return it
			// if not then create a synchronized block to create one
			if (loader == null) 
			{
				// Double-checked: a second caller that waited here sees the loader the first one
				// built and does not build another. The field is not volatile, so this relies on
				// the monitor for visibility.
				synchronized (lockClassloader) 
				{
					if (loader == null)
					{
						File tempDir = getTemporaryClassloaderDirectory( workingPath
																																		, logging
																																		,	logger
																																		);

						JarFetcher jarFetcher = new JarFetcher( logger
																													, logging
																													, loggingEx
																													, logExceptions
																													, parentId
																													, jars.getPaths()
																													, jars.hasEmbeddedJars()
																													);
						
						jiServerJarClassLoader cl = new jiServerJarClassLoader( String.class
																																	, jars.getJarFileURLs()
																																, parentLoader
																																, true
																																, jarFetcher
																																, parentId
																																);
						cl.setAlwaysExtractJars( alwaysExtractJars);
						cl.setTemporaryDirectory( tempDir);
						cl.setSearchUncompressedEmbeddedArchives( true);
						cl.setClasspathJars( classpathJars);
						// Assigned only after every setter has run, so no caller outside the lock
						// can receive a half-configured loader.
						loader = cl;
					}
				}
			}
		}
		catch (Exception e) 
		{ 
			// A failure is logged and swallowed; the method then returns whatever loader holds,
			// which is null if none was ever built, and a later call will try again.
			if (logger != null) logger.log("Could not load custom classloader", e);
		}
		return loader;
	}

	/**
	 * Returns the version specific directory below the working path into which
	 * jars are extracted, creating it if necessary.
	 * @throws FileNotFoundException if the directory could not be created
	 */
	private static File getTemporaryClassloaderDirectory(final File workingPath, final boolean logging, final jiLogger logger)
		throws FileNotFoundException
	{
		Class c = null;
		try
		{
			// If this class cannot be found, c stays null and the version string is derived from
			// null.
			c = Class.forName( "ji.server.jiv2");
		}
		catch (Exception e)
		{
			if (logger != null) logger.log("Unable to find version", e);
		}
		String fullVersion = jiVersionBaseUtils.getFixedFormatFullVersionStr(c);
		File tempDir = new File( workingPath, fullVersion);
		// mkdirs can return false when another process created the directory first, so existence
		// is tested again rather than trusting its result.
		if (!tempDir.exists()) tempDir.mkdirs();
		if (!tempDir.exists()) throw new FileNotFoundException( tempDir.getAbsolutePath());
		if(logging && logger != null)
		{
			logger.log("Location of extracted jars: " + tempDir.getAbsolutePath());
		}
		return tempDir;
	}

	/** The extractResource takes a file, path or URL and location to store the contents. The input
	 * can be:
	 * - a path in the local filesystem 
	 * - or a URL
	 * The resource bytes will then be dumped to the file denoted by the extracted
	 * argument.
	 * 
	 * @param extracted - the destination location
	 * @param baseJarPaths - the source path, URL, File or series or paths denoting the resource location
	 * @throws FileNotFoundException if the resource could not be located
	 * @throws IOException if the resource could be located but could not be extracted
	 */
	private static void extractResource(final File extracted, final String[] baseJarPaths, final boolean embeddedJars, final jiLogger logger, final boolean loggingEx)
	throws IOException, FileNotFoundException
	{
		boolean logging = logger != null? true: false;
		boolean loglines = logging && loggingEx? true: false;

		if (logging)
		{
			logger.log("External jar \"" + extracted.getName() + "\" is to be extracted.");
		}

		boolean success = false;
		// Paths are tried in order, and the loop stops at the first one that writes the jar
		// successfully.
		for (int p=0; p<baseJarPaths.length && !success; ++p)
		{
			String base = baseJarPaths[p];
			// Ensures a single separator, so that "a/b" and "a/b/" both give "a/b/x.jar" for a jar
			// named x.jar.
			if (!base.endsWith("/")) base = base + "/";
			String path = base + extracted.getName();

			InputStream is = null;
			FileOutputStream fos = null;
			try 
			{
				if (loglines) logger.log("Extract from source URL: " + path);
				try
				{
					is = new URL( path).openStream();
					if (loglines) logger.log("Extract source URL found");
				}
				catch (Exception e) {
					if (loglines) logger.log("Extract source URL not valid: " + e.toString());
				} 

				// The file-system fallback is used only when jars are not embedded. A missing file
				// here moves on to the next base path; only the last one throws.
				if ((is == null) && !embeddedJars)
				{
					if (loglines) logger.log("Extract from source File: " + path);
					try
					{
						is = new FileInputStream( path);
					}
					catch (IOException e)
					{
						if (loglines) logger.log("Extract source File not valid: " + e.toString());
						if (p < baseJarPaths.length - 1) continue;
						throw e;
					}
					if (loglines) logger.log("Extracted source File Found");
				}
				
				if (is != null)
				{
					if (loglines) logger.log("Extract to file " + extracted.getAbsolutePath());
					try
					{
						fos = new FileOutputStream( extracted);
						// Copies through a 1 MB buffer (1*1024*1024 = 1048576 bytes).
						pipe( is, fos, 1*1024*1024);
						success = true;
					}
					catch (IOException e)
					{
						if (loglines) logger.log("Extract to file failed: " + e.toString());
						throw e;
					}
				}
			}
			finally
			{
				// Close failures are ignored so that they cannot hide the result or the exception
				// of the copy.
				if (is != null) { try {is.close();} catch (IOException e) {} };
				if (fos != null) { try {fos.close();} catch (IOException e) {} };
			}
		}

		if (success) 
		{
			if (logging)
			{
				logger.log("External jar " + extracted.getName() + " has NOW been extracted.");
			}
		}
		else
		{
			// The FileNotFoundException is thrown only inside the logging branch, so with a null
			// logger a failed extraction returns quietly and leaves no file behind.
			if (logging)
			{
				String allvalues = "";
				String sep = "";
				for (int lp=0; lp<baseJarPaths.length; ++lp)
				{
					allvalues = allvalues + sep + baseJarPaths[lp];
					sep = ", ";
				}
				logger.log("External jar " + extracted.getName() + " could not be extracted from " + allvalues );
				throw new FileNotFoundException( extracted.getName()); 
			}
		}
	}

	/**
	 * This method simply reads the bytes from an input
	 * stream and inserts them into an output stream. 
	 * @param in
	 * @param out
	 * @param length - the length of the buffer used to
	 * copy the data from one stream to the other.
	 * @return the number of bytes copied
	 * @throws IOException
	 */
	public static final int pipe
												(final InputStream in
												,	final OutputStream out
												,	final int length
												)
	throws IOException
	{
		final byte[] buffer = new byte[ length];
		int count = 0;
		int len = 0;
		// read may return fewer bytes than the buffer holds; only count bytes are written each
		// time. The total is an int, so it overflows past 2 GB.
		while ((count = in.read( buffer)) != -1)
		{
			len += count;
			out.write( buffer, 0, count);
		}
		return len;
	}

	/**
	 * Splits the "classpath.jars" property on commas and semicolons, so "a.jar;b.jar,c.jar" gives
	 * three entries. Returns null, not an empty array, when the property is missing or empty.
	 */
	public static final String[] getOverriddenClasspathJars( Map<String,Object> properties)
	{
		String cpJarsString = jiPropertyUtil.getString( properties, "classpath.jars", null);
		String[] cpJars = null;
		if (!jiBaseUtil.isEmpty(cpJarsString))
		{
			StringTokenizer st = new StringTokenizer( cpJarsString, ",;");
			// Sized from countTokens before iterating, so the array is filled exactly.
			cpJars = new String[ st.countTokens()];
			int offset = 0;
			while (st.hasMoreElements()) cpJars[ offset++] = st.nextToken();
		}
		return cpJars;
	}

	/** The ServerJars class is used to group together all of the jars
	 * that need to be refered to when a server based classloader is to be
	 * setup.
	 */
	public static class ServerJars
	{
		private ArrayList<String> resourcePaths = new ArrayList<String>();
		private ArrayList<File> jarFiles = new ArrayList<File>();
		/**
		 * When true, external jars are expected inside the main jars and extraction never falls
		 * back to reading from the file system.
		 */
		private boolean externalJarsEmbeddedInViewoneJars;

		public ServerJars( boolean externalPathJarsEmbeddedInViewoneJars)
		{
			this.externalJarsEmbeddedInViewoneJars = externalPathJarsEmbeddedInViewoneJars;
		}

		public void addResourcePath( String resourcePath)
		{
			resourcePaths.add( resourcePath);
		}

		public void addJarFile( File jarFile)
		{
			jarFiles.add( jarFile);
		}

		boolean hasEmbeddedJars()
		{
			return externalJarsEmbeddedInViewoneJars;
		}

		String[] getPaths()
		{
			int length = resourcePaths.size();
			String[] paths = new String[ length];
			for (int i=0; i<length; ++i)
			{
				paths[i] = resourcePaths.get( i);
			}
			return paths;
		}

		/**
		 * A null File, or one whose URL cannot be formed, leaves a null entry at that position, so
		 * the array length always matches the number of jars added.
		 */
		URL[] getJarFileURLs()
		{
			int length = jarFiles.size();
			URL[] urls = new URL[ length];
			for (int i=0; i<length; ++i)
			{
				File jarFile = jarFiles.get( i);
				URL url = null;
				if( jarFile != null)
				{
					try 
					{
						url = jarFile.toURI().toURL();
					} 
					catch( MalformedURLException e) {}
				}
				urls[i] = url;
			}
			return urls;
		}
	}

	/** A class that contains the logic to fetch
	 * a jar from the base jar paths, and store it
	 * locally.
	 */
	private static class JarFetcher implements jiJarFetcher
	{
		private jiLogger logger;
		private String[] baseJarPaths;
		private boolean embeddedJars;
		private boolean logging;
		private boolean loggingEx;
		private boolean exceptionLogging;
		private String parentId;

		private JarFetcher
			( final jiLogger logger
			, final boolean logging
			, final boolean loggingEx
			, final boolean exceptionLogging
			, final String parentId
			, final String[] baseJarPaths
			, final boolean embeddedJars
			)
		{
			this.logger = logger;
			this.baseJarPaths = baseJarPaths;
			this.embeddedJars = embeddedJars;
			this.logging = logging;
			this.loggingEx = loggingEx;
			this.exceptionLogging = exceptionLogging;
			this.parentId = parentId;
		}

		/**
		 * @see valritor.io.jiJarFetcher#fetchJar( java.net.URL, boolean)
		 */
		@Override
		public File fetchJar( URL jarUrl, boolean decodePlus) throws IOException
		{
			File jarFile = getJar( jarUrl);
			// Extracts when the jar is absent, and also every time decodePlus is set, even if the
			// file already exists.
			if( !jarFile.exists() || decodePlus)
			{
				// Passing a null logger makes extractResource silent, and also stops it throwing
				// when no source is found.
				extractResource( jarFile, baseJarPaths, embeddedJars, logging? logger: null, loggingEx);
			}
			return jarFile;
		}

		/**
		 * @see valritor.io.jiJarFetcher#getJar(java.net.URL)
		 */
		@Override
		public File getJar( URL jarUrl) throws IOException
		{
			// Decodes the URL path, plus signs included, so escaped names map onto real file
			// names.
			String jarPath = jiServerBaseUtil.decodeURLWithPlus( jarUrl.getPath());
			return new File( jarPath);
		}

		/**
		 *	@see valritor.io.jiJarFetcher#isLogging()
		 */
		@Override
		public boolean isLogging()
		{
			return logger != null? logging: false;
		}

		/**
		 *	@see valritor.io.jiJarFetcher#isLoggingEx()
		 */
		@Override
		public boolean isLoggingEx()
		{
			return logger != null? loggingEx: false;
		}

		/**
		 *	@see valritor.io.jiJarFetcher#log(java.lang.String)
		 */
		@Override
		public void log( String log)
		{
			if( logger != null)
			{
				logger.log( "CL> " + log);
			}
		}

		/**
		 *	@see valritor.io.jiJarFetcher#log(java.lang.String, java.lang.Throwable)
		 */
		@Override
		public void log( String log, Throwable e)
		{
			if( exceptionLogging && logger != null)
			{
				String message = "CL> " + (log == null? "Exception": log);
				logger.log( message, e);
			}
		}

		/**
		 * @see valritor.io.jiJarFetcher#getStubId()
		 */
		@Override
		public String getStubId()
		{
			return parentId;
		}
	}
}
