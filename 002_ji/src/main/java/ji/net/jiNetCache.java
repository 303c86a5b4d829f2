package ji.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import ji.document.jiAttachmentData;
import ji.document.jiAttachmentSource;
import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.io.jiIOUtil;
import ji.res.jiRepository;
import ji.util.jiConnectionUtil;
import ji.util.jiUtil2;
import ji.v1event.jiDocumentEvent;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * Fetches documents, pages and resources for a viewer and keeps them in its cache folder.
 * A fetch records what the server said about the file (MIME type, custom parameters, server
 * version, error, time) and the network timings, which the caller reads afterwards. A file
 * already cached is served from the cache when the caller allows it.
 */
public class jiNetCache implements AttachmentReceiver
{
	/** Options a request carries to the viewer's server (extra headers). */
	public interface jiServerRequestOptions
	{
		void initConnection(URLConnection connection);
	}

	private static final String CACHE_DIR = "netcache";
	private static final String CUSTOM_PARAM_HEADER = "X-Custom-Param";
	private static final int MAX_CUSTOM_PARAMS = 256;

	/** Cached files of each viewer: address to local path. */
	private static final Map<String, Map<String, String>> cachedFiles = new ConcurrentHashMap<String, Map<String, String>>();
	/** Extended data of each viewer: address to data. */
	private static final Map<String, Map<String, jiExtendedFileData>> extendedData = new ConcurrentHashMap<String, Map<String, jiExtendedFileData>>();
	private static long nextKey = System.currentTimeMillis();

	private final String parentId;
	private final List<jiStatusListener> listeners = new CopyOnWriteArrayList<jiStatusListener>();
	private final List<jiDocumentListener> documentListeners = new CopyOnWriteArrayList<jiDocumentListener>();

	private String mimeType;
	private String fullMimeType;
	private String content;
	private String customParameters;
	private String timeType;
	private String serverError;
	private String serverVersion;
	private String serverUserVersion;
	private String lastReadingMessage;
	private long startNetworkTime;
	private long totalNetworkTime;
	private long networkByteCount;
	private long fileChecksum = -1;
	private boolean lastFileCached;
	private boolean calculateFileChecksum;
	private boolean alwaysShowProgress;
	private boolean hideRetrievalText;
	private volatile boolean aborting;
	private volatile boolean wasAborted;
	private volatile boolean busy;
	private URL currentDocURL;

	public jiNetCache(String parentId)
	{
		this.parentId = parentId;
	}

	public final String getParentId()
	{
		return parentId;
	}

	// ------------------------------------------------------------------ listeners

	public final void addjiStatusListener(jiStatusListener l)
	{
		if (l != null && !listeners.contains(l))
		{
			listeners.add(l);
		}
	}

	public final void removejiStatusListener(jiStatusListener l)
	{
		listeners.remove(l);
	}

	public final void fireStatusChanged(jiStatusEvent e)
	{
		for (jiStatusListener l : listeners)
		{
			try
			{
				l.statusChanged(e);
			}
			catch (Exception ex)
			{
				jiLogManager.handleException(parentId, ex);
			}
		}
	}

	public final void addDocumentListener(jiDocumentListener l)
	{
		if (l != null && !documentListeners.contains(l))
		{
			documentListeners.add(l);
		}
	}

	public final void removeDocumentListener(jiDocumentListener l)
	{
		documentListeners.remove(l);
	}

	/** Tells the document listeners about the change. */
	public final void fireStatusChanged(jiDocumentEvent e)
	{
		for (jiDocumentListener l : documentListeners)
		{
			try
			{
				l.documentChanged(e);
			}
			catch (Exception ex)
			{
				jiLogManager.handleException(parentId, ex);
			}
		}
	}

	private void status(jiStatusListener extra, int id, String text, int percent)
	{
		jiStatusEvent e = new jiStatusEvent(this, id, text, percent, hideRetrievalText);
		fireStatusChanged(e);
		if (extra != null && !listeners.contains(extra))
		{
			extra.statusChanged(e);
		}
	}

	// ------------------------------------------------------------------ settings

	public final void setCalculateFileChecksum(boolean calculate)
	{
		calculateFileChecksum = calculate;
	}

	public final void setAlwaysShowProgress(boolean always)
	{
		alwaysShowProgress = always;
	}

