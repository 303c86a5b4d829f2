package ji.server.frontend;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import valritor.io.CustomClassLoaderClasses;
import valritor.io.jiJarBaseClassLoader;
import valritor.io.jiJarFetcher;
import valritor.util.jiStringReplacer;

public class jiServerJarClassLoader extends jiJarBaseClassLoader
{
	/** The classpathJars is a list of jars whose contents are to be
	 * loaded using the parent classloader. This means that
	 * their contents are not loaded within any jar file that would
	 * usually handle them.
	 */
	private String[] classpathJars = null;
	
	/** The temporary directory is used by the classloader to extract
	 * jars onto to ensure that any resources, getResource or classes
	 * can be found within a currently processing jar.
	 */
	private File tempDir = null;
	
	/**
	 * When true, the server embedded search is skipped and jars are always extracted to tempDir.
	 */
	private boolean alwaysExtractJars = false;

	/** A list of resources in the classpath due to their deliberate
	 * position in the classpath so that their contents can be accessed.
	 */
	private Set<String> externalJarResources = null;

	/** The addedURLs hashset is used to keep a list of all of the URL
	 * resources that have been added to the classpath.
	 */
	private HashSet<URL> addedURLs;

	/** Creates a custom classloader for the Viewone Toolkit. Allows parameters
	 * to set up default working locations.
	 * @param urls the jar locations that are contained within the stub
	 * @param parent the parent class loader
	 */
	protected jiServerJarClassLoader 
								( Class baseClass
								, URL[] urls
								, ClassLoader parent
								, boolean runJarVerification
								, jiJarFetcher jarFetcher
								, String parentId
								)
	{
		super( baseClass, urls, parent, runJarVerification, jarFetcher, parentId, false);
		addedURLs = new HashSet<URL>();
	}

	/** Viewone parent loading is fairly complicated due to different classes
	 * being located in different jars. As a result this method checks to see if
	 * the class resource has been listed within the external resources set
	 * and if it has then the most efficient way of loading that class is to 
	 * load it from the parent classloader. Otherwise the jiJarBaseClassLoader
	 * parent first algorithm can be run.
	 * @see valritor.io.jiJarBaseClassLoader#isParentFirst(java.lang.String)
	 */
	@Override
	public boolean isParentFirst( String name)
	{
		// Built lazily on first use; this is unsynchronised, so concurrent first calls may each
		// build the set.
		if( externalJarResources == null)
		{
			List<String> resources = Arrays.asList( ExternalJars.externalResources);
			externalJarResources = new HashSet( resources);
		}
		
		String className = jiStringReplacer.replace( name, ".", "/");
		// Nested classes match a wildcard entry, so "a.B$C" becomes "a/B$*.class". pos is taken
		// from the dotted name, which is the same length after "." is replaced by "/".
		if( !name.contains( "$"))
		{
			className += ".class";
		}
		else
		{
			int pos = name.indexOf( '$');
			String str = jiStringReplacer.replace( name, ".", "/");
			str = str.substring( 0, pos);
			className = str + "$*.class";
		}
		if( externalJarResources.contains( className))
		{
			return true;
		}
		return super.isParentFirst( name);
	}

	@Override
	protected boolean isPreventParentClassLoader( String name)
	{
		boolean prevent = false;
		List<CustomClassLoaderClasses> jarList = getJarDefinition( jiStringReplacer.replace( name, ".", "/")+".class");
		for (CustomClassLoaderClasses jar : jarList)
		{
			// Last-resort jars cannot force a block on the parent; the first other jar that sets
			// the prevent flag decides.
			if( jar.isLastResort()) continue;
			prevent = jar.isPreventParentClassLoader();
			if( prevent)
			{
				if( isLogEx()) log("Resource " + name + " in jar " + jar.getJarTitle() + " must not be loaded from parent classloader");
				break;
			}
		}
		return prevent;
	}
	
	public final void setAlwaysExtractJars( final boolean value)
	{
		this.alwaysExtractJars = value;
	}

	public final void setTemporaryDirectory( final File dir)
	{
		this.tempDir = dir;
	}

	public final void setClasspathJars( final String[] jars)
	{
		this.classpathJars = jars;
	}

	/** By default this method will look for any resource within an embedded
	 * archive. This is one of the key functions of the custom classloader
	 * @see valritor.io.jiJarBaseClassLoader#searchJarsForName
	 */
	@Override
	protected URL searchJarsForName( String className) throws IOException
	{
		return searchJarsForName( className, false);
	}

