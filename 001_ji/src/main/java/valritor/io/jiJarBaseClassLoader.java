/*
 * Loads classes and resources from a list of jar URLs. It gets each jar as a local file through an
 * optional jiJarFetcher, first without downloading and then by download, and keeps each opened
 * archive in openJars so it is read only once. loadClass picks parent-first or custom-first order
 * from the package prefix lists, and a subclass can stop the parent fallback through
 * isPreventParentClassLoader. Class bytes flow findClass → loadClassData → getBytes → getURL →
 * searchJarsForName → searchJarForName. releaseMemory frees in-memory archives left idle, and
 * releaseResources closes everything. Logging goes to the fetcher when one is set, otherwise to
 * jiLogManager.
 */
package valritor.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import valritor.logging.jiLogManager;
import valritor.util.jiStringReplacer;

/**
 * Subclasses supply addJars, which fills the shared jar definitions, and
 * isPreventParentClassLoader, which can stop the parent fallback for custom-first classes.
 */
public abstract class jiJarBaseClassLoader extends URLClassLoader implements jiClassLoader,jiZipURLStreamHandler.StreamHandleLogger
{

	/**
	 * Shared by every instance; initJarDefinitions fills it through addJars only while it is
	 * empty, and getJarDefinition then filters its values.
	 */
	protected static final HashMap<String,CustomClassLoaderClasses> jars=new HashMap<String,CustomClassLoaderClasses>();

    /**
     * Filled with fixed prefixes in the constructor; in isParentFirst a match means parent-first,
     * unless localPackages matched first.
     */
    private List<String> systemPackages = new ArrayList<String>();
    
    /**
     * Prefixes added by addSystemLoaderPackage; they also mean parent-first, but are checked only
     * after localPackages and systemPackages.
     */
    private List<String> systemClassloaderLocalPackages = new ArrayList<String>();
    
    /**
     * Checked first in isParentFirst, so a prefix here forces custom-first even inside a system
     * package, e.g. "com.sun.foo." wins over "com.sun." for "com.sun.foo.Bar".
     */
    private List<String> localPackages = new ArrayList<String>();
    
    /**
     * When true, getURL asks the parent for any name missing from the jars, so this loader can
     * define classes from bytes the parent serves.
     */
    private boolean alwaysUseClassloaderForNonSystemPackages=false;
	/**
	 * Chooses jiZipJarFile over SystemJarFile when searchJarForName opens a jar, and is passed on
	 * to the opened file.
	 */
	private boolean searchUncompressedEmbededArchives=false;
    
	private static final int CLASS_BYTE_READ_BUFFER=8192;
	
	/**
	 * Process-wide factory; the static synchronized get, set and release methods all read or write
	 * it under the class lock.
	 */
	public static jiClassLoaderFactory customClassLoader;
	
	/**
	 * Taken from the class passed to the constructor and given to every class that findClass
	 * defines.
	 */
	ProtectionDomain protectionDomain=null;
	
    // debugging and logging
    static boolean debug = false;

	/**
	 * Passed on to jiZipJarFile, which may still refuse to keep large archives in memory.
	 */
	private boolean cacheInMem=false;
	
    private jiJarFetcher jarFetcher;
    private boolean checkCertficate;
    private String parentId;
	/**
	 * Jar URL of the last successful open; searchJarsForName searches it before any other jar.
	 */
	protected URL lastAccessedJar;
	protected List<String> lastAccessedNoSigningCertificateFiles=null;
	jiClassLoaderFactory factory;
	/**
	 * One opened archive per jar URL. searchJarForName adds entries, releaseResources removes them
	 * all, and releaseMemory removes one whose memory release throws.
	 */
	ConcurrentMap<URL,JarClassloaderJarFile> openJars=new ConcurrentHashMap<URL,JarClassloaderJarFile>();
	/**
	 * Implemented by objects stored with addGlobalObject; releaseGlobalMemory calls
	 * releaseResources on each.
	 */
	public static interface GlobalMemoryObject {
		abstract void releaseResources();
	}
	
