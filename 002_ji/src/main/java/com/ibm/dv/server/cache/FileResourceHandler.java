/*
 * Keeps one document's cached resources and metadata in a directory under tempDir/docstore/docs,
 * whose path is a hash written as eight hex digits split into four two-character levels. The
 * creating constructor tries successive hashes until it finds a directory whose stored document
 * info names the same document, claiming directories that have none under a directory lock; the
 * other constructor rebuilds a handler from an existing META-DATA file. Resources are written once
 * per key through an output stream provider and read through document sources, and the writing and
 * reading maps record that activity for isInUse. Metadata is cached in memory, and only document
 * info and upload keys are also persisted, encrypted, either at once or by a write scheduled five
 * seconds later that goes to a temp file and is then renamed. The removing flag suspends metadata
 * writes while removeAll empties the directory.
 */
package com.ibm.dv.server.cache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.io.DirectoryLock;
import ji.io.jiIOUtil;
import ji.logging.TraceLoggerLocal;
import ji.logging.jiLogger;
import ji.secure.EncryptionFilterInputStream;
import ji.secure.EncryptionFilterOutputStream;
import ji.streamer.cache.ChildResourceHandler;
import ji.streamer.cache.DocumentRegistry;
import ji.streamer.cache.Encoding;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceHandlerHash;
import ji.streamer.cache.ResourceKey;
import ji.streamer.cache.ResourceMetaDataHelper;
import ji.streamer.cache.ResourceMetadata;
import ji.streamer.cache.ResourceMetadataKey;
import ji.streamer.cache.UploadMetadataKey;
import ji.streamer.servlet.documents.DocInfoImpl;
import ji.streamer.servlet.documents.DocInfoInternal;
import ji.streamer.servlet.jiDocInfo;
import ji.util.jiUtil2;

import valritor.logging.jiLogManager;

public class FileResourceHandler implements ResourceHandler {
	
	/**
	 * Shared scheduler that runs both the delayed timestamp touch and the delayed metadata writes.
	 */
	private final ScheduledExecutorService EXECUTOR;
	
	public static final String DOCSTORE = "docstore";
	public static final String DOCDIR = "docs";
	public static final String RESOURCE_DIR = "resource";

	private static final Random RAND = new Random();
	
	/**
	 * One provider per resource key being written; putIfAbsent on this map lets only one caller
	 * write a key while later callers wait for it.
	 */
	private final ConcurrentMap<ResourceKey, FileOutputStreamProvider> writing = new ConcurrentHashMap<ResourceKey, FileOutputStreamProvider>();
	/**
	 * Counts open document sources per file; an entry is removed when its count would drop to
	 * zero, so an empty map means no file is being read.
	 */
	private final ConcurrentMap<File, Integer> reading = new ConcurrentHashMap<File, Integer>();
	/**
	 * In-memory metadata for every key put; only some keys are also written to disk, and entries
	 * read from disk are not added here.
	 */
	private final ConcurrentMap<ResourceMetadataKey<?>, ResourceMetadata> metadata = new ConcurrentHashMap<ResourceMetadataKey<?>, ResourceMetadata>();
	private final ConcurrentMap<ResourceKey, String> resourceMimeTypes = new ConcurrentHashMap<ResourceKey, String>();
	private File resourcePath;
	private File docPath;
	private final Runnable updateTimeStampRunnable = new Runnable() {
		@Override
		public void run() {
			// Touching the directory's modification time is what getLastAccessed reports.
			docPath.setLastModified(System.currentTimeMillis());
		}
	};
	/**
	 * Set for the length of removeAll; putMetaData ignores writes while it is set, and waiters use
	 * this object's monitor to learn when it clears.
	 */
	private final AtomicBoolean removing = new AtomicBoolean();
	private final String hexHash;

	private transient ScheduledFuture<?> timeStampFuture;
	/**
	 * Pending delayed disk write per metadata key, so a newer put or a remove can cancel or wait
	 * for the older one.
	 */
	private transient Map<ResourceMetadataKey<?>, Future<?>> futures = new ConcurrentHashMap<ResourceMetadataKey<?>, Future<?>>();

	/**
	 * Returned when the resource already exists on disk or another writer has just finished it, so
	 * the caller has nothing to write.
	 */
	private static final OutputStreamProvider ALREADY_CACHED = new NullOutputStreamProvider();
	private static final FileFilter DIRECTORY_FILTER = new DirectoryFilter();
	
