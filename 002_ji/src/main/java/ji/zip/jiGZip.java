/*
 * Decompresses a gzip file into a new temporary file from the cache named by cacheName and returns
 * that temporary file's name. The compressed bytes pass through a file wrapper, a stream wrapper
 * and a GZIPInputStream, and are written to a second file wrapper in 100 KB blocks. Trace logging
 * is blocked for the whole call and then restored. The finally block closes every opened resource.
 * A progress event with the value "0" goes to the single listener and to each listener in the set,
 * whether or not decompression worked.
 */
package ji.zip;

import java.io.IOException;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.io.jiInputStreamWrapper;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class jiGZip
{
	public static final String unGzip(String fname		, boolean isUnicode		, Object source	, String cacheName				,
												jiStatusListener progListener	, Set<EventListener> listenerSet,
												boolean prntStack				, boolean incrementCounter)
												  throws IOException
	{
		jiStatusEvent event;
		String ret=null;
		// The caller's trace-blocking flag is kept so the finally block can restore it after it is
		// forced on.
		boolean successful=false, isBlockTrace = jiLogManager.blockTrace;
		int length;
		byte[] buff;
		jiFile rWrap=null, fWrap=null;
		jiInputStreamWrapper inputStreamWrapper = null;
		GZIPInputStream gzipInputStream = null;
		Exception exception=null;
		int bufferSize;

		try
		{
			Object inpStream = null;

			jiLogManager.blockTrace = true;

			fWrap = jiFileFactory.get().createInstance(fname,
													   false, false,
													   0, isUnicode,
													   false, cacheName);
			length=(int)fWrap.length();

			inputStreamWrapper = new jiInputStreamWrapper(fWrap);

			// The output name is taken from the cache before any data is read, so if a later step
			// fails, the catch block has this name to delete.
			ret = jiCacheFile.getCacheFile(cacheName).getTempFilename(jiCacheFile.getTmpExtension(),isUnicode);

			rWrap = jiFileFactory.get().createInstance(ret,
													   true, false,
													   0, isUnicode,
													   true, cacheName,
													   incrementCounter, isUnicode, false);

			gzipInputStream = new GZIPInputStream(inputStreamWrapper);

			bufferSize = 100 * 1024 ;
			// Fall back to the size of the compressed file
			if(bufferSize <= 0)
				bufferSize = length;
				
			buff = new byte[bufferSize];

			int l = gzipInputStream.read( buff );

			// Used as total length from here on.
			length = l;
			
			// Copies until read reports the end of the stream with -1.
			while(l > 0)
			{
				rWrap.write(buff,0,l);
				l = gzipInputStream.read(buff);
				length += l ;
			}

			gzipInputStream.close();
			gzipInputStream = null;
			
			buff = null;

			successful = true;

		}catch ( Exception e )
			{
				if(prntStack)
					jiLogManager.handleException(cacheName,e);
				exception = e;

				try
				{
					if(rWrap != null)
						rWrap.close();

					rWrap = null;
				}catch(Exception e1)
					{ jiLogManager.handleException(cacheName,e1); }

				try
				{
					if(ret != null)
						jiFileUtils.delete(ret,cacheName);
				}catch(Exception e1)
					{ jiLogManager.handleException(cacheName,e1); }

				// The result falls back to the input name here, but successful stays false, so the
				// method throws below instead of returning it.
				ret = fname;
			}
			finally
			{
				try
				{
					if(gzipInputStream != null)
						gzipInputStream.close();
					gzipInputStream = null;
				}catch(Exception e)
				{ jiLogManager.handleException(cacheName,e); }

				try
				{
					if(rWrap != null)
						rWrap.close();
					rWrap = null;
				}catch(Exception e)
				{ jiLogManager.handleException(cacheName,e); }

				try
				{
					if(inputStreamWrapper != null)
						inputStreamWrapper.close();
				}catch(Exception e)
					{ jiLogManager.handleException(cacheName,e); }

				try
				{
					if(fWrap != null)
						fWrap.close();
				}catch(Exception e)
					{ jiLogManager.handleException(cacheName,e); }

				if(progListener != null)
				{
					event = new jiStatusEvent(source,
											  jiStatusEvent.PROGRESS,
											  "0");
					progListener.statusChanged(event);
				}

				if(listenerSet != null)
					fireStatusChanged(new jiStatusEvent(source,
													jiStatusEvent.PROGRESS,
													"0"), listenerSet);

				jiLogManager.blockTrace = isBlockTrace;
			}

			if(!successful)
			{
				String msg = "Unable to decompress gzip data";
				
				if(exception !=null && exception.getMessage() !=null && exception.getMessage().length()>0)
					msg +=  ": " + exception.getMessage();
				
				// For example, a GZIPInputStream failure with the message "Not in GZIP format" is
				// rethrown as "Unable to decompress gzip data: Not in GZIP format". The original
				// exception is not attached as a cause.
				throw new IOException(msg);
			}
			
			return ret;
	}


	/**
	 * Null members are skipped, and every other member must be a jiStatusListener. The first
	 * listener that throws, or a failed cast, stops delivery to the rest and only prints the stack
	 * trace.
	 */
	private static final void fireStatusChanged(jiStatusEvent event, Set<EventListener> listeners)
		{
			try
			{
				if(listeners == null)
					return;

				Iterator li = listeners.iterator();
				EventListener listener;
				while(li.hasNext())
				{
					listener = (EventListener)li.next();
					if(listener != null)
						((jiStatusListener)listener).statusChanged(event);
				}

			}catch(Exception e)
				{ e.printStackTrace();  }
		}

}
