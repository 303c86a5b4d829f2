/*
 * Keeps a registry of document info entries for one cache root, along with the temp files behind
 * them. create hands out one shared instance per servlet context and root, and first empties the
 * root when cleanSweep is set or the ver.dat check fails. The constructor fills the
 * DocumentRegistry from disk, then starts a daemon CacheExpiryThread. Every lookup passes the
 * incoming URL through getCacheDocURL, so keys match no matter which ignored parameters a request
 * carries. Entries are read or changed only under the registry's per-key lock, released in finally
 * blocks. releaseResources stops the expiry thread and the executor, and fails if any handler is
 * still in use.
 */
package ji.streamer.cache;

import com.ibm.dv.server.cache.FileResourceHandler;
import com.ibm.dv.server.cache.FileResourceHandlerUtil;
import com.ibm.dv.server.cache.ResourceHandlerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import ji.logging.TraceLogger;
import ji.logging.TraceLoggerLocal;
import ji.logging.jiLogger;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiServerModuleException;
import ji.streamer.cache.DocumentRegistry.DocInfoInternalEntry;
import ji.streamer.servlet.documents.DocInfoInternal;
import ji.streamer.servlet.jiDocInfo;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiPropertyMap;
import ji.util.jiURLParameterUtil;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Manages temporary files associated with each
 * viewing session. Deletes temp files and cached
 * session files when server is shutdown or an
 * inactive session expires.
 */
public class DocInfoCache implements DocCache {
	
	/**
	 * An empty array with two jobs: it is the monitor shared by create and releaseResources, and
	 * it is the sentinel stored in the context attribute while an instance is being built. Waiters
	 * compare it by identity.
	 */
	private final static Object[] INITIALISING_CACHE_MANAGER = new Object[]{};
	
	/**
	 * Shared by every instance; getResourceHandler builds each handler through it.
	 */
	private static final ResourceHandlerFactory resourceHandlerFactory = ResourceHandlerFactory.get();

	private final DocumentRegistry docRegistry;

	private final File root;
	private final TraceLogger logger;
	private final jiPropertyMap properties;
	private final jiDocInfo.DocInfoCreator<? extends DocInfoInternal> infoCreator;
	/**
	 * A single-thread scheduled pool using DiscardPolicy, so a task offered after shutdown is
	 * dropped without an exception. It is handed to registry population and to every resource
	 * handler.
	 */
	private final ScheduledExecutorService EXECUTOR;
	
	private final CacheExpiryThread expiryThread;

	DocInfoCache(File root,
			long docInMemoryLifeMs,
			long maxAgeSinceLastViewed,
			long maxSpace,
			long minSpaceRequired,
			jiLogger logger,
			jiPropertyMap prop,
			long docLifeMs,
			jiDocInfo.DocInfoCreator<? extends DocInfoInternal> infoCreator,
			boolean withExpiry){
		this.docRegistry = new DocumentRegistry();
		this.root = root;
		this.logger = new TraceLoggerImpl(logger, "DocInfoCache.", jiLogManager.TraceParameter.TRACE_CACHE);
		this.properties = prop;
		// Only the whole property string is trimmed, so a space after a comma stays part of the
		// next name. The default list holds just security_token.
		this.ignoreParamList = properties.getProperty("docParamsToIgnore",
											        "security_token").trim().split(",");
		this.infoCreator = infoCreator; 
		EXECUTOR = new ScheduledThreadPoolExecutor(1,
				new ThreadPoolExecutor.DiscardPolicy());

		try {
			// A failure here is only logged; construction goes on with whatever entries were
			// loaded before it.
			FileResourceHandler.populateDocRegistryFromFileSystem(root, true, infoCreator, logger, docRegistry, EXECUTOR);
		} catch (Exception x) {
			logger.log("Unable to populate in-memory document registry", x);
		}

		// Watches root/docstore/docs. As a daemon thread it does not keep the JVM alive.
		expiryThread = new CacheExpiryThread(docInMemoryLifeMs, this,
				new File(new File(root,"docstore"),"docs"), maxAgeSinceLastViewed, maxSpace, minSpaceRequired, logger, docLifeMs, withExpiry);
		expiryThread.setDaemon(true);
		expiryThread.start();
	}

	/**
	 * A live key view of the registry's concurrent map, so entries added or removed during
	 * iteration may or may not appear.
	 */
	Iterator<String> getCachedDocumentIds(){
		return docRegistry.keyIterator();
	}

