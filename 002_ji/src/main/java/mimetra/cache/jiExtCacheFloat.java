/*
 * Keeps a float grid in memory, or in a file behind a window of cache_limit/4 floats when caching
 * is on and the grid's byte size exceeds the limit. saveData encodes the window as 4 big-endian
 * bytes per value at offset*4 in the file, and initialise decodes the same layout. The byteArray
 * buffer exists only during one of these calls.
 */
package mimetra.cache;

import valritor.logging.jiLogManager;

public class jiExtCacheFloat extends jiExtCache
{
	public float[] cacheData;
	private byte[] byteArray;
	
	/** Constructor for a jiExtCacheFloat without including a cache limit */
	public jiExtCacheFloat(int nx, int ny, boolean cachingEnabled,	String parentId)
	{
		this(nx, ny, cachingEnabled, cache_limit, parentId);
	}
	
	/** Constructor for a jiExtCacheFloat including a cache limit */
	public jiExtCacheFloat(int nx, int ny, boolean cachingEnabled,
	                       int cacheLimit, String parentId)
	{
		 setCacheLimit(cacheLimit);
		 
		 this.bytes_per_value= Float.SIZE/8;

		 this.size= nx * ny;
		 // Compares bytes, not values: 200000 floats make 800000 bytes, over a 512000 limit.
		 this.fileSource= (cachingEnabled && this.size*bytes_per_value > jiExtCache.cache_limit);
		 if(fileSource)
		 {
			 try
			 {
				 createCacheFile(parentId);
				 // A 512000-byte limit gives a window of 128000 floats.
				 this.cacheSize = cache_limit/bytes_per_value;
				 cacheData = new float[cacheSize];
				 this.offset= 0;
			 }
			 catch(Exception e)
			 {
				 jiLogManager.logTraceStackTrace(parentId, e);
			 }
		 }
		 else
		 {
			 this.cacheData= new float[this.size];
			 this.cacheSize= this.size;
			 this.offsetStep= 1;
			 this.offset= 0;
		 }
	}
	
	protected final void saveData()
	 {
		 int n = this.offset;
		 long longInt;
		 try
		 {
			 // File position is the value offset times 4 bytes.
			 file.seek(n * bytes_per_value);
			 if (byteArray == null)
					  byteArray = new byte[cacheSize * bytes_per_value];
			 
			 for (int i = 0, k = 0; i < cacheSize; i++)
			 {
				 // Stores the raw IEEE bits, most significant byte first, so values round-trip
				 // exactly.
				 longInt = Float.floatToIntBits(cacheData[i]);
				 byteArray[k++] = (byte)((longInt >> 24) & 0xFF);
				 byteArray[k++] = (byte)((longInt >> 16) & 0xFF);
				 byteArray[k++] = (byte)((longInt >> 8) & 0xFF);
				 byteArray[k++] = (byte)(longInt & 0xFF);
			 }
			 file.write(byteArray);
			 // Dropped after each write, so the buffer is allocated again on every save.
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
			// byteArray is null after each completed save or load, so the new zero-filled buffer
			// makes any bytes left unread by a short read decode as 0.0f.
			if (byteArray == null)
			  byteArray = new byte[cacheSize * bytes_per_value];
			file.read(byteArray);
			for (int i=0; i < cacheSize; i++)
			{
				// Rebuilds the int bits in the same big-endian order that saveData writes them.
				int j = (byteArray[k++] & 0xFF) << 24;
				j += (byteArray[k++] & 0xFF) << 16;
				j += (byteArray[k++] & 0xFF) << 8;
				j += (byteArray[k++] & 0xFF);
				cacheData[i] = Float.intBitsToFloat(j);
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
			 int n, i;
				
			 // The window is cleared before the file.
			 jiCacheUtils.floatArraySet(cacheData, 0);
					
			 if(fileSource)
			 { 		 
				try
				{	
					 // Write blocks of bytes.	
					 file.seek(0);
					 // Zeroes the file as bytes in chunks of cacheSize bytes. For 300000 floats, n
					 // is 1200000, and with cacheSize 128000 that gives 9 chunks plus 48000 bytes.
					 n = size*bytes_per_value;
					 int w = n/cacheSize;
					 byte[] array = new byte[cacheSize]; 
					 for (i = 0; i<w; i++)
					 {
						 file.write(array);
					 }
					 file.write(new byte[n % cacheSize]);		
				}
				catch(Exception ex)
				{
					jiLogManager.logTraceStackTrace(parentId, ex);
				}
			 }
	 }
	 
}  // class jiExtCacheFloat
