/*
 * Stores an int grid the same way as the float cache: in memory when small or when caching is off,
 * otherwise in a file read and written through a window of cache_limit/4 ints. Values are stored
 * as 4 big-endian bytes each, at offset*4 in the file. saveData and initialise handle one window
 * at a time, and setDataToZero clears the file before the window.
 */
package mimetra.cache;

import valritor.logging.jiLogManager;

public class jiExtCacheInt extends jiExtCache
{
	public int[] cacheData;
	private byte[] byteArray;
														
	/** Constructor for a jiExtCacheInt without including a cache limit */
	public jiExtCacheInt(int nx, int ny, boolean cachingEnabled,
										String parentId)
	{
		// This constructor passes 3000000 rather than cache_limit, giving a window of 750000 ints
		// when a file is used.
		this(nx, ny, cachingEnabled, 3000000, parentId);
	}
	
	/** Constructor for a jiExtCacheInt including a cache limit */
	public jiExtCacheInt(int nx, int ny, boolean cachingEnabled,
									int cacheLimit, String parentId)
	{
	
		 setCacheLimit(cacheLimit);

		 this.bytes_per_value = Integer.SIZE/8;

		 this.size = nx * ny;
		 this.fileSource = (cachingEnabled
	                     && this.size*bytes_per_value > jiExtCache.cache_limit);
		 if(fileSource)
		 {
			  try
			  {
					createCacheFile(parentId);
					cacheSize= cache_limit/bytes_per_value;
					cacheData = new int[cacheSize];
					this.offset= 0;
	
			  }
			  catch(Exception e)
			  {
					jiLogManager.logTraceStackTrace(parentId, e);
			  }
		 }
		 else
		 {
				this.cacheData= new int[this.size];
				this.cacheSize= this.size;
				this.offsetStep= 1;
				this.offset= 0;
		 }
	}

	protected final void saveData()
	 {
			int n = this.offset;
		
			try
			{
				 file.seek(n * bytes_per_value);
				 if (byteArray == null)
					  byteArray = new byte[cacheSize * bytes_per_value];
				 
				 for (int i = 0, k = 0; i < cacheSize; i++)
				 {
					  int longInt = cacheData[i];
					  // Casting to byte keeps the low 8 bits, so no mask is needed for the top
					  // byte.
					  byteArray[k++] = (byte)(longInt >> 24);
					  byteArray[k++] = (byte)((longInt >> 16) & 0xFF);
					  byteArray[k++] = (byte)((longInt >> 8) & 0xFF);
					  byteArray[k++] = (byte)(longInt & 0xFF);
				 }
				 file.write(byteArray);
				 byteArray = null;
				 
			}			 
      catch(Exception ex)
      {
			 jiLogManager.logTraceStackTrace(parentId, ex);
      }
	 }
	
	protected final void initialise(int index)
	{
		int n;
		super.initialise(index);
		n = this.offset;
		int k = 0;
		try
		{
				file.seek(n * bytes_per_value);
				if (byteArray == null)
					 byteArray = new byte[cacheSize * bytes_per_value];
				else
					 jiCacheUtils.byteArraySet(byteArray, (byte)0);
				file.read(byteArray);
				int j = 0;
				for (int i=0; i < cacheSize; i++)
				{
					 // k is recomputed from i, so value i always reads bytes 4i to 4i+3.
					 k = i * bytes_per_value;
					 j = (byteArray[k++] & 0xFF) << 24;
					 j += (byteArray[k++] & 0xFF) << 16;
					 j += (byteArray[k++] & 0xFF) << 8;
					 // Bytes 00 00 01 02 decode to 258.
					 j += (byteArray[k++] & 0xFF);
					 cacheData[i] = j;
				}
				byteArray = null;
		}
		catch(Exception ex)
		{
			 jiLogManager.logTraceStackTrace(parentId, ex);
      }
	}
	
	final public void releaseResources()
	 {
			 super.releaseResources();
			 cacheData = null;
			 byteArray = null;
	 }
	
	/** Sets all data to zero */
	final public void setDataToZero()
	{
			 int i;
		
			 if (fileSource)
			 { 
				try
				{
					 // Write zeroed blocks
					 file.seek(0);
					 // Writes n zero bytes in chunks of cacheSize: 4000000 bytes with cacheSize
					 // 750000 give 5 chunks and 250000 more.
					 int n = size*bytes_per_value;
					 int w = n/cacheSize;
		
					 for (i = 0; i<w; i++)
					 {
						  file.write(new byte[cacheSize]);
					 }
					 file.write(new byte[n % cacheSize]);
				}
				catch(Exception ex)
				{
					 jiLogManager.logTraceStackTrace(parentId, ex);
				}
			 }
			 // The window is cleared last, after the file.
			 jiCacheUtils.intArraySet(cacheData, 0);
	 }
	 
}  // class jiExtCacheInt