	@Override
	public boolean purgeResources(final String docId){
		boolean success;

		logger.traceLog(()->("invalidate: "+docId));
		success = false;
		String key = getCacheDocURL(docId);
		// With add set to true, a missing key gets a fresh empty entry. The finally block below
		// then drops it, because unlock removes an entry whose docInfo is null at its last hold.
		final DocInfoInternalEntry entry = docRegistry.tryLock(key, true);
		if (entry != null) {
			try {

				// Set before any work and cleared in the inner finally, so the logger used by
				// TraceLoggerLocal.log below does not outlive this call.
				TraceLoggerLocal.setLogger(logger);

				DocInfoInternal docInfo = entry.getDocInfo();

				if(docInfo != null){
					success = true;
					try {
						logger.traceLog(()->("Removing cached resources for "+docId));
						// The three named sources are released before removeAll(true) deletes the
						// document's resources.
						docInfo.getResourceHandler().releaseDocumentSource(ResourceKey.DOCUMENT);
						docInfo.getResourceHandler().releaseDocumentSource(ResourceKey.ANNOTFILE);
						docInfo.getResourceHandler().releaseDocumentSource(ResourceKey.AUTOREDACTFILE);
						docInfo.getResourceHandler().removeAll(true);
					} catch (Exception x) {
						logger.log(null, x);
					}

					TraceLoggerLocal.log(()->("Removed " + docInfo));

				} else {
					logger.traceLog(()->("No doc info found for "+docId));
				}
			} finally {

				try {
					// remove clears docInfo first, so the unlock that follows also takes the key
					// out of the map.
					docRegistry.remove(key);
					docRegistry.unlock(entry);
				} finally {
					TraceLoggerLocal.clearLogger();
				}
			}
		} else {
			logger.traceLog(()->("Failed to get lock for "+docId));
		}
		
		return success;
	}

	public void addToRegistry(File dir) {
		logger.traceLog(()->("addToRegistry: "+dir.getName()));
		FileResourceHandler.addToRegistryFromDisc(true, infoCreator, logger, docRegistry, EXECUTOR, dir);
	}

	@Override
	public DocInfoInternal retrieveFromRegistry(String docURL,boolean withAdd){
		logger.traceLog(()->("retrieveFromRegistry: "+docURL+"; withAdd="+withAdd));

		if (docURL == null) return null;

		String key = getCacheDocURL(docURL);
    	// Blocks until no other thread holds this key.
    	DocInfoInternalEntry entry = docRegistry.lock(key, withAdd);
    	try {
    		if(!withAdd){
    			return entry == null ? null : entry.getDocInfo();
    		}
	    	if (entry.getDocInfo() == null) {
	    		try {
	    			ResourceHandler resourceHandler = getResourceHandler(key);
	    			jiDocInfo docInfo = resourceHandler.getMetaData(ResourceMetadataKey.DOC_INFO, logger);
	    			DocInfoInternal di;
	    	    	if(docInfo == null) {
	    				// In this case we may be getting it from the cache file only
		    	    	di = infoCreator.createDocInfo(key, resourceHandler);
	    	    	} else {
	    	    		di = infoCreator.createDocInfo(docInfo, resourceHandler);
	    	    	}
	        		entry.setDocInfo(di);
	    		} catch (IOException e) {
	    			// The entry keeps a null docInfo, so the unlock in finally removes it and a
	    			// later call tries again.
	    			logger.traceLog(()->("Unable to create a resource handler for " + key));
	    		}
	    	}
        	return entry == null ? null : entry.getDocInfo();
    	} finally {
    		if(entry != null) {
    			// At the last hold, unlock drops the entry if its docInfo is still null.
    			docRegistry.unlock(entry);
    		}
    	}
	}

	@Override
	public void putInRegistry(String key, String url, DocInfoInternal docInfoInt){
		logger.traceLog(()->("putInRegistry: "+key+"; "+url+"; "+docInfoInt));
		boolean withAdd = true;
		
		String docURL = getCacheDocURL(url);
		DocInfoInternalEntry entry = docRegistry.lock(docURL, withAdd);
    	try {
    		entry.setDocInfo(docInfoInt);
    	} finally {
    		docRegistry.unlock(entry);
    	}
	}