	/**
	 * Keyed by string. getGlobalMemoryLockObject hands out this map itself, so callers can
	 * synchronize on it around check-then-add sequences.
	 */
	ConcurrentMap<String,GlobalMemoryObject> globalObjects=new ConcurrentHashMap<String,GlobalMemoryObject>();

	public Object getGlobalMemoryLockObject() {
		return globalObjects;
	}
	
	/**
	 * The key is typed Object, but the map is keyed by String, so only a String equal to a stored
	 * key finds an entry; otherwise null comes back.
	 */
	public GlobalMemoryObject getGlobalObject(Object lockObject) {
		return globalObjects.get(lockObject);
	}
	public void addGlobalObject(String lockObject,GlobalMemoryObject object) {
		globalObjects.put(lockObject, object);
	}
	
	/**
	 * Removes each entry through the iterator after releasing it; ConcurrentHashMap iterators
	 * allow this while other threads still add entries.
	 */
	public void releaseGlobalMemory() {
		Iterator<Map.Entry<String, GlobalMemoryObject>> itcl = globalObjects
				.entrySet().iterator();
		while (itcl.hasNext()) {
			Map.Entry<String, GlobalMemoryObject> entryItem = itcl.next();
			GlobalMemoryObject memObject = entryItem.getValue();
			memObject.releaseResources();
			itcl.remove();
		}
	}
	
	/**
	 * Returns true while any memory-based jar was used in the last 10 seconds, so callers can tell
	 * whether another pass is needed. Jars that are not memory-based are skipped.
	 */
	public boolean releaseMemory() {

		boolean hasMemoryJars=false;
		
	    Iterator<Map.Entry<URL,JarClassloaderJarFile>> itcl =openJars.entrySet().iterator();
		while (itcl.hasNext()) {
			Map.Entry<URL, JarClassloaderJarFile> entryItem = itcl.next();
			URL url=entryItem.getKey();
			JarClassloaderJarFile classloaderJar = entryItem.getValue();

			if (classloaderJar!=null) {
				if (classloaderJar.isMemoryBased()) {
					// have memory based jar
					long lastAccess=System.currentTimeMillis()-classloaderJar.getLastAccessed();
					// 10*1000 ms: a jar last used 12000 ms ago is released, while one used 4000 ms
					// ago is kept and makes the result true.
					if (lastAccess>10*1000) {
						try {
							if (isProLogging()) {
								log("Releasing memory for "+classloaderJar.toString());
							}
							classloaderJar.releaseMemory();
						} catch (IOException e) {
							// A jar whose release fails is dropped from openJars, so the next
							// lookup for that URL opens it again.
							itcl.remove();
						}
					} else {
						hasMemoryJars=true;
					}
				} 
			}
			
		}
		return hasMemoryJars;
	}
	
	public void addSystemLoaderPackage(String pkg) {
		this.systemClassloaderLocalPackages.add(pkg);
	}
	
	public void addLocalLoaderPackage(String pkg) {
		this.localPackages.add(pkg);
	}
 
	public void setAlwaysUseCustomClassloaderForLocalPackages(boolean in) {
		alwaysUseClassloaderForNonSystemPackages=in;
	}
	
	public void setSearchUncompressedEmbeddedArchives(boolean in) {
		searchUncompressedEmbededArchives=in;
	}
	