	/**
	 * Rebuilds a handler for an existing document directory, taking the parent of the metadata
	 * file as the directory and recovering the hash from its four level names; nothing is created
	 * or locked here.
	 */
	FileResourceHandler(File metadataFile, ScheduledExecutorService executor) {
		this.docPath = metadataFile.getParentFile();
		this.hexHash = getHashForDir(metadataFile);
		this.resourcePath = new File(docPath, RESOURCE_DIR);
		this.EXECUTOR = executor;
	}

	FileResourceHandler(String docId, File tempDir, jiLogger serverLogger, ScheduledExecutorService executor) throws IOException {
		boolean needsLog = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PERFORMANCE);
		
		this.EXECUTOR = executor;

		// The starting hash comes from the document ID; each clash moves on to the next integer,
		// so a clash at 0x0000001f is retried in docs/00/00/00/20.
		int initialHashCode = docId.hashCode();
		int attempt = 0;
		int noDirectoryAttempt = 0;
		boolean clash;

		do {
			clash = false;
			String hdir = DOCDIR + getDirForHash(initialHashCode);
			// Each pass of the loop builds its directory under the same
			// "docstore" level of tempDir.
			docPath = new File(new File(tempDir, DOCSTORE), hdir);
			resourcePath = new File(docPath, RESOURCE_DIR);
			
			long time = 0;
			if (needsLog) {
				time = System.currentTimeMillis();
			}
			
			// The directories must exist before DirectoryLock can lock docPath.
			resourcePath.mkdirs();
			
			if (needsLog) {
				long time2 = System.currentTimeMillis();
				serverLogger.log("Making directories took " + (time2 - time) + "ms for docId " + docId);
			}
			
			Lock lock = new DirectoryLock(docPath);
			try {
				lock.lock();
				try {
					long time3 = 0;
					if (needsLog) {
						time3 = System.currentTimeMillis();
					}
					// Run under the lock so two processes claiming the same empty directory cannot
					// both write their document info into it.
					clash = checkForClash(docId, hdir, docPath, serverLogger);
					
					if (needsLog) {
						long time4 = System.currentTimeMillis();
						serverLogger.log("Checking for a clash took " + (time4 - time3) + "ms (clash " +
								clash + ")");
					}
					
					if (clash) {
						initialHashCode++;
					}
				}
				finally {
					lock.unlock();
				}
			} catch (DirectoryLock.DirectoryNotFoundForLockException e) {
				// The directory vanished between creation and locking; waits up to two seconds, or
				// until this handler's removal finishes, before the loop condition is checked.
				noDirectoryAttempt++;
				try {
					if (removing.get()) {
						long giveUpTime = System.currentTimeMillis() + 2000;
						synchronized (removing) {
							while (removing.get() && System.currentTimeMillis() - giveUpTime < 0) {
								removing.wait(100);
							}
						}
					} else {
						Thread.sleep(2000);
					}
				} catch (InterruptedException iE) {
					// ignore
				}
			}
			attempt++;
		} while (clash && attempt < 1000 && noDirectoryAttempt < 5);
		// Reaching here with a clash means 1000 consecutive hashes were all owned by other
		// documents.
		if (clash) {
			throw new IOException("Couldn't create disc cache due to excessive clashes");
		}