	@Override
	public synchronized void releaseResources(ServletContext context) throws IOException {

		synchronized (INITIALISING_CACHE_MANAGER) {
			context.removeAttribute("galranixCacheManager_" + root.getAbsolutePath());
			
			if (!expiryThread.isFinished() && expiryThread.isAlive()) {
				expiryThread.finish();
			}
			
			// shutdownNow returns the queued tasks that never started. They run here on the
			// caller's thread so their work still happens. A task that throws stops the rest.
			List<Runnable> remainingTasks = EXECUTOR.shutdownNow();
			
			// Clean up remaining tasks
			try {
				for (Runnable r: remainingTasks) {
					r.run();
				}
			} catch (Throwable t) {
				logger.log("", t);
			}
			
			try {
				// Waits up to 10 seconds for a task that was already running. The result is
				// ignored.
				EXECUTOR.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				logger.log("", e);
			}

			try {
				// join returns at once if the thread has already ended.
				expiryThread.join();
			} catch (InterruptedException e) {
				logger.log("", e);
			}
			
			// Runs last, after all background work has stopped. It may throw IOException to the
			// caller.
			checkForInUseFiles();
		}
		
	}

	public static DocInfoCache create(ServletContext context, boolean cleanSweep, File cacheTmpRoot, String repositoryVersion, jiLogger logger,
			jiLogger errorLogger, boolean isV3,
			jiPropertyMap prop,
			long docInMemoryLifeMs,
			long maxAgeSinceLastViewed,
			long maxSpace,
			long minSpaceRequired,
			long docLifeMs,
			jiDocInfo.DocInfoCreator<? extends DocInfoInternal> infoCreator,
			boolean withExpiry) throws jiServerModuleException {
		// The same attribute name that releaseResources removes.
		final String managerId = "galranixCacheManager_" + cacheTmpRoot.getAbsolutePath();
		synchronized (INITIALISING_CACHE_MANAGER) {
			Object obj = context.getAttribute(managerId);
			// While another thread is building this instance, wait releases the monitor. Example:
			// thread A stores the sentinel and thread B waits. If A then throws, A's finally
			// removes the attribute and notifies, and B finds null and throws
			// NullPointerException.
			while (obj == INITIALISING_CACHE_MANAGER) {
				try {
					INITIALISING_CACHE_MANAGER.wait();
				} catch (InterruptedException e) {
					// Check the object again in the loop
				}
				obj = context.getAttribute(managerId);
				if (obj == null) {
					throw new NullPointerException(managerId + " is null due to a previous failure.");
				}
			}
			if (obj instanceof DocInfoCache) {
				return (DocInfoCache)obj;
			}

			// The sentinel is stored before the slow disk work, so other callers block instead of
			// building a second instance.
			context.setAttribute(managerId, INITIALISING_CACHE_MANAGER);

			try {
				// When cleanSweep is set, the short-circuit skips the version check, which could
				// otherwise delete ver.dat.
				if(cleanSweep || isCacheVersionOutOfDate(cacheTmpRoot, repositoryVersion, prop, logger, errorLogger, isV3)) {
					if (logger != null) {
						if (cleanSweep) {
							logger.log("Emptying cache files");
						} else {
							logger.log("Emptying cache files due to version change");
						}
					}
					// A non-null result is an error report. It aborts startup rather than running
					// on a partly emptied root.
					String emptyDirResults = FileResourceHandlerUtil.emptyTempDir(cacheTmpRoot, true);
					if (emptyDirResults != null) {
						errorLogger.log("Unable to remove all files from " + cacheTmpRoot + ". Please ensure that this location, specified by the 'cacheRoot' parameter, is exclusively used by a single server.");
						errorLogger.log(emptyDirResults);
						throw new jiServerModuleException(jiMsgConstants.serverGenericStartError);
					}

					// write current ver to config file
					if (!writeCacheVersion(cacheTmpRoot, prop, repositoryVersion, isV3, errorLogger)) {
						errorLogger.log("There was a problem writing the document cache version");
						throw new jiServerModuleException(jiMsgConstants.serverGenericStartError);
					}
				}

				DocInfoCache docCache = new DocInfoCache(cacheTmpRoot, docInMemoryLifeMs, maxAgeSinceLastViewed, maxSpace, minSpaceRequired, logger, prop, docLifeMs, infoCreator, withExpiry);
				context.setAttribute(managerId, docCache);
				return docCache;
			} finally {
				// The sentinel is still present only if construction failed. It is removed so
				// waiters see null instead of waiting forever.
				if (context.getAttribute(managerId) == INITIALISING_CACHE_MANAGER) {
					context.removeAttribute(managerId);
				}
				// Notify any waiting threads that the initialising attribute has been
				// replaced or removed and they can continue
				INITIALISING_CACHE_MANAGER.notifyAll();
			}
		}
	}

