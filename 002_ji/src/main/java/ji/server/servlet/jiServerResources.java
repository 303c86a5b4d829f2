/*
 * Finds resources by path, either on the file system in development or on the class path, and
 * keeps a bounded in-memory byte cache of them. The constructor reads the cacheResources,
 * cacheResourcesMaxSize and cacheResourcesMaxItems properties. extractResourceStream serves from
 * the cache when it can. Otherwise it calls extractResourceStreamForCache, then reads the result
 * fully into memory and stores it if the count, size and name limits allow. The cache is keyed by
 * full path, while the allowed-names set is matched against the last path segment.
 */
package ji.server.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;

import ji.io.SizedInputStream;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.res.jiRepository;
import ji.server.util.jiPropertyUtil;
import ji.server.util.jiServerModuleException;
import ji.streamer.servlet.SizeUnitByte;
import ji.util.ServiceException;
import ji.util.jiPropertyMap;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiCryptUtils;

public class jiServerResources {
	private  final long maxCacheableSize;
	private  final int maxItems;
	private final jiLogger logger;
	private final String parentId;
	private final boolean development;
	/**
	 * Null means any name may be cached, and an empty set means none may.
	 */
	private final Set<String> cacheableResources;
	/**
	 * Keyed by the full resource path and shared by concurrent callers.
	 */
	private final Map<String, byte[]> cachedResources = new ConcurrentHashMap<String, byte[]>();
	public jiServerResources(String parentId, jiLogger logger, jiPropertyMap properties) throws ServletException, jiServerModuleException {
		this.parentId = parentId;
		this.logger = logger;
		// Development mode is on when the system property ignorejicheck is "true".
		development = "true".equals(System.getProperty("ignorejicheck"));
		String permittedCaches = properties.getProperty("cacheResources");
		// Because && binds tighter than ||, either an empty property or development mode disables
		// caching. A missing property allows all names, and a list such as "a.js,All" does too.
		// Other entries are kept exactly as written, so " b.js" keeps its space.
		if (permittedCaches != null && permittedCaches.isEmpty() || development) {
			cacheableResources = Collections.unmodifiableSet(new HashSet<String>());
		} else if (permittedCaches != null) {
			boolean all = false;
			String[] resources = permittedCaches.split(",");
			for (String resource : resources) {
				if (resource != null && resource.toLowerCase(Locale.ENGLISH).equals("all")) {
					all = true;
					break;
				}
			}
			if (all) {
				cacheableResources = null;
			} else {
				cacheableResources = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(resources)));
			}
		} else {
			cacheableResources = null;
		}
		// Defaults to 10 MiB.
		maxCacheableSize = jiPropertyUtil.getSize(properties, "cacheResourcesMaxSize", SizeUnitByte.MEBI_BYTES, "10mib", "0",  logger);
		String tmp = properties.getProperty("cacheResourcesMaxItems");
		// Defaults to 20 entries; an unparsable value is logged and the default kept.
		int value = 20;
		if (tmp != null) {
			try {
				value = Integer.parseInt(tmp);
			} catch (Throwable t) {
				jiLogManager.handleException(parentId, t);
			}
		}
		maxItems = value;
	}

	public final SizedInputStream extractResourceStream(String resourcePath) throws IOException, ServiceException {
		if (jiUtil.isEmpty(resourcePath)) {
			return null;
		}
		// Each cache hit returns a new stream over the same shared array.
		byte[] bytes = cachedResources.get(resourcePath);
		if (bytes != null) {
			return new SizedInputStream(new ByteArrayInputStream(bytes), (long) bytes.length);
		}
		SizedInputStream ret = extractResourceStreamForCache(resourcePath);
		if (ret == null) {
			return null;
		}
		long length = ret.getLength();
		// Cheap limit checks on the reported length come before anything is read into memory.
		if (cachedResources.size() >= maxItems) {
			return ret;
		}
		if (length > maxCacheableSize) {
			return ret;
		}
		if (resourcePath == null) {
			return ret;
		}
		// Takes the last path segment, so "web/js/app.js" is checked against the allowed names as
		// "app.js".
		String resourceName = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
		if (cacheableResources != null && !cacheableResources.contains(resourceName)) {
			return ret;
		}
		try {
			byte[] cache;
			// Plain class-path resources are already buffered, so their array is reused without
			// copying.
			if (ret.getUnderlyingStream() instanceof GettableByteArrayInputStream) {
				cache = ((GettableByteArrayInputStream) ret.getUnderlyingStream()).getBuffer();
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					// Any other stream is read fully into memory; a read failure is logged and the
					// resource is treated as not found.
					jiIOUtil.pipe(ret, bos, 1024);
				} catch (IOException e) {
					log("cacheIfAllowed: Failed to read resource with exception: " + resourcePath, e);
					return null;
				}
				cache = bos.toByteArray();
			}
			// Rechecked after reading because the real byte count can differ from the reported
			// length, and other threads may have filled the cache in the meantime.
			if (cache.length > maxCacheableSize || cachedResources.size() >= maxItems) {
				// do nothing this is because the size has changed.
			} else {
				cachedResources.put(resourcePath, cache);
			}
			return new SizedInputStream(new ByteArrayInputStream(cache), (long) cache.length);
		} catch (Throwable e) {
			// fall back to reading the resource without caching
			jiIOUtil.closeQuietly(ret);
			// Already closed here, so it is cleared before the finally block runs.
			ret = null;
			return extractResourceStreamForCache(resourcePath);
		} finally {
			jiIOUtil.closeQuietly(ret);
		}
	}
	/**
	 * Builds two candidate names: the path plus ".v1", and the name from
	 * jiRepository.getV1Filename. The file system is tried only in development mode when the
	 * second name is absolute, in the order ".v1" file, repository file, plain file. Whatever that
	 * misses falls through to the class path.
	 */
	private final SizedInputStream extractResourceStreamForCache(String resourcePath) throws IOException, ServiceException {
		String resourceCA = resourcePath + "." + "v1";
		File ca = new File(resourceCA);
		String v1Filename = jiRepository.getV1Filename(resourcePath);
		File cb = new File(v1Filename);
		InputStream stream = null;
		Long length = null;
		// if using a file system path first.
		if (cb.isAbsolute() && development) {
			// Any ".." in the path is rejected, including names such as "a..b.js".
			validateSourceFilePath(resourcePath);
			try {
				log("extractResourceStream: Development Method being attempted: " + resourcePath);
				if (ca.exists() && ca.canRead()) {
					stream = new FileInputStream(ca);
					length = ca.length();
					stream = new jiCryptUtils.UncryptInputStream(stream, false, 16 * 1024);
					log("extractResourceStream: Development Method found ca file");
				}
				if (stream == null) {
					log("extractResourceStream: Development Method attempt cb file: " + cb.getAbsolutePath());
					if (cb.exists() && cb.canRead()) {
						stream = new FileInputStream(cb);
					    // No length is recorded for the repository file.
					    length = null;
						stream = new jiCryptUtils.UncryptInputStream(stream, false, 16 * 1024);
						log("extractResourceStream: Development Method found cb file: " + cb.getAbsolutePath());
					} else {
						log("extractResourceStream: Development Method attempt cb file failed: " + cb.exists() + ", " + cb.canRead());
					}
				}
				if (stream == null) {
					log("extractResourceStream: Development Method attempt unc file: " + resourcePath);
					File f = new File(resourcePath);
					if (f.exists() && f.canRead()) {
						stream = new FileInputStream(f);
						length = f.length();
						log("extractResourceStream: Development Method found unc file: " + f.getAbsolutePath());
					} else {
						log("extractResourceStream: Development Method attempt unc file failed: " + f.exists() + ", " + f.canRead());
					}
				}
				if (stream == null) {
					log("extractResourceStream: Development Method failed: " + resourcePath);
				} else {
					SizedInputStream ret = new SizedInputStream(stream, length);
					log("extractResourceStream: Development Method succeeded: " + resourcePath);
					return ret;
				}
			} catch (Exception e) {
				jiIOUtil.closeQuietly(stream);
				stream = null;
				log("extractResourceStream: Development Method failed to read resource with exception: " + resourcePath, e);
			}				
		} 
		try {
			log("extractResourceStream: Default Method being attempted: " + resourcePath);
			// The path must equal its normalized URI form, so "a/./b.js" or "x/../b.js" is
			// rejected before any lookup.
			validateSourceURIPath(resourcePath);
			// Class-path order mirrors the file-system order: ".v1" name, repository name, then
			// the plain path.
			stream = getClass().getClassLoader().getResourceAsStream(resourceCA);
			if (stream == null) {
				stream = getClass().getClassLoader().getResourceAsStream(v1Filename);
				if (stream != null) {
					log("extractResourceStream: Development Method found cb file");
				}
			} else {
				log("extractResourceStream: Default Method found ca file");
			}
			if (stream != null) {
				stream = new jiCryptUtils.UncryptInputStream(stream, false, 16 * 1024);
			} else {
				stream = getClass().getClassLoader().getResourceAsStream(resourcePath);
				if (stream != null) {
					// available() only sizes the initial buffer; anything negative or over 1 MiB
					// falls back to 16 KiB, and the buffer grows while piping.
					int size = stream.available();
					if (size < 0 || size > 1024 * 1024) {
						size = 16 * 1024;
					}
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
						jiIOUtil.pipe(stream, baos, size);
						jiIOUtil.closeQuietly(stream);
						byte[] b = baos.toByteArray();
						stream = new  GettableByteArrayInputStream(b);
						length = (long) b.length;
					} catch (OutOfMemoryError e) {
						log("extractResourceStream: Default Method failed to get file length of non-crypted: " + e.getMessage());
					}
					log("extractResourceStream: Default Method found unc file");
				}
			}
			if (stream != null) {
				SizedInputStream ret = new SizedInputStream(stream, length);
				log("extractStreamResource: Default Method succeeded: " + resourcePath);
				return ret;
			} else {
				log("extractStreamResource: Default Method Failed to read resource: " + resourcePath);
				return null;
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			if (stream != null) {
				jiIOUtil.closeQuietly(stream);
			}
		}
		return null;
	}
	private void validateSourceFilePath(String resourcePath) throws ServiceException {
		if (resourcePath.contains("..")) {
			throw new ServiceException("Invalid source request: " + resourcePath);
		}
	}
	private void validateSourceURIPath(String resourcePath) throws ServiceException {
		URI uri;
		try {
			uri = new URI(resourcePath);
		} catch (URISyntaxException e) {
			throw new ServiceException("Invalid URI for " + resourcePath);
		}
		if (!uri.normalize().toString().equals(resourcePath)) {
			throw new ServiceException("Invalid source request: " + resourcePath);
		}
	}
	private void log(String msg) {
		// Plain messages are written only when resource tracing is on.
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RESOURCE)) {
			logger.log(msg);
		}
	}
	private void log(String msg, Throwable t) {
		// Falls back to jiLogManager when no logger was supplied.
		if (logger != null) {
			logger.log(msg, t);
		} else {
			jiLogManager.handleException(parentId, t);
		}
	}
	/**
	 * Exposes the protected buffer so extractResourceStream can cache the array without copying
	 * it.
	 */
	private class GettableByteArrayInputStream extends ByteArrayInputStream {

		public GettableByteArrayInputStream(byte[] buf) {
			super(buf);
		}
		
		public byte[] getBuffer() {
			return buf;
		}
	}
}