	/** Jar locations: 0 automatic, 1 server embedded, 2 extracted,
	 * 3 loaded from the parent classloader.
	 */
	@Override
	protected URL searchJarsForName( String className, boolean extractedFiles) throws IOException
	{
		List<CustomClassLoaderClasses> jarList = getJarDefinition( className);
		if( jarList == null || jarList.size() == 0)
		{
			return super.searchJarsForName( className, extractedFiles);
		}
		URL url = null;
		for( final CustomClassLoaderClasses jar: jarList)
		{
			// Location 3 means parent-loaded. Returning null defers to the parent classloader.
			if( jar.getJarLocation() == CustomClassLoaderClasses.JAR_PARENT_CLASSLOADER)
			{
				if( isLog()) log( className + "is part of " + jar.getJarTitle() + " and so is being loaded from parent classloader");
				return null;
			}
			// An automatic jar whose title appears in classpathJars is pinned to location 3, so
			// later lookups in it go straight to the parent.
			if( jar.isAllowParentClassLoaderOverride() && (jar.getJarLocation() == CustomClassLoaderClasses.OBTAIN_JAR_LOCATION))
			{
				final String title = jar.getJarTitle();
				if((classpathJars != null) && (classpathJars.length != 0))
				{
					for (int i=0; i<classpathJars.length; ++i)
					{
						if (title.equals(classpathJars[ i]))
						{
							if (isLog()) log( className + " is located in the " + classpathJars[ i] + " so using parent classloader");
							jar.setJarLocation( CustomClassLoaderClasses.JAR_PARENT_CLASSLOADER);
							return null;
						}
					}
				}
			}
			if (!alwaysExtractJars)
			{
				if ((jar.getJarLocation() == CustomClassLoaderClasses.OBTAIN_JAR_LOCATION)
					|| (jar.getJarLocation() == CustomClassLoaderClasses.JAR_LOCATION_EMBEDDED))
				{
					url = super.searchJarsForName( className, extractedFiles);
					if (url != null)
					{
						if (jar != null)
						{
							if( isLog()) log( className + " has been located in a server embedded jar - " + jar.getJarTitle());
							// Records that the jar resolved as server embedded, so later lookups
							// keep using that route.
							jar.setJarLocation( CustomClassLoaderClasses.JAR_LOCATION_EMBEDDED);
						}
					}
				}
			}

			if( url != null)
			{
				break;
			}
		}
		
		// - resource not resolved in a server embedded jar, so
		// extract the jars of the definition and search those
		if( url == null)
		{
			for( final CustomClassLoaderClasses jar: jarList)
			{
				boolean lastResort = false;
				if( url == null)
				{
					// Only automatic jars or jars already extracted are searched in tempDir;
					// server embedded jars are not retried here.
					if( jar.getJarLocation() == CustomClassLoaderClasses.OBTAIN_JAR_LOCATION
					||	jar.getJarLocation() == CustomClassLoaderClasses.JAR_LOCATION_EXTRACTED)
					{
						lastResort = true;
					}
				}

				if( lastResort)
				{
					List<String> names = jar.getJarNames();
					for( final String name: names)
					{
						File tempFile = new File( tempDir, name );
						URL jarUrl = tempFile.toURI().toURL();
						// Adds the extracted jar location to the classpath before searching it;
						// duplicate additions are filtered in addURL.
						addURL( jarUrl);
						url = searchJarForName( className, true, jarUrl, null);
						if( url != null) break;
					}
					if( url != null)
					{
						if( isLog()) log( className + " has been located in an embedded jar " + jar.getJarTitle() + " that had to be extracted");
						jar.setJarLocation( CustomClassLoaderClasses.JAR_LOCATION_EXTRACTED);
					}
				}
				if( url != null)
				{
					break;
				}
			}
		}
		return url;
	}

	@Override
	protected void addJars( HashMap<String, CustomClassLoaderClasses> jars)
	{
		CustomClassLoaderJarFactory.addJars( jars);
	}

	@Override
	protected void addURL( URL url)
	{
		// Each URL is added to the parent loader at most once; null and repeated URLs are only
		// logged.
		if (url == null || addedURLs.contains( url))
		{
			if( isLogEx())
			{
				log( "Already added to classpath: " + url);
			}
		}
		else
		{
			if( isLog()) log( "Adding " + url + " to classpath");
			addedURLs.add( url);
			super.addURL( url);
		}
	}
}