	/**
	 * Check the version of the cached documents is equal to the
	 * required version.
	 *
	 * @return true if the cache is out of date and must be emptied
	 */
	private static boolean isCacheVersionOutOfDate(File cacheTmpRoot, String repositoryVersion, jiPropertyMap prop,
			jiLogger logger, jiLogger errorLogger, boolean isV3) {

		// Starts as true and becomes false only when ver.dat loads, its version equals
		// repositoryVersion, e is true, op (default true) equals isV3, and the prototypes are
		// unchanged. Example: matching version with e=true, op=false and isV3=true stays out of
		// date.
		boolean cacheVersionOutOfDate = true;

		try {
			BufferedReader r = null;
			try {
				File verFile = new File(new File(cacheTmpRoot, "docstore"), "ver.dat");

				if (verFile.exists()) {
					jiCaseInsensitivePropertyMap props = new jiCaseInsensitivePropertyMap();
					
					boolean propsLoaded = false;
					// This call sits outside the inner try, so a file that vanishes after exists()
					// throws to the outer IOException catch and is treated as out of date.
					InputStream propsInputStream = new FileInputStream(verFile);
					try {
						props.load(propsInputStream);
						propsLoaded = true;
					} catch (FileNotFoundException e) {
						errorLogger.log("Could not find properties configuration file at " + verFile.getAbsolutePath());
					} catch (IOException e) {
						errorLogger.log("Error reading properties configuration file at " + verFile.getAbsolutePath() + " " + e.getMessage());
					} finally {
						if (propsInputStream != null) {
							propsInputStream.close();
						}
					}
					
					// Getting the properties went wrong
					if (!propsLoaded) {
						errorLogger.log("problem loading document repository version file missing");
					} else {
						try {
							// get the version string
							String versionFromConfigString = props.getProperty("version");


							// compare with the version file.
							if (repositoryVersion.equals(versionFromConfigString)) {

								if (logger != null) {
									logger.log("Cache version on disc=" + versionFromConfigString + ", current version=" + repositoryVersion);
								}

								// if same then remove cleanSweep
								boolean containsCleanSweep = props.getBooleanProperty("e", false);
								boolean isMultipartSupported = props.getBooleanProperty("op", true);

								if (containsCleanSweep && (isMultipartSupported == isV3)) {
									cacheVersionOutOfDate = false;
								}
							} else {
								errorLogger.log("document repository version file contains invalid data");
							}

							// if prototypes have been changed cache needs to be refreshed
							cacheVersionOutOfDate |= isCachedPrototypesChanged(prop, props, errorLogger);
						} catch (NumberFormatException ex) {
							errorLogger.log("document repository version file contains invalid data");
						} catch (InvalidPrototypeConfigurationException e) {
							errorLogger.log("Prototype configuration is inavlid, clearing cache.", e);
						}
					}

					// An out-of-date version file is removed
					if (cacheVersionOutOfDate) {
						// Deleting the file means a failed startup will not trust it on the next
						// attempt.
						verFile.delete();
					}
				} else {
					errorLogger.log("document repository version file missing");
				}
			} finally {
				if (r != null) {
					r.close();
				}
			}
		} catch (IOException e) {
			// the cache is treated as out of date
		}
		return cacheVersionOutOfDate;
	}

	/**
	 * Checks whether the prototypes for the cache affecting prototypes have
	 * been changed or not.
	 *
	 * @return true if these have been changed, otherwise false
	 */
	public static boolean isCachedPrototypesChanged(jiPropertyMap prop, jiCaseInsensitivePropertyMap props, jiLogger logger) throws InvalidPrototypeConfigurationException {
		boolean cacheVersionOutOfDate = false;

		// Comparison is order-sensitive through Arrays.equals. The loop stops at the first
		// prototype that differs.
		for (CacheAffectingPrototype prototype: CacheAffectingPrototype.values()) {
			MultiplePrototypeRegexHandler current = new MultiplePrototypeRegexHandler(prop, prototype.getKey(), null, logger);
			MultiplePrototypeRegexHandler existing = new MultiplePrototypeRegexHandler(props, prototype.getKey(), null, logger);
			if (!(Arrays.equals(current.getPrototypes(), existing.getPrototypes()))) {
				cacheVersionOutOfDate = true;
				break;
			}
		}
		return cacheVersionOutOfDate;
	}