		// Verified after the loop because mkdirs results were not checked and the directory may
		// have been removed meanwhile.
		if (!docPath.exists()) {
			throw new IOException("Couldn't create doc tempdir (" + docPath + ")");
		}
		if (!resourcePath.exists()) {
			throw new IOException("Couldn't create doc resource tempdir (" + resourcePath + ")");
		}
		// Stores the hash actually used, which differs from the document ID's hash code when
		// clashes occurred.
		this.hexHash = toHex(initialHashCode);
	}
	
	public String getDocHash() {
		return this.hexHash;
	}

	/**
	 * Reads the stored document info through getMetaData; a different document ID means a clash,
	 * while no info means the directory is free and this document's info is written straight to
	 * the final file while the caller still holds the lock.
	 */
	protected boolean checkForClash(String docId, String hdir, File dir, jiLogger logger) {
		jiDocInfo docInfo = getMetaData(ResourceMetadataKey.DOC_INFO, logger);
		if (docInfo != null) {
			if (!docInfo.getDocumentId().equals(docId)) {
				return true;
			}
		} else {
			putMetaData(ResourceMetadataKey.DOC_INFO, new DocInfoImpl(docId, this), true, logger);
		}
		return false;
	}

	/**
	 * Reverses getDirForHash: for docs/ab/cd/ef/gh/META-DATA it joins the four parent directory
	 * names top-down into "abcdefgh", and any other total length is rejected.
	 */
	public static String getHashForDir(File metadataPath) {
		File hdir = metadataPath.getParentFile();
		File ldir = hdir.getParentFile();
		File mdir = ldir.getParentFile();
		File hmdir = mdir.getParentFile();
		StringBuilder sb = new StringBuilder();
		sb.append(hmdir.getName()).append(mdir.getName()).append(ldir.getName()).append(hdir.getName());
		if (sb.length() != 8) {
			throw new IllegalArgumentException("Unrecognised directory format for path: " + metadataPath);
		}
		return sb.toString();
	}

	/**
	 * Splits the eight hex digits into four levels, so 0x1234abcd becomes "/12/34/ab/cd" with the
	 * platform separator.
	 */
	private static String getDirForHash(int hash) {
		String hashStr = toHex(hash);
		String hdir = hashStr.substring(0, 2);
		String ldir = hashStr.substring(2, 4);
		String mdir = hashStr.substring(4, 6);
		String hmdir = hashStr.substring(6);
		StringBuilder sb = new StringBuilder();
		sb.append(File.separatorChar).append(hdir).append(File.separatorChar).append(ldir).append(File.separatorChar).append(mdir).append(File.separatorChar).append(hmdir);
		return sb.toString();
	}

	private static String toHex(int hash) {
		// Zero-pads short hex strings; negative hashes already give eight digits, for example -1
		// becomes "ffffffff".
		return jiUtil2.padStart(Integer.toHexString(hash), 8, '0');
	}

	@Override
	public long getLastAccessed() {
		return docPath.lastModified();
	}

	@Override
	public Future<?> submit(Runnable runnable) {
		// Every task goes through a fixed five second delay rather than running at once.
		return this.EXECUTOR.schedule(runnable, 5, TimeUnit.SECONDS);
	}

	@Override
	public void updateTimestamp() {
		if (timeStampFuture != null) {
			timeStampFuture.cancel(false);
		}
		timeStampFuture = this.EXECUTOR.schedule(updateTimeStampRunnable, 5, TimeUnit.SECONDS);
	}

	private File getFile(SafeStringKey key) {
		return new File(docPath, key.getSafeStringKey());
	}

	/**
	 * Appends a random number below 99999 and ".tmp" to the key, so the temp file sits next to the
	 * final file in docPath; docPath is recreated if a removal deleted it.
	 */
	private File getTempFile(SafeStringKey key) {
		String k = key.getSafeStringKey();
		k += RAND.nextInt(99999);
		k += ".tmp";
		if (!docPath.exists()) {
			if(!docPath.mkdirs()) {
				throw new IllegalStateException("Unable to create cache directory: " + docPath.getAbsolutePath());
			}
		}
		return new File(docPath, k);
	}

	/**
	 * Keeps only the last path segment, checking both the platform separator and '/', so "a/b/c"
	 * gives "c"; a separator in the last position is left as it is, so "a/" stays "a/".
	 */
	static String getFilenameOnly(SafeStringKey key) {
		String k = key.getSafeStringKey();
		int last = k.lastIndexOf(File.separatorChar);
		if (last >= 0 && last < k.length() - 1) {
			k = k.substring(last + 1);
		}
		if (File.separatorChar != '/') {
			last = k.lastIndexOf('/');
			if (last >= 0 && last < k.length() - 1) {
				k = k.substring(last + 1);
			}
		}
		return k;
	}

	@Override
	public boolean hasResourceAvailable(final ResourceKey key) {
		File file = getFile(key);
		return file.exists();
	}

	@Override
	public OutputStreamProvider getOutputStreamProvider(ResourceKey key, jiLogger logger) {
		if (hasResourceAvailable(key)) {
			return ALREADY_CACHED;
		}
		FileOutputStreamProvider osProvider = new FileOutputStreamProvider(getTempFile(key), key, this, logger);
		FileOutputStreamProvider existing = writing.putIfAbsent(key, osProvider);
		if (existing != null) {
			// Another thread claimed this key first; waiting for it means the caller can treat the
			// resource as cached once this returns.
			existing.waitForCompletion();
			return ALREADY_CACHED;
		}
		return osProvider;
	}

	/**
	 * Removing the writer entry stops later getDocumentSource calls from waiting, and the MIME
	 * type is kept only when one was given.
	 */
	void finishedWriting(ResourceKey key, String mimeType) {
		writing.remove(key);
		if (mimeType != null) {
			resourceMimeTypes.put(key, mimeType);
		}
	}

	@Override
	public LocalDocumentSource getDocumentSource(ResourceKey key) {
		File file = getFile(key);
		FileOutputStreamProvider provider = writing.get(key);
		if (provider != null) {
			provider.waitForCompletion();
		}

		if (!file.exists()) {
			return null;
		}

		// Each successful call must be balanced by releaseDocumentSource, or isInUse stays true.
		incrementReaders(file);

		return new FileLocalDocumentSource(file, resourceMimeTypes.get(key), key.getEncodings().contains(Encoding.V1ENC));
	}

	private void incrementReaders(File file) {
		// Lock-free increment: putIfAbsent starts the count at 1, otherwise replace must see the
		// value just read, and a lost race retries by recursion.
		Integer i = reading.putIfAbsent(file,1);
		if (i != null && ! reading.replace(file,i,i+1)) {
			incrementReaders(file);
		}
	}

	/**
	 * Mirror of incrementReaders: a count of 1 removes the entry, larger counts drop by one, a
	 * lost race retries, and a file with no entry is left alone.
	 */
	private void decrementReaders(File file) {
		Integer i = reading.get(file);
		if (i != null) {
			if(i <= 1) {
				if (!reading.remove(file,i)) {
					decrementReaders(file);
				}
			} else if (!reading.replace(file,i, i-1)) {
				decrementReaders(file);
			}
		}
	}

	@Override
	public void releaseDocumentSource(ResourceKey key) throws IOException {
		File file = getFile(key);
		decrementReaders(file);
	}

	@Override
	public void remove(ResourceKey key) throws IOException {
		// The file delete result is ignored and the reader count is not consulted.
		resourceMimeTypes.remove(key);
		getFile(key).delete();
	}

	@Override
	public void removeAll(boolean andDelete) throws IOException {
		TraceLoggerLocal.log(()->"FileResourceHandler.removeAll: " + docPath);
		removing.set(true);
		try {
			// Pending metadata writes are stopped first so none of them recreates files in the
			// directory being emptied.
			for (Map.Entry<ResourceMetadataKey<?>, Future<?>> entry : futures.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}

				cancelFuture(entry.getValue());
			}
			removeAll(docPath, andDelete);
			if (!andDelete) {
				// A plain clear keeps the handler usable, so the resource subdirectory emptied
				// above is recreated.
				resourcePath.mkdirs();
			}
			this.metadata.clear();
			this.resourceMimeTypes.clear();
		} finally {
			// Cleared in finally so a failed removal does not block metadata writes for good;
			// notifyAll wakes threads waiting on the flag.
			removing.set(false);
			synchronized (removing) {
				removing.notifyAll();
			}
		}
	}

	/**
	 * cancel(false) does not interrupt a running task, so if it could not be cancelled this waits
	 * for it to end; failures while waiting are only traced.
	 */
	private void cancelFuture(final Future<?> future) {
		TraceLoggerLocal.log(()->"FileResourceHandler.cancelFuture: " + future);
		if (future != null) {
			boolean cancelled = future.cancel(false);
			TraceLoggerLocal.log(()->"FileResourceHandler.cancelFuture: " + future + "; cancelled=" + cancelled);
			if (!cancelled) {
				try {
					TraceLoggerLocal.log(()->"FileResourceHandler.cancelFuture: waiting for completion " + future);
					future.get();
				} catch (InterruptedException e) {
					TraceLoggerLocal.log(() -> "FileResourceHandler.cancelFuture: " + e);
				} catch (ExecutionException e) {
					TraceLoggerLocal.log(() -> "FileResourceHandler.cancelFuture: " + e);
				} catch (CancellationException e) {
					TraceLoggerLocal.log(() -> "FileResourceHandler.cancelFuture: " + e);
				}
			}
		}
	}

	private static void removeAll(File dir, boolean andDelete) throws IOException {
		TraceLoggerLocal.log(()->"FileResourceHandler.removeAll: " + dir + "; andDelete=" + andDelete);
		// Empties the directory under its directory lock; a directory that no longer exists is
		// traced and otherwise ignored.
		Lock lock = new DirectoryLock(dir);
		try {
			lock.lock();
			try {
				String result = FileResourceHandlerUtil.emptyTempDir(dir, false, TraceLoggerLocal.getLogger());
				if (result == null) {
					TraceLoggerLocal.log(()->"FileResourceHandler.removeAll: removed " + dir);
				} else {
					TraceLoggerLocal.log(()->"FileResourceHandler.removeAll: failed to remove " + dir + " - " + result);
				}
			} finally {
				lock.unlock();
			}
		} catch (DirectoryLock.DirectoryNotFoundForLockException e) {
			TraceLoggerLocal.log(()->"FileResourceHandler.removeAll: directory not found " + dir);
		}
		if (andDelete) {
			deleteAndParents(dir);
		}
	}

	/**
	 * Deletes the directory, then climbs while the parent has a two-character name and is empty:
	 * for docs/ab/cd/ef/gh this can delete gh, ef, cd and ab but stops at "docs".
	 */
	private static void deleteAndParents(File dir) {
		File parent = dir.getParentFile();
		boolean deleted = dir.delete();
		TraceLoggerLocal.log(()->"FileResourceHandler.deleteAndParents: deleted=" + deleted + "; " + dir);
		if (parent.getName().length() == 2 && parent.isDirectory()) {
			String[] list = parent.list();
			if (list != null && list.length == 0) {
				deleteAndParents(parent);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ResourceMetadata> T getMetaData(ResourceMetadataKey<T> key, jiLogger logger) {
		// In-memory values win; keys that are not persisted are never looked for on disk.
		ResourceMetadata result = metadata.get(key);
		if (result != null) {
			return (T) result;
		}

		if (resourceShouldBeOnDisk(key) == false) {
			return null;
		}

		File file = getFile(key);
		T answer = null;
		try {
			if (!file.exists()) {
				return null;
			}

			// Values read from disk are returned without being added to the metadata map.
			result = getMetadataFromFile(file, /*==encrypted?*/true);
					
		} catch (IOException e) {
			log(logger, e);
			try {
				// A file that cannot be read is treated as corruption of the whole document
				// directory, which is emptied; if even that fails, the handler is marked with a
				// random "CORRUPT-" document ID.
				removeAll(false);
			} catch (IOException e1) {
				log(logger, e1);
				putMetaData(ResourceMetadataKey.DOC_INFO, new DocInfoImpl("CORRUPT-" + UUID.randomUUID().toString(), this), logger);
			}
		}
		if (result instanceof jiDocInfo) {
			// Document info read from disk is rebuilt by the creator so it refers to this handler.
			answer = (T) DocInfoImpl.getCreator().createDocInfo((jiDocInfo) result, this);
		} else {
			answer = (T) result;
		}
		return answer;
	}

	/**
	 * Opens the file, optionally wraps it in the decrypting stream, and lets the helper
	 * deserialize and close it.
	 */
	ResourceMetadata getMetadataFromFile(File f, boolean isEncrypted) throws IOException {
		
		if (f == null) 
			return null;
		
		InputStream is = null;
		is = new FileInputStream(f);
		if (isEncrypted) {
			is = new EncryptionFilterInputStream(is);
		}
		
		return ResourceMetaDataHelper.deserializeAndClose(is);
	}
	
	/**
	 * Only document info and upload keys are persisted; all other metadata lives in memory only.
	 */
	private boolean resourceShouldBeOnDisk(ResourceMetadataKey<?> key) {
		if (key == ResourceMetadataKey.DOC_INFO || key instanceof UploadMetadataKey) {
			return true;
		}
		return false;
	}

	@Override
	public <T extends ResourceMetadata> void putMetaData(ResourceMetadataKey<T> key, final T data, jiLogger logger) {
		putMetaData(key, data, false, logger);
	}

	/**
	 * The boolean selects an immediate synchronous write to the final file, as done by
	 * checkForClash under the directory lock; otherwise the write is deferred and done through a
	 * temp file.
	 */
	private <T extends ResourceMetadata> void putMetaData(final ResourceMetadataKey<T> key, final T data, final boolean unsafeMustHaveStaticLockWillWriteImmediately, final jiLogger logger) {
		if (removing.get()) {
			return;
		}

		// The in-memory value is updated before any disk write, so readers see it at once.
		metadata.put(key, data);
		
		if (resourceShouldBeOnDisk(key) == false)
			return;
		
		if (unsafeMustHaveStaticLockWillWriteImmediately) {
			putOnDisk(key, data, unsafeMustHaveStaticLockWillWriteImmediately, logger);
		} else {
			final Future<?> prevFuture = futures.get(key);
			if (prevFuture != null) {
				// Cancelling without interrupt lets a write already running finish; the new task
				// then waits for it below.
				prevFuture.cancel(false);
			}
		
			Runnable runnable = new Runnable() {
			
				@Override
				public void run() {
					// Waits for the previous write so two writes of the same key never overlap and
					// the newer data is written last.
					cancelFuture(prevFuture);
				
					// Holding the metadata object's lock keeps it from changing while it is
					// serialized.
					data.lock();
					try {
						putOnDisk(key, data, unsafeMustHaveStaticLockWillWriteImmediately, logger);
					} finally {
						data.unlock();
					}
				}
			};
		
			// With submit's five second delay, several puts of the same key within that window
			// usually lead to a single disk write of the latest value.
			futures.put(key, submit(runnable));
		}
	}

	private <T extends ResourceMetadata> void putOnDisk(ResourceMetadataKey<T> key, T data, boolean unsafeMustHaveStaticLockWillWriteImmediately, jiLogger logger) {
		// Deferred writes go to a temp file and are renamed afterwards, which avoids leaving a
		// half-written final file; immediate writes go straight to the final file.
		File out = unsafeMustHaveStaticLockWillWriteImmediately ? getFile(key) : getTempFile(key);

		try {
			if (out.getParentFile().exists()) {
				FileOutputStream fos = new FileOutputStream(out);
				EncryptionFilterOutputStream cos = new EncryptionFilterOutputStream(fos);

				ResourceMetaDataHelper.serializeAndClose( data, new BufferedOutputStream(cos));
				if (!unsafeMustHaveStaticLockWillWriteImmediately) {
					File realOut = new File(out.getParentFile(), getFilenameOnly(key));
					// The target is deleted first, so the rename replaces any older metadata file.
					renameOnAssumptionIfItFails(out, realOut, false, true);
				}
			} else {
				// A missing directory, for example after removeAll with delete, makes the write a
				// logged no-op rather than an error.
				log(logger,"Attempting to write " + out + " but parent is missing");
			}
		} catch (IOException e) {
			log(logger, e);
		}
	}

	public static void renameOnAssumptionIfItFails(File source, File target, boolean ignoreSourceMissing, boolean forceDelete)
			throws IOException {
			
		// Delete the target first if requested; if the rename still fails, an existing
		// target file of the same length is accepted as the result.
		boolean removedOK = false;
		boolean tried = false;
		// The target is deleted when forced, or when ignoreSourceMissing is set and the target
		// already exists as a file.
		if ((ignoreSourceMissing && target.isFile()) || forceDelete) {
			tried = true;
			removedOK = target.delete();
		}
		if (!source.renameTo(target)) {
			try {
				if (!target.isFile()) {
					throw new IOException("Failed to move " + source.getAbsolutePath() + " to " + target.getAbsolutePath() + " (destination didn't exist or is a directory, delete of previous file successful: " + removedOK + ", attempted: " + tried + ")");
				} else if (source.length() != target.length()) {
					throw new IOException("Failed when moving " + source.getAbsolutePath() + " to " + target.getAbsolutePath() + " (destination exists - file lengths don't match, delete of previous file successful: " + removedOK + ", attempted: " + tried + ")");
				}
			} finally {
				// The source is deleted whenever the rename fails, whether or not an exception is
				// thrown.
				source.delete();
			}
		}
	}
		
	@Override
	public ResourceHandler createChildResourceHandler(ResourceHandler mainHandler, ResourceHandlerHash childHandlerToSpecifySubdir) {
		// Resolves the main handler's real directory so the child directory is created beside that
		// document's files.
		File parent = getDocPath(mainHandler, "");
		String sdir = getNonClashingChildDir(childHandlerToSpecifySubdir.hashCode(), childHandlerToSpecifySubdir.getHashString(), childHandlerToSpecifySubdir.getHashType(), parent, 10);
		return new ChildResourceHandler(mainHandler, childHandlerToSpecifySubdir.withDirectory(sdir));
	}

	@Override
	public ResourceHandler createChildResourceHandler(ResourceHandlerHash childHandlerToSpecifySubdir) {
		if(childHandlerToSpecifySubdir == null) return null;
		String sdir = getNonClashingChildDir(
				childHandlerToSpecifySubdir.hashCode(),
				childHandlerToSpecifySubdir.getHashString(),
				childHandlerToSpecifySubdir.getHashType(),
				docPath,
				10);
		return new ChildResourceHandler(this, childHandlerToSpecifySubdir.withDirectory(sdir));
	}

	/**
	 * Walks up the chain of child handlers, prefixing each level's path section, until a file
	 * handler supplies the base directory; for two nested children this gives
	 * docPath/section1/section2/.
	 */
	private static File getDocPath(ResourceHandler mainHandler, String section) {
		if (mainHandler instanceof ChildResourceHandler) {
			ChildResourceHandler crHandler = (ChildResourceHandler) mainHandler;
			return getDocPath(crHandler.getParentResouceHandler(), crHandler.getPathSection() + "/" + section);
		}

		if (mainHandler instanceof FileResourceHandler) {
			File parent = ((FileResourceHandler) mainHandler).docPath;
			File result = new File(parent, section);

			return result;
		}

		throw new IllegalStateException("Unrecognised resouce handler " + mainHandler.getClass().toString());
	}

	/**
	 * Claims hashType plus the four-level hash directory for string s; a directory holding a
	 * different string, or any failure, retries with hash+1, ten attempts in total for retries of
	 * 10, and then throws with the last failure as cause.
	 */
	private static String getNonClashingChildDir(int hashCode, String s, String hashType, File parent, int retries) {
		if (s == null) {
			// A null string is stored as empty, so null and "" share a directory.
			s = "";
		}
		String dir = hashType + getDirForHash(hashCode);

		Throwable cleanUp = null;

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		File fulldir = null;

		Lock lock = null;
		try {
			fulldir = new File(parent, dir);
			if (fulldir.mkdirs()) {
				// we've created the directory so meta data file will not be there
				lock = new DirectoryLock(fulldir);
				lock.lock();
				new File(fulldir, RESOURCE_DIR).mkdirs();
				fos = new FileOutputStream(new File(fulldir, "META-DATA"));
				oos = new ObjectOutputStream(fos);
				oos.writeUTF(s);
				// Returning inside try still runs finally, which closes the stream, so the written
				// string is flushed, and releases the lock.
				return dir;
			} else {
				if (fulldir.exists()) {
					// directory exists. Make sure we lock it before inspecting
					// it
					lock = new DirectoryLock(fulldir);
					lock.lock();
					// if the directory is really there, then the meta-data must
					// have a valid string
					File mdfile = new File(fulldir, "META-DATA");
					if (mdfile.exists()) {
						fis = new FileInputStream(mdfile);
						ois = new ObjectInputStream(fis);
						// A different stored string means another child owns this hash, so control
						// falls through to the retry with the next hash.
						if (ois.readUTF().equals(s)) {
							return dir;
						}
					} else {
						File resourceDir = new File(fulldir, RESOURCE_DIR);
						// Only the caller that creates the resource directory writes the missing
						// metadata; otherwise the directory counts as taken and the next hash is
						// tried.
						if (resourceDir.mkdirs()) {
							// we've created the resource dir so there is no
							// meta-data file and we need to write it.
							fos = new FileOutputStream(mdfile);
							oos = new ObjectOutputStream(fos);
							oos.writeUTF(s);
							return dir;
						}
					}
				} else {
					throw new IllegalStateException("Unable to create directory for META-DATA: " + fulldir.getAbsolutePath());
				}
			}
		} catch (Throwable t) {
			cleanUp = t;
		} finally {
			jiIOUtil.closeQuietly(ois);
			jiIOUtil.closeQuietly(oos);
			if (lock != null) {
				lock.unlock();
			}
		}
		if (retries > 1) {
			return getNonClashingChildDir(hashCode + 1, s, hashType, parent, retries - 1);
		}
		throw new IllegalStateException("Failed to get valid render directory", cleanUp);
	}

	@Override
	public void remove(ResourceMetadataKey<?> key) throws IOException {
		metadata.remove(key);
		// Cancels or waits for a pending write before deleting, so a delayed write cannot recreate
		// the file.
		cancelFuture(futures.get(key));
		getFile(key).delete();
	}

	public static void populateDocRegistryFromFileSystem(File tempDir, boolean isEncrypted,  jiDocInfo.DocInfoCreator<? extends DocInfoInternal> docInfoCreator, jiLogger logger,
			DocumentRegistry docRegistryOnServer, ScheduledExecutorService scheduledThreadPoolExecutor) {

		List<File> metadataFiles = new ArrayList<File>();
		// Searches four levels below docstore/docs, matching the four two-character levels of a
		// document directory.
		recursiveSearch(new File(new File(tempDir, DOCSTORE), DOCDIR), 4, metadataFiles);

		for (File metadataFile : metadataFiles) {
			addToRegistryFromDisc(isEncrypted, docInfoCreator, logger, docRegistryOnServer, scheduledThreadPoolExecutor, metadataFile);
		}
	}

	/**
	 * Place the metedata information found in the given file into the document
	 * registry.
	 * 
	 * @param isEncrypted
	 *            - Indicates if the metadata file is encrypted.
	 * @param docInfoCreator
	 *            - The docInfo creator.
	 * @param logger
	 *            - the logger to use.
	 * @param docRegistryOnServer
	 *            - The document registry.
	 * @param scheduledThreadPoolExecutor
	 *            - The executor service used to manage the document cache.
	 * @param metadataFile
	 *            - A File that contains the serialized meta-data information.
	 */
	public static void addToRegistryFromDisc(boolean isEncrypted, jiDocInfo.DocInfoCreator<? extends DocInfoInternal> docInfoCreator, jiLogger logger,
			DocumentRegistry docRegistryOnServer, ScheduledExecutorService scheduledThreadPoolExecutor, File metadataFile) {

		FileResourceHandler resourceHandler = ResourceHandlerFactory.get().getResourceHandlerFromFilesystem(metadataFile, scheduledThreadPoolExecutor);
		try {

			// The cast assumes the file holds document info; an IOException sends the whole
			// document directory to deletion below.
			jiDocInfo tmpInfo = metadataFile.exists()? (jiDocInfo)resourceHandler.getMetadataFromFile(metadataFile, isEncrypted) : null;

			if (tmpInfo != null) {
				// A null entry from tryLock means the document is skipped without changing the
				// registry.
				DocumentRegistry.DocInfoInternalEntry entry = docRegistryOnServer.tryLock(tmpInfo.getDocumentId(), true);
				if (entry != null) {
					try {
						entry.setDocInfo(docInfoCreator.createDocInfo(tmpInfo, resourceHandler));
					} finally {
						docRegistryOnServer.unlock(entry);
					}
				}
			}
		} catch (IOException e) {
			try {
				// An unreadable metadata file causes the whole document directory, and any empty
				// two-character parents, to be deleted.
				removeAll(metadataFile.getParentFile(), true);
			} catch (IOException e1) {
				if (logger != null) {
					logger.log(null, e1);
				}
				resourceHandler.putMetaData(ResourceMetadataKey.DOC_INFO, new DocInfoImpl("CORRUPT-" + UUID.randomUUID().toString(), resourceHandler), logger);
			}
		}
	}

	/**
	 * Collects a directory's META-DATA file where one exists and descends only into directories
	 * without one; at depth 1 the subdirectories are checked but not entered.
	 */
	private static void recursiveSearch(File file, int depth, List<File> results) {
		if (depth <= 0) {
			return;
		}
		if (!file.exists()) {
			return;
		}

		File[] list = file.listFiles(DIRECTORY_FILTER);
		if (list == null) {
			return;
		}

		for (File f : list) {
			File f2 = new File(f, "META-DATA");
			if (f2.exists()) {
				results.add(f2);
			} else {
				recursiveSearch(f, depth - 1, results);
			}
		}
	}
    
	@Override
	public boolean isInUse() {
		// Any read or write in progress on any resource of this document makes the whole handler
		// count as in use.
		return !reading.isEmpty() || !writing.isEmpty();
	}

	@Override
	public Long getByteSize() throws IOException {
		return count(docPath);
	}
	
	/**
	 * Sums file lengths recursively; a null or missing path, or a path that is a plain file, gives
	 * 0.
	 */
	private static long count(File path) {
		if (path == null || !path.exists()) {
			return 0;
		}
		
		long result = 0;

		if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						result += count(files[i]);
					} else {
						result += files[i].length();
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public String getRenderHash() {
		return null;
	}

	/**
	 * Both log helpers do nothing when no logger is given.
	 */
	private void log(jiLogger logger, Throwable e) {
		if (logger != null) {
			logger.log(null, e);
		}
	}

	private void log(jiLogger logger, String msg) {
		if (logger != null) {
			logger.log(msg);
		}
	}
}