	/**
	 * A fetcher's logging settings override the global classloader trace flag; the same rule holds
	 * for isLogEx and both log methods.
	 */
	public final boolean isLog(){
		if (jarFetcher!=null) {
			return jarFetcher.isLogging();
		}
		return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CLASSLOADER);
	}
	public final boolean isLogEx() {
		if (jarFetcher!=null) {
			return jarFetcher.isLoggingEx();
		}
		return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CLASSLOADER_EX);
	}
	
	private final boolean isProLogging() {
		return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRO);
	}
	
	public void log(String text){
		if (jarFetcher!=null) {
			jarFetcher.log(text);
		} else {
			jiLogManager.logText("CL", text);
		}
	}
	
	/**
	 * Without a fetcher, the message is logged first and the exception then goes to jiLogManager's
	 * handler under the same "CL" tag.
	 */
	public void log(String text, Throwable t) {
		if (jarFetcher!=null) {
			jarFetcher.log(text, t);
		} else {
			log(text);
			jiLogManager.handleException("CL", t);
		}
	}
	
	/**
	 * Frees in-memory data and global objects first, then closes each open jar and empties
	 * openJars, so any later search reopens jars from their files.
	 */
	public void releaseResources() {
		releaseMemory();
		releaseGlobalMemory();
	    Iterator<Map.Entry<URL,JarClassloaderJarFile>> itcl =openJars.entrySet().iterator();
		while (itcl.hasNext()) {
			Map.Entry<URL, JarClassloaderJarFile> entryItem = itcl.next();
			JarClassloaderJarFile classloaderJar = entryItem.getValue();
			if (classloaderJar!=null) {
				if (isProLogging()) {
					log("Closing jar: "+classloaderJar.toString());
				}
				classloaderJar.close();
			}

			itcl.remove();
			
		}
		
		if (isProLogging()) {
			log("jcl shutdown");
		}
		
	}
	
	/**
	 * Any failure is printed and swallowed so the caller can go on; the field is cleared only when
	 * releaseResources returned normally.
	 */
	public static synchronized void releaseCustomClassLoader() {
		try {
			if(customClassLoader!=null) {
				customClassLoader.releaseResources();
				customClassLoader=null;
			}
		} catch (Throwable t) {
			System.out.println("Problem removing previous version from memory: "+t.getMessage());
		}
	}
	
	/**
	 * clz supplies the protection domain for defined classes and must not be null. cacheInMem and
	 * checkCertficate are handed to the jar files this loader opens.
	 */
	protected jiJarBaseClassLoader(Class clz,URL[] urls,ClassLoader parent,boolean cacheInMem,jiJarFetcher jarFetcher,String parentId,boolean checkCertficate) {
    	super(urls,parent);
		this.jarFetcher=jarFetcher;
		this.checkCertficate=checkCertficate;
		this.parentId=parentId;

		// Any failure while naming the loaders is printed and ignored, so diagnostics never stop
		// construction.
		if (isLog()) {
	        try {
		        if (parent!=null) {
		        	log("Parent Classloader:      " + parent.getClass().getName());
		        }
		        log("System classloader:         " + getSystemClassLoader().getClass().getName());
		        log("Thread Context classloader: " + Thread.currentThread().getContextClassLoader().getClass().getName());
	        } catch (Throwable throwable) {
	        	throwable.printStackTrace();
	        }
		}
        this.cacheInMem=cacheInMem;
        
		// Each prefix ends with a dot, so "java." matches "java.lang.String" but not
		// "javafx.scene.Node".
		systemPackages.add("com.sun.");
		systemPackages.add("java.");
		systemPackages.add("javax.");
		systemPackages.add("sun.");
		systemPackages.add("netscape.");
		systemPackages.add("org.w3c.");
		systemPackages.add("org.xml.");
		systemPackages.add("org.omg.");
		
		// log some info about the jars
        if (urls!=null&&isLog()) {
			if (urls!=null) {
			for (int i = 0; i < urls.length; i++) {
				log(this + ": ClassLoader URL[" + i + "] = " + urls[i]);
			}
			}
		}

		// Read here because findClass passes it to defineClass for every class it defines.
		protectionDomain = clz.getProtectionDomain();

        if (debug) {
			log(this + ": Init protectionDomain " + protectionDomain);
        }

	}
    
    /**
     * Load a given class with the <CODE>JarClassLoader</CODE>.
     *
     * @param className The class name
     */
    public Class<?> loadClass(String className) throws ClassNotFoundException {

        return (loadClass(className, false));

    }

    /**
     * Resolves and load a given class with the <CODE>JarClassLoader</CODE>.
     *
     * @param className The class name.
     * @param resolve <CODE>true</CODE> to resolve the class.
     */
    protected synchronized Class<?> loadClass(String className, boolean resolve)
            throws ClassNotFoundException {

        // A class this loader already defined is returned directly, so each name is defined at
        // most once per loader.
        Class c = findLoadedClass(className);

        if (c != null) {
            return c;
        }

        // Load the class from the parent or the custom loader first, depending on the package

        if (!isParentFirst(className)) {
        	// class should be loaded from custom loader first, and then parent
        	try {
                c = findClass(className);
                if (isLog()) {
                    log("Class " + className + " loaded from custom loader");
                }
              } catch (ClassNotFoundException e) {

                    if(isLogEx()){
                    	log("Cannot find class  " + className + " in custom classloder");
                    }

                    // A veto rethrows the custom loader's own exception without trying the parent.
                    if(isPreventParentClassLoader(className)) {
                    	
                    	if(isLogEx()) {
                    		log("Class  " + className + " not found and cannot be loaded from parent classloader");
                    	}
                    	throw e;
                    }
                    
                    // Attempt to load from parent
                    //
                    if (isLogEx()) {
                        log("Attempting to load Class " + className + " from parent loader");
                    }

                    try {
                        // A failure from the parent is rethrown, and the log message covers both
                        // lookups.
                        c = findBaseClass(className);
                    } catch (ClassNotFoundException e2) {
                        if (isLog()) {
                            log("Could not find class " + className + " in custom classloader or parent: "+e2.toString());
                        }
                        throw e2;
                    }
                    if (isLog()) {
                        log("Class " + className + " loaded from parent loader");
                    }
                }

        } else {

        // Attempt to load from parent first
        try {
            // Parent-first branch: system and system-loader packages try the parent and fall back
            // to the jars only when it fails.
            c = findBaseClass(className);
            if (isLog()) {
                log("Class " + className + " loaded from parent loader (first)");
            }
        } catch (ClassNotFoundException ex) {
            if (isLogEx()) {
                log("Attempting to load Class " + className + " custom loader (first)");
            }

			try {
				c = findClass(className);
			} catch (ClassNotFoundException e) {
                if (isLog()) {
                    log("Could not find class " + className + " in parent or custom classloader: " + e.toString());
                }
                
                throw e;
			}
            if (isLog()) {
                log("Class " + className + " loaded from custom loader (first)");
            }
        }
        }

        if (resolve) {
            resolveClass(c);
        }

        return c;

    }

    /**
     * Precedence is localPackages (custom-first), then systemPackages, then
     * systemClassloaderLocalPackages (both parent-first). Any other name defaults to custom-first.
     * Matching is a plain prefix test on the dotted name.
     */
    protected boolean isParentFirst(String className) {

        for (String pkg:localPackages) {
        	if(className.startsWith(pkg)) {
        		return false;
        	}
        }
        int idx = 0;
        for (String pkg:systemPackages) {
        	if(className.startsWith(pkg)) {
        		return true;
        	}
        }
        for (String pkg:systemClassloaderLocalPackages) {
        	if(className.startsWith(pkg)) {
        		return true;
        	}
        }
        // assume not parent first loading by default
        return false;

    }

    protected abstract boolean isPreventParentClassLoader(String className);

	/**
	 * Find a given base class. This implementation is suitable for Java loading but
	 * may be overriden by class loaders from different SDK's.
	 *
	 * @param className The name of the class to search for.
	 */
	protected Class findBaseClass(String className) throws ClassNotFoundException {

		// With no parent, the system class loader is asked instead.
		if (getParent() == null) {
			return findSystemClass(className);
		} else {
			return getParent().loadClass(className);
		}

	}
	
    /**
     * Find a given resource with the <CODE>JarClassloader</CODE>.
     *
     * @param resourceName The name of the resource to search for.
     */
    public URL getResource(String resourceName) {
        // Uses the same prefix rules as class loading, but resource names use slashes, so
        // "java/lang/Object.class" matches no dotted prefix and is looked up in the jars first.
        URL resURL = null;

        // Load the resource from the parent or the jars first, depending on the package
        if (isParentFirst(resourceName)) {
	        // Attempt to load from parent first
	        resURL = getParent() == null ? ClassLoader.getSystemResource(resourceName) : getParent().getResource(resourceName);
	        if (resURL == null) {
	            // Search this jars
	            resURL = findResource(resourceName);
	        }
        } else {
	        // Attempt to load from this jars first
	        resURL = findResource(resourceName);
	        if (resURL == null) {
            	resURL = getParent() == null ? ClassLoader.getSystemResource(resourceName) : getParent().getResource(resourceName);
	        }
        }
        return resURL;
    }

    /**
     * Finds and loads the class with the specified name from the URL search path.
     *
     * @param className The name of the class to search for.
     */
    public Class<?> findClass(String className) throws ClassNotFoundException {

    	// Bytes come from the jars; loadClassData throws ClassNotFoundException when the class is
    	// absent, so a null result here comes only from a failed privileged retry.
    	Class c=null;

		byte[] ba  = loadClassData(className);
        if (ba != null) {
	        if (isLogEx()) {
	            log(this + ": findClass2 " + className);
	        }
	        try {
	        	Package cpack;
	        	
				// For "a.b.C", package "a.b" is defined with no manifest attributes if it is
				// unknown, so getPackage works for its classes. Classes with no dot are in the
				// default package, and no package is defined for them.
				int lastDot = className.lastIndexOf('.');
				if (lastDot > -1) {
					String packageName = className.substring(0, lastDot);
					cpack = getPackage(packageName);

					if (cpack == null) {
						definePackage(packageName, null, null, null, null, null, null, null);
					}
					
				}
	        	
	        	// Any failure in defineClass, such as a malformed class file, is rethrown as
	        	// ClassNotFoundException, so loadClass can still try its fallback.
	        	c = defineClass(className, ba, 0, ba.length, protectionDomain);
	        	
	        } catch (Throwable t) {
	        	log("Could not load class "+className, t);
	        	throw new ClassNotFoundException("Could not load class "+className, t);
	        }
		
        } else {
        	if (isLogEx()) {
				log(className+" not found in custom space");
        	}
        }

	    return c;
    }
    

    public void setClassLoaderFactory(jiClassLoaderFactory packageName) {
    	factory=packageName;
    }

    
    public jiClassLoaderFactory getClassLoaderFactory() {
    	return factory;
    }
    
	/**
	 * Class names become paths: "a.b.C" becomes "a/b/C.class". Resource names are used as given,
	 * with one leading slash removed.
	 */
	private URL getURL(String objectName,boolean objectIsResource)
	throws IOException {

		if (isLogEx()) {
			log("Looking for: " + objectName + ", isResource = " + objectIsResource);

		}

        URL foundURL = null;
       
        if (!objectIsResource) {
        	// replace . with file separator and add the extension
        	objectName = jiStringReplacer.replace(objectName, ".", "/")+".class";
        }
        
        // Just in case it wasn't removed
        if (objectName.startsWith("/")) {
        	objectName = objectName.substring(1);
        }

		foundURL = searchJarsForName(objectName);

		// Parent fallback for names not found in any jar; the parent's URL is then read by
		// getBytes like a jar entry.
		if(alwaysUseClassloaderForNonSystemPackages) {
			if (foundURL==null) {
				ClassLoader cl=getParent();
				if(isLogEx()) {
					if(cl==null) {
						log("Parent Class loader is null so cannot get byte data from it");
					} else {
						log("Getting objects "+objectName+" bytes from parent classloader");
					}
				}
				if (cl!=null) {
					foundURL = getParent().getResource(objectName); 
				}
			}
		}

        if (foundURL != null) {
            // Got it!
            if ("bundleresource".equals(foundURL.getProtocol())) {
            	// bundleresource URLs are left to the parent classloader
            	if (isLogEx()) {
            		log("Ignoring bundleresource to allow parent classloader to load the class.");
            	}
            	return null;
            }
            if (isLogEx()) {
                log("Found object " + objectName + " - url: " + foundURL.toExternalForm());
            }
        } else {
            if (isLogEx()) {
                log("Can't find object: " + objectName);
            }
        }
		
		return foundURL;

	}
    /**
     * Turns a miss into IOException; findResource catches it and returns null.
     */
    private URL getResourceURL(String resourceName) throws IOException {
    	URL foundURL = getURL(resourceName,true);
    	if (foundURL==null) {
    		throw new IOException("Unable to find resource "+resourceName);
    	}
    	return foundURL;
    }
    
    /**
     * Unlike getJar, this throws when there is no fetcher, so a search that downloads stops with
     * an exception instead of skipping the jar.
     */
    private File fetchJar(URL jarURL,boolean forceDownload) throws IOException {
    	if (jarFetcher!=null) {
    		return jarFetcher.fetchJar(jarURL,forceDownload);
    	}
    	throw new IOException("No fetcher available for jar download");
    }
    
    /**
     * Returns null on a failure or when there is no fetcher; searchJarForName then skips the jar
     * for this pass.
     */
    protected File getJar(URL jarURL) {
    	if (jarFetcher!=null) {
    		try {
				return jarFetcher.getJar(jarURL);
			} catch (IOException e) {
				log("Unable to get JAR",e);
			}
    	} else if(isLog()) {
    		log("No fetcher available for jar retrieval");
    	}
    	return null;
    }
    
	/**
	 * Order matters: the last used jar, then every jar without downloading, then every jar with
	 * downloads. Jars already on disk are searched before any network fetch.
	 */
	protected URL searchJarsForName(String lookingFor) throws IOException {

        URL resURL = null;

        if (lastAccessedJar!=null) {
        	
        	// try the last accessed custom jar first
        	resURL = searchJarForName(lookingFor,false,lastAccessedJar,lastAccessedNoSigningCertificateFiles);
        		
        }

        if (resURL==null) {
        	// search the jars without downloading them
        	resURL = searchJarsForName(lookingFor,false);
	        
	        if (resURL==null) {
	        	
	        	// now download the embedded jar files if necessary
	            resURL = searchJarsForName(lookingFor,true);
	       
	        }
        }
        
        return resURL;
        
    }

	protected URL searchJarsForName(String lookingFor, boolean doDownload) throws IOException {
		return searchClasspathJarsForNameWithIgnore(lookingFor, doDownload, null);
	}

	/**
	 * Jars are searched in getURLs order and the first hit wins; later jars are neither searched
	 * nor opened. jarToIgnore is compared with URL.equals.
	 */
	protected URL searchClasspathJarsForNameWithIgnore(String lookingFor, boolean doDownload, URL jarToIgnore) throws IOException {
		URL resURL = null;
		URL[] downloadableJars = getURLs();
		
		if (downloadableJars != null && downloadableJars.length > 0) {

			if (isLogEx()) {
				StringBuffer sb = new StringBuffer();
				String sep = "";
				for (int i = 0; i < downloadableJars.length; i++) {
					sb.append(sep).append(downloadableJars[i].toExternalForm());
					sep = ", ";
				}
				if (isLogEx()) {
					log("Searching jars " + sb.toString() + " with download: " + doDownload);
				}
			}
			for (int i = 0; i < downloadableJars.length; i++) {
				if (resURL == null) {
					if(jarToIgnore==null || !downloadableJars[i].equals(jarToIgnore)) {
						resURL = searchJarForName(lookingFor, doDownload, downloadableJars[i],null);
					}
				}
			}
		} else {
			if (isLogEx()) {
				log("No downloadable jars to search.");
			}
		}

		if (resURL == null) {
			if (isLogEx()) {
				log("Unable to find (with ignore) " + lookingFor + " in jars - with download: " + doDownload);
			}
		}

		return resURL;
	}

	/**
	 * An archive already in openJars is searched directly with no fetch. Otherwise the jar is
	 * fetched, opened, cached and recorded as last accessed. The list parameter shadows the field
	 * of the same name, which is set from it only on a successful open.
	 */
	protected URL searchJarForName(String lookingFor,boolean doDownload, URL nextJar,List<String> lastAccessedNoSigningCertificateFiles) throws IOException {

		JarClassloaderJarFile jf=null;		
		if(nextJar==null) return null;
		jf = openJars.get(nextJar);
		
		if (jf==null) {
			
			if (isLog()) {
				log("Opening JAR: "+nextJar);
			}
	
			long started = System.currentTimeMillis();
			File fetched = null;
			if (doDownload) {
				try {
					if (isLog()) {
						log("Fetching jar (download): "+nextJar);
					}
					fetched = fetchJar(nextJar,false);
					if (fetched==null) {
						if (isLog()) {
							log("Unable to fetch jar: "+nextJar);
						}
					}
				} catch (IOException io) {
					if (isLog()) {
						log("Couldn't download jar "+nextJar);
					}
					throw io;
				}

			} else {
				if (isLog()) {
					log("Getting jar (no download): "+nextJar);
				}
				fetched = getJar(nextJar);
				if (fetched==null) {
					if (isLog()) {
						log("Unable to get jar (no download): "+nextJar);
					}
				}
			}
			long took = System.currentTimeMillis() - started;
			// A jar that could not be fetched is not cached, so a later call tries to fetch it
			// again.
			if(fetched==null) {
				return null;
			}
			if (isLog()) {
				log("Fetch of " + fetched.getName() + " took " + took + " ms");
			}
	
			String jarName = fetched.getName();
			
			if (isLog()) {
				log("Searching " + jarName + " for " + lookingFor);
			}
	
			// Open the jar. If it is corrupt, opening fails;
			// in that case it is downloaded again and we try a few times.
			boolean found = false;
	
			int retries = 0;
			// A failed open closes the half-opened file, forces a fresh download and tries again,
			// up to three retries. A failing forced download ends the search with its IOException.
			while (retries < 3 && !found) {
				try {
					// Without a fetcher the loop ends at once, jf stays null and the method
					// returns null.
					if (jarFetcher==null) {
						if (isLog()) {
							log("No fetcher available to search");
						}
						break;
					}
					if (searchUncompressedEmbededArchives) {
						jf = new jiZipJarFile(jarFetcher.getStubId(),cacheInMem,this);
					} else {
						jf = new SystemJarFile(this,checkCertficate,lastAccessedNoSigningCertificateFiles);
					}
					long opening = System.currentTimeMillis();
					jf.setSearchUncompressedEmbeddedArchives(this.searchUncompressedEmbededArchives);
					jf.open(fetched);
					// Cached only after open succeeds, so openJars never holds an archive whose
					// open failed.
					openJars.put(nextJar,jf);
					lastAccessedJar=nextJar;
					this.lastAccessedNoSigningCertificateFiles=lastAccessedNoSigningCertificateFiles;
					found = true;
					
				} catch (Throwable e) {
					if (jf!=null) {
						jf.close();
					}
				
					try {
						fetched = fetchJar(nextJar,true);
						retries++;
					} catch (IOException io) {
						if (isLog()) {
							log("Couldn't download jar " + nextJar);
						}
						throw io;
					}
				}
			}
		}

		if (jf!=null) {
			return jf.getURL(lookingFor);
		}
		
		if (isLog()) {
			log("Could not locate " + lookingFor + " in the JAR " + nextJar.getPath());
		}
		
		return null;
	}
    
	/**
	 * Reads the whole stream in 8192-byte chunks into memory and returns null when getURL finds
	 * nothing. Both streams are closed in finally, even after a read error.
	 */
	public byte[] getBytes(String objectName,boolean objectIsResource) throws IOException {

		URL sourceURL = getURL(objectName, objectIsResource);
				
		if (sourceURL!=null) {

			// Snarf the bytes...
			InputStream is = sourceURL.openStream();
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				byte[] buffer=new byte[CLASS_BYTE_READ_BUFFER];
				int read;
				while( (read=is.read(buffer))>-1) {
					bos.write(buffer,0,read);
				}
			} finally {
				bos.close();
		    	is.close();
			}
			return bos.toByteArray();
		} else {
			return null;
		}
	}
    
	
	/**
	 * Finds and loads the resource with the specified name from the URL search
	 * path.
	 *
	 * @param resourceName The name of the resource to search for.
	 */
	public URL findResource(String resourceName) {

		// Any IOException, including a name that was not found, becomes a null result, as
		// ClassLoader.findResource expects.
		try {

			URL resURL = getResourceURL(resourceName);

			if (isLog()) {
				if (resURL == null) {
					log("Resource " + resourceName + " cannot be found.");
				} else {
					log("Resource " + resourceName + " URL is " + resURL);
				}
			}

			return resURL;

		} catch (IOException ioe) {

			if (isLog()) {
				log("Failed to find resource " + resourceName + ": " + ioe.getMessage());
			}

			return null;

		}

	}
	
	/**
	 * Retrieves the class byte data. If reading the data is refused by an
	 * AccessControlException, it is retried inside a privileged action.
	 *
	 * @param className The class name for which we're retrieving bye data.
	 */
	byte[] loadClassData(final String className) throws ClassNotFoundException {
		// AccessControlException extends SecurityException, so its catch must come before the
		// SecurityException catch to reach the privileged retry. If the retry fails, null is
		// returned and findClass returns null. Other checked failures become
		// ClassNotFoundException.
		byte[] classBytes = null;
		
		try {
			classBytes = loadClassDataInternal(className);
		} catch (AccessControlException accessEx) {
			try {
				classBytes = AccessController.doPrivileged(
		                               new PrivilegedExceptionAction<byte[]>() {
		                                    public byte[] run()  throws Exception {
		                                       return loadClassDataInternal(className);
		                                    }
		                               });
			} catch (PrivilegedActionException pae) {
				log("LoadClass: failure using doPriviledged");
				pae.printStackTrace();
        	}
		} catch (ClassNotFoundException cnfe) {
			throw cnfe;
		} catch (SecurityException se) {
			throw se;
		} catch (Exception e) {
			log(className,e);
			throw new ClassNotFoundException("Unable to load class "+className,e);
		}

		return classBytes;

	}

	/**
	 * Internal class data fetcher. This method reads the class data from the source JAR.
	 *
	 * @param className The class name for which we're retrieving bye data.
	 */
    byte[] loadClassDataInternal(String className)  throws IOException,ClassNotFoundException {

		// null from getBytes means not found in any jar or the parent fallback, and is reported as
		// ClassNotFoundException.
		byte[] classBuffer = getBytes(className,false);

		if (classBuffer!=null) return classBuffer;

		throw new ClassNotFoundException(className);

	}

	/**
	 * Always false.
	 */
	public final boolean isClassCacheCorrupt() {
		// no longer applicable
		return false;
	}
	
	public boolean supportsJAR() {
		return true;

	}

	/**
	 * Returns the field whether or not it is set, so null means no factory is registered.
	 */
	public static synchronized jiClassLoaderFactory  getCustomClassLoader() {
		if (customClassLoader!=null){
			return customClassLoader;
		}
		return null;
	}

	public static synchronized void setCustomClassLoader(jiClassLoaderFactory loaderFactory) {
		customClassLoader=loaderFactory;
	}
	
	/**
	 * Fills the shared definitions on first use, then returns each one whose matchJar accepts
	 * jarName. The result is a new list, empty when none match.
	 */
	protected List<CustomClassLoaderClasses> getJarDefinition(String jarName) {
	    List<CustomClassLoaderClasses> list=new ArrayList<CustomClassLoaderClasses>();
	    {
	    	// make sure initialised
	    	initJarDefinitions();
	    	Iterator<CustomClassLoaderClasses> all = jars.values().iterator();
	    	while (all.hasNext()) {
	    		CustomClassLoaderClasses cc = all.next();
	    		if (cc.matchJar(jarName)) {
	    			list.add(cc);
	    		}
	    	}
	    }
	    return list;
	}

	/**
	 * Only an empty map triggers addJars, so if addJars adds nothing it runs again on every call.
	 */
	protected void initJarDefinitions() {
		if (jars.size()==0) {
			addJars(jars);
		}
	}

	protected abstract void addJars(HashMap<String,CustomClassLoaderClasses> map);

}
