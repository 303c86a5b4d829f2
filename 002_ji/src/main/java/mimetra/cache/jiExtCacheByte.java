/*
 * Holds a byte grid of nx*ny values, either fully in memory or, when caching is on and the grid is
 * larger than the limit, in a file viewed through a window of cache_limit bytes. saveData writes
 * the window back at its offset, initialise reads it in after the parent moves the offset, and
 * setDataToZero clears both the file and the window.
 */
package mimetra.cache;

public class jiExtCacheByte extends jiExtCache
{
	public byte[] cacheData;

 public jiExtCacheByte(int nx, int ny, boolean cachingEnabled, String parentId)
 {
     this(nx, ny, cachingEnabled, cache_limit, parentId);
 }

 /** Constructor for a jiExtCacheByte including the cache limit */
 public jiExtCacheByte(int nx, int ny, boolean cachingEnabled,
                       int cacheLimit, String parentId)
 {
      // Runs before the size test and window sizing, both of which read cache_limit.
      setCacheLimit(cacheLimit);

      this.size= nx * ny;
      this.fileSource= (cachingEnabled && this.size > jiExtCache.cache_limit);
      if(fileSource)
      {
          try
          {
              createCacheFile(parentId);
              this.cacheSize= cache_limit;
		 		     cacheData= new byte[cacheSize];
              this.offset= 0;
          }
          catch(Exception e)
          {
              // A failure here is only printed, which leaves cacheData without a window.
              e.printStackTrace();
          }
      }
      else
      {
          this.cacheData= new byte[this.size];
          this.cacheSize= this.size;
          // offsetStep is set only for the in-memory case.
          this.offsetStep= 1;
			    this.offset= 0;
      }
 }              

 protected final void saveData()
 {
	 int n = this.offset;
	 try
	 {
         // One byte per value, so the window offset is also the file position.
         file.seek(n);
	 file.write(cacheData);
	 }
	 catch(Exception ex)
	 {
	 ex.printStackTrace();
	 }
 }

 protected final void initialise(int offset)
 { 
     super.initialise(offset);
     int n=  this.offset;		
     try
     {
		    file.seek(n);
        // Zeroed first, so bytes not filled by a short read stay 0.
        jiCacheUtils.byteArraySet(cacheData, (byte)0);
        file.read(cacheData);
      }
      catch(Exception ex)
      {
		 ex.printStackTrace();
      }
 }
    
 final public void releaseResources()
 {
     super.releaseResources();
     cacheData = null;
 }
    
 /** Sets all data to zero */
 final public void setDataToZero()
 {
        
   if(fileSource)
   {
     try
     {
          // Write zeroed blocks
          file.seek(0);
          // Writes n zero bytes in chunks of cacheSize: for n 2500 and cacheSize 1000, two full
          // writes and one of 500.
          int n = size*bytes_per_value;
          int w = n/cacheSize;

          for (int i = 0; i<w; i++)
              file.write(new byte[cacheSize]);

          file.write(new byte[n % cacheSize]);
     }
     catch(Exception ex)
     {
     ex.printStackTrace();
     }
   }
   jiCacheUtils.byteArraySet(cacheData, (byte)0);
 }
}  // class jiExtCacheByte