	public final void setHideRetievalText(boolean hide)
	{
		hideRetrievalText = hide;
	}

	public final boolean isHideRetrievalText()
	{
		return hideRetrievalText;
	}

	public final void abortStart()
	{
		aborting = true;
	}

	public final void abortEnd()
	{
		aborting = false;
	}

	public final boolean isAborted()
	{
		return wasAborted;
	}

	public final void setWasAborted(boolean aborted)
	{
		wasAborted = aborted;
	}

	/** Waits while a fetch of this cache is running. */
	public final synchronized void waitForNet()
	{
		while (busy)
		{
			try
			{
				wait(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	// ------------------------------------------------------------------ results of the last fetch

	public final String getMimeType()
	{
		return mimeType;
	}

	public final String getFullMimeType()
	{
		return fullMimeType;
	}

	/** The content header (Content-Disposition) of the last fetch. */
	public final String getContent()
	{
		return content;
	}

	public final String getCustomParameters()
	{
		return customParameters;
	}

	public final String getTimeType()
	{
		return timeType;
	}

	public final String getServerError()
	{
		return serverError;
	}

	public final String getServerVersion()
	{
		return serverVersion;
	}

	public final String getServerUserVersion()
	{
		return serverUserVersion;
	}

	public final long getStartNetworkTime()
	{
		return startNetworkTime;
	}

	public final long getTotalNetworkTime()
	{
		return totalNetworkTime;
	}

	public final long getNetworkByteCount()
	{
		return networkByteCount;
	}

	/** The CRC32 of the last file fetched when checksums are on; -1 otherwise. */
	public final long getFileChecksum()
	{
		return fileChecksum;
	}

	public final boolean isLastFileCached()
	{
		return lastFileCached;
	}

	public final String getLastReadingMessage()
	{
		return lastReadingMessage;
	}

	public final URL getCurrentDocURL()
	{
		return currentDocURL;
	}

	// ------------------------------------------------------------------ cache

	private Map<String, String> files()
	{
		String key = parentId == null ? "" : parentId;
		Map<String, String> map = cachedFiles.get(key);
		if (map == null)
		{
			map = Collections.synchronizedMap(new LinkedHashMap<String, String>());
			Map<String, String> old = ((ConcurrentHashMap<String, Map<String, String>>) cachedFiles).putIfAbsent(key, map);
			if (old != null)
			{
				map = old;
			}
		}
		return map;
	}

	private Map<String, jiExtendedFileData> extended()
	{
		String key = parentId == null ? "" : parentId;
		Map<String, jiExtendedFileData> map = extendedData.get(key);
		if (map == null)
		{
			map = new ConcurrentHashMap<String, jiExtendedFileData>();
			Map<String, jiExtendedFileData> old = ((ConcurrentHashMap<String, Map<String, jiExtendedFileData>>) extendedData).putIfAbsent(key, map);
			if (old != null)
			{
				map = old;
			}
		}
		return map;
	}

	private static synchronized long newKey()
	{
		return nextKey++;
	}

	/** The file name ending that marks files cached for this viewer. */
	public static String getFilenamePostFix(String parentId)
	{
		return ".v1c";
	}

	/** Whether extended data (timings, MIME types) is kept for the viewer's files. */
	public static boolean isExtendedData(String parentId)
	{
		Map<String, jiExtendedFileData> map = extendedData.get(parentId == null ? "" : parentId);
		return map != null && !map.isEmpty();
	}

	/** The cached copy of the address, or null. */
	public final LocalDocumentSource getCachedFile(URL url)
	{
		String path = url == null ? null : files().get(url.toString());
		if (path != null && new File(path).isFile())
		{
			return new FileLocalDocumentSource(path, extendedMime(url.toString()), false);
		}
		return null;
	}

	private String extendedMime(String url)
	{
		jiExtendedFileData ed = extended().get(url);
		return ed == null ? null : ed.strMime;
	}

	/**
	 * The cached copy of the file (an address, a URL or a local file), or null when it is not
	 * cached; restores the recorded facts of the fetch.
	 */
	public final LocalDocumentSource getCachedFileURL(Object file, boolean allowAbort, boolean useCache, String description,
			Object parent, boolean fetchIfMissing, jiStatusListener listener)
	{
		URL url = toURL(file);
		if (url == null)
		{
			return file instanceof LocalDocumentSource ? (LocalDocumentSource) file : null;
		}
		LocalDocumentSource cached = useCache ? getCachedFile(url) : null;
		if (cached != null)
		{
			restore(url.toString());
			lastFileCached = true;
			return cached;
		}
		if (fetchIfMissing)
		{
			return getFile(0, url, null, allowAbort, useCache, description, null, null, false, parent, listener, null);
		}
		return null;
	}

	/** The cached copy of the file, or null when the file is not in the cache. */
	public final LocalDocumentSource testFileCache(int type, Object file, boolean allowAbort, boolean useCache, String description,
			Object parent, jiStatusListener listener, jiJavaScriptFirer firer)
	{
		URL url = toURL(file);
		return url == null ? null : getCachedFile(url);
	}

	private URL toURL(Object file)
	{
		try
		{
			if (file instanceof URL)
			{
				return (URL) file;
			}
			if (file instanceof String && ((String) file).indexOf(':') > 1)
			{
				return new URL((String) file);
			}
		}
		catch (IOException e)
		{
			jiLogManager.handleException(parentId, e);
		}
		return null;
	}

	private void restore(String url)
	{
		jiExtendedFileData ed = extended().get(url);
		if (ed != null)
		{
			mimeType = ed.strMime;
			fullMimeType = ed.strFullMime;
			customParameters = ed.customParameters;
			fileChecksum = ed.crc32checksum;
			networkByteCount = ed.networkByteCount;
			totalNetworkTime = ed.totalNetworkTime;
			startNetworkTime = ed.cStartTime;
		}
	}

	// ------------------------------------------------------------------ fetching

	public final LocalDocumentSource getFile(int type, URL url, boolean allowAbort, boolean useCache, String description,
			Object parent, jiStatusListener listener, jiJavaScriptFirer firer)
	{
		return getFile(type, url, null, allowAbort, useCache, description, null, null, false, parent, listener, firer);
	}

	public final LocalDocumentSource getFile(int type, URL url, boolean allowAbort, boolean useCache, String description,
			String connectingMessage, String readingMessage, boolean showProgress, Object parent, jiStatusListener listener,
			jiJavaScriptFirer firer)
	{
		return getFile(type, url, null, allowAbort, useCache, description, connectingMessage, readingMessage, showProgress,
				parent, listener, firer);
	}

	/**
	 * Fetches annotations: as above, with the text encoding of the data; the data is kept in the
	 * cache folder whether or not it is also held in memory.
	 */
	public final LocalDocumentSource getFile(int type, URL url, boolean allowAbort, boolean useCache, String description,
			String connectingMessage, String readingMessage, boolean showProgress, Object parent, jiStatusListener listener,
			boolean keepInRam, jiJavaScriptFirer firer, String encoding, boolean suppressEmptyMessages)
	{
		LocalDocumentSource f = getFile(type, url, null, allowAbort, useCache, description,
				suppressEmptyMessages ? null : connectingMessage, suppressEmptyMessages ? null : readingMessage, showProgress,
				parent, listener, firer);
		if (f != null && encoding != null && fullMimeType == null)
		{
			fullMimeType = "text/plain; charset=" + encoding;
		}
		return f;
	}

	/**
	 * Fetches the file at the address (a URL or its text) into the cache.
	 * @param options options of a request to the viewer's server, or null
	 * @return the cached file, or null when it could not be fetched (see {@link #getServerError()})
	 */
	public final LocalDocumentSource getFile(int type, Object file, jiServerRequestOptions options, boolean allowAbort,
			boolean useCache, String description, String connectingMessage, String readingMessage, boolean showProgress,
			Object parent, jiStatusListener listener, jiJavaScriptFirer firer)
	{
		URL url = toURL(file);
		if (url == null)
		{
			if (file instanceof LocalDocumentSource)
			{
				return (LocalDocumentSource) file;
			}
			return file == null ? null : getFile(file.toString(), description, parent, listener);
		}
		if (useCache)
		{
			LocalDocumentSource cached = getCachedFile(url);
			if (cached != null)
			{
				restore(url.toString());
				lastFileCached = true;
				return cached;
			}
		}
		lastFileCached = false;
		return fetch(url, options, allowAbort, connectingMessage, readingMessage, showProgress || alwaysShowProgress, listener);
	}

	/** A local file by name. */
	public final LocalDocumentSource getFile(String filename, String description, Object parent, jiStatusListener listener)
	{
		if (filename == null)
		{
			return null;
		}
		URL url = toURL(filename);
		if (url != null)
		{
			return getFile(0, url, null, false, true, description, null, null, false, parent, listener, null);
		}
		File f = new File(filename);
		if (!f.isFile())
		{
			serverError = filename;
			return null;
		}
		lastFileCached = true;
		return new FileLocalDocumentSource(filename);
	}

	/** An attachment of a document: the given file when it exists, else the attachment by name. */
	public final LocalDocumentSource getFile(String attachmentName, LocalDocumentSource file, String description, Object parent,
			jiStatusListener listener)
	{
		try
		{
			if (file != null && file.exists(null))
			{
				return file;
			}
		}
		catch (IOException e)
		{
			jiLogManager.handleException(parentId, e);
		}
		return getFile(attachmentName, description, parent, listener);
	}

	private LocalDocumentSource fetch(URL url, jiServerRequestOptions options, boolean allowAbort, String connectingMessage,
			String readingMessage, boolean showProgress, jiStatusListener listener)
	{
		synchronized (this)
		{
			busy = true;
		}
		currentDocURL = url;
		serverError = null;
		fileChecksum = -1;
		lastReadingMessage = readingMessage;
		startNetworkTime = System.currentTimeMillis();
		networkByteCount = 0;
		String path = jiRepository.getRespositorySubFilename(newKey() + getFilenamePostFix(parentId), CACHE_DIR, parentId);
		File target = new File(path);
		try
		{
			if (connectingMessage != null && showProgress)
			{
				status(listener, jiStatusEvent.STATUS_TEXT, connectingMessage, 0);
			}
			URLConnection conn = jiConnectionUtil.connectURLRetrieveDataOnly(url, null, false, parentId, options);
			long connected = System.currentTimeMillis();
			readHeaders(conn);
			if (serverError != null)
			{
				return null;
			}
			long length = conn.getContentLengthLong();
			CRC32 crc = calculateFileChecksum ? new CRC32() : null;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target))
			{
				byte[] buf = new byte[16384];
				int n;
				int lastPercent = -1;
				while ((n = in.read(buf)) > 0)
				{
					if (allowAbort && aborting)
					{
						wasAborted = true;
						break;
					}
					out.write(buf, 0, n);
					if (crc != null)
					{
						crc.update(buf, 0, n);
					}
					networkByteCount += n;
					if (showProgress && length > 0)
					{
						int percent = (int) (100 * networkByteCount / length);
						if (percent != lastPercent)
						{
							lastPercent = percent;
							status(listener, jiStatusEvent.PROGRESS, readingMessage == null ? "" + percent : readingMessage, percent);
						}
					}
				}
			}
			totalNetworkTime = System.currentTimeMillis() - startNetworkTime;
			if (wasAborted)
			{
				target.delete();
				return null;
			}
			fileChecksum = crc == null ? -1 : crc.getValue();
			files().put(url.toString(), path);
			jiExtendedFileData ed = new jiExtendedFileData(newKey());
			ed.cStartTime = startNetworkTime;
			ed.cEndTime = connected;
			ed.dStartTime = connected;
			ed.dEndTime = System.currentTimeMillis();
			ed.dataLength = target.length();
			ed.totalNetworkTime = totalNetworkTime;
			ed.networkByteCount = networkByteCount;
			ed.crc32checksum = fileChecksum;
			ed.filename = path;
			ed.url = url.toString();
			ed.strMime = mimeType;
			ed.strFullMime = fullMimeType;
			ed.customParameters = customParameters;
			extended().put(url.toString(), ed);
			if (showProgress)
			{
				status(listener, 10, "", 100);
			}
			return new FileLocalDocumentSource(path, mimeType, false);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
			if (serverError == null)
			{
				serverError = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			target.delete();
			return null;
		}
		finally
		{
			synchronized (this)
			{
				busy = false;
				notifyAll();
			}
		}
	}

	private void readHeaders(URLConnection conn)
	{
		fullMimeType = conn.getContentType();
		mimeType = fullMimeType;
		if (mimeType != null && mimeType.indexOf(';') >= 0)
		{
			mimeType = mimeType.substring(0, mimeType.indexOf(';')).trim();
		}
		content = conn.getHeaderField("Content-Disposition");
		serverVersion = conn.getHeaderField("X-Server-Version");
		serverUserVersion = conn.getHeaderField("X-Server-UserVersion");
		long modified = conn.getLastModified();
		timeType = modified > 0 ? Long.toString(modified) : null;
		String error = conn.getHeaderField("X-Error");
		serverError = error == null ? null : decodeHTTPHeaderValue(error);
		StringBuilder sb = new StringBuilder();
		String single = conn.getHeaderField(CUSTOM_PARAM_HEADER);
		if (single != null)
		{
			sb.append(single);
		}
		for (int i = 0; i < MAX_CUSTOM_PARAMS; i++)
		{
			String v = conn.getHeaderField(CUSTOM_PARAM_HEADER + i);
			if (v == null)
			{
				break;
			}
			if (sb.length() > 0)
			{
				sb.append(';');
			}
			sb.append(v);
		}
		customParameters = sb.length() == 0 ? null : sb.toString();
	}

	/** Fetches several resources: the first address with the list of others; returns the data of the first. */
	public final jiExtendedFileData getBulkFiles(int type, URL url, URL[] urls, boolean allowAbort, boolean useCache,
			String description, String connectingMessage, String readingMessage, boolean showProgress, Object parent,
			jiStatusListener listener, boolean unused, Object firer, boolean keepInRam)
	{
		LocalDocumentSource first = getFile(type, url, null, allowAbort, useCache, description, connectingMessage, readingMessage,
				showProgress, parent, listener, null);
		if (urls != null)
		{
			for (URL u : urls)
			{
				if (u != null && (!useCache || getCachedFile(u) == null))
				{
					getFile(type, u, null, allowAbort, useCache, description, null, null, false, parent, listener, null);
				}
			}
		}
		return first == null ? null : extended().get(url.toString());
	}

	public final jiExtendedFileData getExtendedData(String url, String parentId)
	{
		return url == null ? null : extended().get(url);
	}

	/** The time recorded for the file (its address or its page), or null. */
	public final String getExtendedDataString(String file, Object parent, String parentId)
	{
		jiExtendedFileData ed = file == null ? null : extended().get(file);
		if (ed == null)
		{
			return null;
		}
		return ed.dEndTime > 0 ? Long.toString(ed.dEndTime) : null;
	}

	/** Records the page count a streamed document reported. */
	public final void updateDocumentExtData(URL url, int pageCount, boolean complete)
	{
		if (url == null)
		{
			return;
		}
		jiExtendedFileData ed = extended().get(url.toString());
		if (ed != null)
		{
			String params = (ed.customParameters == null ? "" : ed.customParameters + ";") + "pageCount=" + pageCount
					+ ";pageCountComplete=" + complete;
			ed.customParameters = params;
			if (url.equals(currentDocURL))
			{
				customParameters = params;
			}
		}
	}

	// ------------------------------------------------------------------ attachments

	/** The local path of the cached attachment (by its attachment path), or null. */
	public final String getCachedFileStringNew(String filename, boolean encrypted)
	{
		String path = filename == null ? null : files().get(filename);
		return path != null && new File(path).isFile() ? path : null;
	}

	/**
	 * Writes the attachment (taken from its source) into the cache, obfuscated when encrypted,
	 * records it under its stored name and gives it its local file name.
	 * @return the local path
	 */
	public final String cacheAttachment(String cacheId, jiAttachmentData attachment, jiAttachmentSource source,
			boolean encrypted) throws Exception
	{
		String key = attachment.getStoredFilename() != null ? attachment.getStoredFilename() : attachment.getInternalId();
		String existing = getCachedFileStringNew(key, encrypted);
		if (existing != null)
		{
			attachment.setLocalFilename(existing);
			return existing;
		}
		String path = jiRepository.getRespositorySubFilename(newKey() + getFilenamePostFix(cacheId), CACHE_DIR, cacheId);
		try (OutputStream out = encrypted ? new ObfuscatingOutputStream(new FileOutputStream(path)) : new FileOutputStream(path))
		{
			source.streamAttachment(attachment, out);
		}
		files().put(key, path);
		jiExtendedFileData ed = new jiExtendedFileData(newKey(), attachment.getSaveName());
		ed.filename = path;
		ed.strMime = attachment.getFileExtension();
		ed.strFullMime = attachment.getMimetype();
		ed.displayName = attachment.getDisplayName();
		ed.dataLength = new File(path).length();
		extended().put(key, ed);
		attachment.setLocalFilename(path);
		return path;
	}

	/** Writes bytes obfuscated, as encrypted cache files are kept. */
	private static final class ObfuscatingOutputStream extends java.io.FilterOutputStream
	{
		ObfuscatingOutputStream(OutputStream out)
		{
			super(out);
		}

		@Override
		public void write(int b) throws IOException
		{
			out.write(ji.secure.EncryptionUtils.obfuscateByte(b));
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			ji.secure.EncryptionUtils.writeObfuscated(out, b, off, len);
		}
	}

	// ------------------------------------------------------------------ removing

	public final void removeFile(URL url, String parentId)
	{
		if (url != null)
		{
			removePath(files().remove(url.toString()));
			extended().remove(url.toString());
		}
	}

	/** Removes a cached file given by address or by local path. */
	public final void removeFile(String file)
	{
		if (file == null)
		{
			return;
		}
		String path = files().remove(file);
		extended().remove(file);
		if (path == null)
		{
			synchronized (files())
			{
				for (Map.Entry<String, String> e : new ArrayList<Map.Entry<String, String>>(files().entrySet()))
				{
					if (e.getValue().equals(file))
					{
						files().remove(e.getKey());
						extended().remove(e.getKey());
						path = file;
					}
				}
			}
		}
		removePath(path);
	}

	public final void removeFile(LocalDocumentSource file)
	{
		if (file != null)
		{
			removeFile(file.getOriginalSource());
		}
	}

	private void removePath(String path)
	{
		if (path != null)
		{
			File f = new File(path);
			if (f.exists() && !f.delete())
			{
				f.deleteOnExit();
			}
			jiUtil2.deleteFileIfUnused(path, parentId);
		}
	}

	/** Removes every cached file of the viewer (kept when a new window still shares them). */
	public final void removeFiles(boolean newWindow, Object owner, String parentId)
	{
		if (newWindow)
		{
			return;
		}
		List<String> paths;
		synchronized (files())
		{
			paths = new ArrayList<String>(files().values());
			files().clear();
		}
		extended().clear();
		for (String p : paths)
		{
			removePath(p);
		}
	}

	public final void releaseResources()
	{
		listeners.clear();
		documentListeners.clear();
		currentDocURL = null;
	}

	/** Forgets the viewer's cache records and deletes its cached files. */
	public static void releaseStaticResources(String parentId)
	{
		String key = parentId == null ? "" : parentId;
		Map<String, String> map = cachedFiles.remove(key);
		extendedData.remove(key);
		if (map != null)
		{
			synchronized (map)
			{
				for (String p : map.values())
				{
					File f = new File(p);
					if (f.exists() && !f.delete())
					{
						f.deleteOnExit();
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------ custom parameters

	/** Splits "name=value;name=value" into a map with lower case names. */
	public static Map<String, String> parseCustomParameters(String parameters)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (parameters == null)
		{
			return map;
		}
		for (String part : parameters.split(";"))
		{
			int eq = part.indexOf('=');
			if (eq > 0)
			{
				map.put(part.substring(0, eq).trim().toLowerCase(Locale.ENGLISH), part.substring(eq + 1).trim());
			}
		}
		return map;
	}

	public static String getCustomString(String parentId, Map<?, ?> params, String name)
	{
		if (params == null || name == null)
		{
			return null;
		}
		Object v = params.get(name.toLowerCase(Locale.ENGLISH));
		return v == null ? null : v.toString();
	}

	public static boolean getCustomBoolean(String parentId, Map<?, ?> params, String name)
	{
		String v = getCustomString(parentId, params, name);
		return v != null && (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1"));
	}

	/** The pixel depth the server reported, or -1. */
	public static int getCustomPixelDepth(String parentId, Map<?, ?> params)
	{
		String v = getCustomString(parentId, params, "pixeldepth");
		if (v == null)
		{
			return -1;
		}
		try
		{
			return Integer.parseInt(v.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	// ------------------------------------------------------------------ header values

	/** The text made safe for an HTTP header (URL encoded UTF-8). */
	public static String encodeHTTPHeaderValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String decodeHTTPHeaderValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (IllegalArgumentException | UnsupportedEncodingException e)
		{
			return value;
		}
	}
}