	/**
	 * Store current prototypes inside the props object
	 */
	public static void storePrototypes(jiPropertyMap prop, Properties configProps, jiLogger logger) {

		for (CacheAffectingPrototype prototype: CacheAffectingPrototype.values()) {
			MultiplePrototypeRegexHandler current = null;
			try {
				current = new MultiplePrototypeRegexHandler(prop, prototype.getKey(), null, logger);
			} catch (InvalidPrototypeConfigurationException e) {
				// An invalid configuration is logged, and that prototype is left out of the file.
				logger.log("prototype setup is invalid for prototype: " + prototype.getKey());
			}
			if (current != null) {
				// When contains is false, values are written as key1, key2 and so on. Otherwise
				// every value goes to the bare key, so with several prototypes only the last one
				// survives.
				boolean isSingle = !prop.contains(prototype.getKey());
				String[] prototypes = current.getPrototypes();
				for (int i = 0; i < prototypes.length; i++) {
					String prototypeString = prototypes[i];
					String finalPrototypeProp = "";
					if (isSingle) {
						finalPrototypeProp = (i + 1) + "";
					}

					configProps.put(prototype.getKey() + finalPrototypeProp, prototypeString);
				}
			}
		}
	}

	/**
	 * Write to a file in the cache location the current cache version
	 *
	 * @param cacheTmpRoot  the root dir of the cache
	 * @param repositoryVersion the current repository version
	 *
	 * @return true if was able to write the ver.dat file, otherwise false
	 */
	private static boolean writeCacheVersion(File cacheTmpRoot, jiPropertyMap prop, String repositoryVersion, boolean isV3, jiLogger logger) {
		try {
			OutputStream outStream = null;
			try {
				File verFile = new File(new File(cacheTmpRoot, "docstore"), "ver.dat");
				if (!verFile.getParentFile().exists()) {
					// The docstore directory may not exist after emptyTempDir, so it is created
					// first.
					verFile.getParentFile().mkdirs();
				}

				Properties configProperties = new Properties();
				configProperties.put("version", repositoryVersion);
				// This e=true marker is what isCacheVersionOutOfDate reads as containsCleanSweep.
				configProperties.put("e", "true");
				configProperties.put("op", isV3 + "");

				storePrototypes(prop, configProperties, logger);

				// The stream is assigned inside the call so the finally block can close it. Any
				// IOException makes this method return false.
				configProperties.store(outStream = new FileOutputStream(verFile), null);
				return true;
			} finally {
				if (outStream != null) {
					outStream.close();
				}
			}
		} catch (IOException e) {
			logger.log("couldn't create version file: ", e);
			return false;
		}
	}

	@Override
	public ResourceHandler getResourceHandler(String docURL) throws IOException {
		logger.traceLog(()-> "getResourceHandler: " + docURL);
		final String key = getCacheDocURL(docURL);
		return resourceHandlerFactory.getResourceHandler(key, properties, logger, root, EXECUTOR);
	}

	private void checkForInUseFiles() throws IOException {

		Iterator<String> docIterator = getCachedDocumentIds();
		List<CacheExpirable> notPurged = new ArrayList<>();
		while (docIterator.hasNext()) {

			// withAdd is true here, so an entry without doc info is rebuilt from disk before its
			// handler is checked.
			final DocInfoInternal di = retrieveFromRegistry(docIterator.next(), true);
			ResourceHandler rh = di.getResourceHandler();
			if (rh instanceof CacheExpirable) {
				boolean inUse = ((CacheExpirable)rh).isInUse();
				if (inUse) {
					notPurged.add((CacheExpirable)rh);
				}
			}
		}
		
		// Each handler still in use is traced with its document id and filename, then one
		// IOException reports them all.
		if (notPurged.size() > 0) {
			for (CacheExpirable docInfoInt : notPurged) {
				final jiDocInfo docInfo = ((ResourceHandler)docInfoInt).getMetaData(ResourceMetadataKey.DOC_INFO, logger);
				logger.traceLog(()-> "Resource left open " + docInfo.getDocumentId() + ": " + docInfo.getFilename());
			}
			throw new IOException("Document resources have been left open");
		}
	}
	
	/**
	 * Assigned once, in the constructor.
	 */
	private String[] ignoreParamList;

	private String getCacheDocURL(String url){
		String key = url;
		String[] ignoreParams = ignoreParamList;
		// Each ignored name is applied in turn. A multi-line key is handled line by line, and only
		// lines containing the name are changed.
		for (String s: ignoreParams) {
			String[] lines = key.split("\n");

			if (lines.length > 1) {
				// Each line is rebuilt with a trailing newline. Example: "u1\nu2" becomes
				// "u1\nu2\n". Because split drops trailing empty strings, later passes do not add
				// more newlines.
				key = "";
				for(String line: lines) {
					String l;

					if (line.contains(s)) {
						l = jiURLParameterUtil.removeAllParameter(line, s)+"\n";
					} else {
						l = line+"\n";
					}
					key += l;
				}
			} else {
				key = jiURLParameterUtil.removeAllParameter(key,s);
			}
		}
		
		final String cacheKey = key;
		logger.traceLog(()-> "cached doc key: " + cacheKey);
		return key;
	}
}
