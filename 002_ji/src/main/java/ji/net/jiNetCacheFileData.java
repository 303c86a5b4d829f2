package ji.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ji.util.jiUtil;

/**
 * Maintains key & parent id values for cached files, mapped by url.
 */
public class jiNetCacheFileData
{
	// Map of keyData objects in current use by parent documents.
	private Map keyData = null;

	/**
	 * One cached url: its key, the url itself (stored as filename) and the parent documents still
	 * using it. The entry is dropped when the last parent lets go.
	 */
	private static class KeyData
	{
		final long key;
		final String filename;
		final Set parentIds = new HashSet();
		jiExtendedFileData perfData;

		private KeyData(final long key, final String filename, final String parentId)
		{
			this.key = key;
			this.filename = filename;
			this.parentIds.add(parentId);
		}

		private void releaseResources()
		{
			if (parentIds != null)
			{
				parentIds.clear();
			}
		}
	}

	/**
	 * Checks if the specified key is used by the current file data
	 * @param key the key to check
	 * @return true if the key is in use, false if it is not in use
	 */
	private boolean isKeyUsed(final long key)
	{
		// Linear scan over all entries, since the map is keyed by url, not by key.
		if (keyData == null)
		{
			return false;
		}
		final Iterator iter = keyData.values().iterator();
		KeyData kD = null;
		while (iter.hasNext())
		{
			kD = (KeyData) iter.next();
			if (key == kD.key)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets a unique key for retrieving the specified url
	 * @param url The url to get the unique key for
	 * @param parentId the parent document identifier
	 * @return The unique key for the specified url
	 */
	final public long getUniqueKey(final String url, final String parentId)
	{
		if (keyData != null)
		{
			// An existing url keeps its key; a new parent is only added to its set, and adding a
			// parent twice has no effect.
			final KeyData kD = (KeyData)keyData.get(url);

			// if url is already in the keyData, update parentIds and return the
			// current key data associated with it
			if (kD != null)
			{
				kD.parentIds.add(parentId);
				return kD.key;
			}
		} else
		{
			// The map is created on first use and set back to null by clearResources.
			keyData = new HashMap();
		}
		return storeKey(url, parentId);// otherwise store the new key data and
		// return the key
	}

	/**
	 * Generate a key and store the specified url
	 * @param url the url to get the unique key for
	 * @param parentId the parent document identifier
	 * @return  The unique key for the specified url
	 */
	private long storeKey(final String url, final String parentId)
	{
		if (keyData == null)
		{
			keyData = new HashMap();
		}
		// The key starts as a hash of the url and is probed upward by one until no stored entry
		// holds it, so two urls with the same hash get neighbouring keys instead of sharing one.
		long key = jiUtil.getKeyOnString(url);
		boolean keyObtained = false;
		KeyData kD;

		do
		{
			if (!isKeyUsed(key))
			{
				keyObtained = true;
				kD = new KeyData(key, url, parentId);
				keyData.put(url, kD);
			} else
			{
				key++;// if it's in use, increment to next possible value and
				// try again
			}
		}
		while (keyObtained != true);
		return key;
	}

	/**
	 * Stores file data for later access
	 * @param url the url to store the file data for
	 * @param perfData the extended performance data for this document
	 * @return true if the request is successfully stored and false otherwise
	 */
	final public boolean storeExtendedData(final String url,
			final jiExtendedFileData perfData)
	{
		KeyData kD;
		// Data can only be attached to a url that already has a key; otherwise nothing is stored
		// and false is returned.
		if (keyData == null)
		{
			return false;
		}
		kD = (KeyData) keyData.get(url);
		if (kD == null)
		{
			return false;
		}
		kD.perfData = perfData;
		return true;
	}

	/**
	 * Gets file data for the specified url
	 * @param url the url to get the file data for
	 * @return the extended performance data for this document
	 */
	final public jiExtendedFileData getExtendedData(final String url)
	{
		KeyData kD;
		if (keyData == null)
		{
			return null;
		}
		kD = (KeyData) keyData.get(url);
		if (kD == null)
		{
			return null;
		}
		return kD.perfData;
	}

	/**
	 * Returns the keys stored for the specified parent document
	 * @param parentId the parent document identifier
	 * @return An array of all keys stored for this parent document
	 */
	final public long[] getKeys(final String parentId)
	{
		// Returns null when nothing was ever stored, but an empty array when entries exist and
		// none belong to this parent.
		if (keyData == null)
		{
			return null;
		}
		List l = new ArrayList();
		KeyData kD;
		final Iterator iter = keyData.values().iterator();
		while (iter.hasNext())
		{
			kD = (KeyData) iter.next();
			if (kD.parentIds.contains(parentId))
			{
				l.add(Long.valueOf(kD.key));
			}
		}

		long[] array = new long[l.size()];
		for (int i = 0; i < l.size(); i++)
		{
			array[i] = ((Long)l.get(i)).longValue();
		}
		return array;
	}

	/**
	 * Removes file data for the specified url for the given parent document
	 * @param url The url to remove file data for
	 * @param parentId the document identifier of the parent document
	 * @return true if the file is no longer retained, false otherwise
	 */
	final public boolean removeFile(final String url, final String parentId)
	{
		// A url with no entry counts as no longer retained, so true is returned.
		if (keyData == null)
		{
			return true;
		}
		final KeyData kD = (KeyData) keyData.get(url);
		if (kD == null)
		{
			return true;
		}
		return remove(kD, parentId);
	}

	/**
	 * Removes the given keyData from our data
	 * @param kD The key data to remove
	 * @param parentId the document identifier of the parent document
	 * @return true if the file is no longer retained, false otherwise
	 */
	final private boolean remove(final KeyData kD, final String parentId)
	{
		// The entry is removed from the map only when this was its last parent; removing a parent
		// that was never added still triggers the check.
		kD.parentIds.remove(parentId);
		// before removing, check if there are any other parents using this file
		if (kD.parentIds.isEmpty())
		{
			final String url = kD.filename;
			// filename holds the url used as the map key, so this removes exactly this entry.
			keyData.remove(url);
			return true;
		}
		return false;
	}

	/**
	 * Removes keyData with the specified key
	 * @param key The specific key to remove keyData for
	 * @param parentId the document identifier of the parent document
	 * @return true if the file is no longer retained, false otherwise
	 */
	final public boolean removeByKey(final long key, final String parentId)
	{
		if (keyData == null)
		{
			return true;
		}
		final Iterator iter = keyData.values().iterator();
		KeyData kD;
		while (iter.hasNext())
		{
			kD = (KeyData) iter.next();
			if (key == kD.key)
			{
				// Keys are unique across entries, so the first match is the only one.
				return remove(kD, parentId);
			}
		}
		// Unlike removeFile, an unknown key here returns false.
		return false;
	}

	final public void clearResources()
	{
		if (keyData != null)
		{
			keyData.clear();
			keyData = null;
		}
	}
}
