package ji.io;

import java.io.IOException;

import ji.util.jiUtil2;

import valritor.io.jiBaseIOUtil;

/**
 * Values are file names and their weight is the file length. Adding or deleting an entry also
 * counts file usage up or down through jiUtil2.
 */
public class jiCacheManagedFilenames extends jiCacheManaged<String, String, RGBCacheExtraInfo> {

	public jiCacheManagedFilenames(String parentId) {
		super(parentId);
	}

	@Override
	public void addFile(String filename, String id, RGBCacheExtraInfo numTiles, String errorHandle) {
		// Usage is counted up before the entry is added, and delete counts it down again, so each
		// cached entry holds one usage of its file.
		if (filename != null) {
			jiUtil2.increaseFileUsage(filename, errorHandle);
		}
		super.addFile(filename, id, numTiles, errorHandle);
	}

	public final String getFilename (String id, String errorHandle) {
		return super.get(id, errorHandle);
	}

	/**
	 * Immediately remove the given file from the cache, unless it is in use
	 *
	 * @param id
	 * @param errorHandle
	 * @return true if a file was removed
	 */
	public final synchronized boolean removeFile(String id, String errorHandle) {
		return remove(id, errorHandle);
	}

	@Override
	public Long getWeight(String obj, String errorHandle) throws IOException {
		// A missing file has a null weight, which makes get drop the entry.
		if (!jiFileUtils.exists(obj)) {
			return null;
		}
		return jiBaseIOUtil.fileLength(obj);
	}

	@Override
	public boolean delete(String obj, String errorHandle) throws IOException {
		if (obj != null) {
			jiUtil2.decreaseFileUsageAndDeleteIfUnused(obj, errorHandle);
			return true;
		}
		return false;
	}
}
