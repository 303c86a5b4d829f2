package com.ibm.dv.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * An InputStream that inserts modifications (injections) at selected stream positions as the stream is read. An
 * injection can insert an {@link InputStream} of any length (including an {@link InputStream} of length 0) immediately
 * preceding the source stream's byte at the injection position, or at the end of stream if the injection position is
 * {@link #REMAINING}. Any number of injections may be specified for the same position against the source stream. Where
 * multiple injections are at a position against the source stream, the injected streams are read in the order that they
 * were added, except those added via {@link #addBeforeExistingInjections(long, byte[])}, which are read first.
 * <p>
 * The source stream and all the injected input streams are closed when the {@link #close()} method is called.
 */
public class InjectionInputStream extends InputStream {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Special position denoting the end of the source stream. */
    private static final long REMAINING = -1L;

    /**
     * Map keyed by the positions against the source stream, with each entry's value being the list of injected
     * {@link InputStream}s into the source stream at the respective position.
     */
    private final SortedMap<Long, List<InputStream>> items = new TreeMap<Long, List<InputStream>>();

    /** The injection positions iterator. Used when reading the source stream. */
    private Iterator<Map.Entry<Long, List<InputStream>>> mapIt;

    /** The next injection position. */
    private Map.Entry<Long, List<InputStream>> nextEntry;

    /** The source stream position of the next byte to read from the source stream. */
    private long pos;

    /** The source stream. This is set when {@link #begin(InputStream)} is called. */
    private InputStream source;

    /** The iterator over the {@link InputStream}s at the current stream position. */
    private ListIterator<InputStream> listIt;

    /** The current injected {@link InputStream}. */
    private InputStream injection;

    /** Buffer for single-byte reads. */
    private final byte[] singleByte = new byte[1];

    @SuppressWarnings("resource")
    @Override
    public int read() throws IOException {
	int result;
	// Delegates to the bulk read so injection and position handling live in one place.
	switch (read(singleByte, 0, 1)) {
	case -1:
	    result = -1;
	    break;
	case 1:
	    result = singleByte[0] & 0xff;
	    break;
	default:
	    throw new IOException("Could not read a byte");
	}
	return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
	// Chooses the injection list only when the current list is finished, and only when pos equals
	// the next key or the source has already ended.
	if (listIt == null || !listIt.hasNext()) {
	    List<InputStream> streams;
	    if (nextEntry != null && nextEntry.getKey().longValue() == pos) {
		streams = nextEntry.getValue();
		nextEntry = (mapIt.hasNext()) ? mapIt.next() : null;
	    }
	    else if (pos == REMAINING){
	    	streams = items.get(REMAINING);
	    }
	    else {
	    	streams = null;
	    }
	    if (streams != null) {			// injections at this position still to come
	        listIt = streams.listIterator();
	        if (!listIt.hasNext()) {		// set listIt to null if no injections
                listIt = null;
	        }
	    }
	    else {
            listIt = null;
	    }
	}
	
	// The first stream from a fresh list is fetched here; later ones are fetched inside the loop.
	if (listIt != null && injection == null) {
        injection = listIt.next();
    }
	
	if (injection != null) {
		boolean injectionChanged = false;
		do {
          	if (injectionChanged) {
          		injection = listIt.next();
          	}
          	else {
          		injectionChanged = true;
          	}
          	int length = injection.read(b, off, len);
        	// A zero-length read is retried with a single-byte read, which either returns data or
        	// signals end of stream.
        	if (length == 0) {  // might get an injection InputStream that is not ready to be read... try reading one byte if so
        		int single = injection.read();
        		if (single == -1) {
        			length = -1;
        		}
        		else {
        			length = 1;
        			b[off] = (byte) single;
        		}
        	}
        	if (length == len) {
            	return length;
            }
            else if (length == -1) {
               	// injection is exhausted
            	continue;
            }
            else {
               	// Short read: recursion fills the rest from the next injection or the source, and
               	// a -1 there still keeps the bytes already read.
               	int r = read(b, off + length, len - length);
               	if (r == -1) {
               		return length;
               	}
               	else {
               		return r + length;
               	}
            } 
		} while (listIt != null && listIt.hasNext());
	}

    int readLen = len;
    // Clamps the source read so it stops exactly at the next injection position, letting that
    // injection be inserted before the byte at that position.
    if (pos != REMAINING && nextEntry != null && nextEntry.getKey().longValue() != REMAINING) { // stop the read at the next injection position
      readLen = (int)Math.min(len, nextEntry.getKey().longValue() - pos);
    }
    int length = source.read(b, off, readLen);
    if (length == 0 && readLen > 0) {  // might get a source InputStream that is not ready to be read... try reading one byte if so
    	int single = source.read();
    	if (single == -1) {
    		length = -1;
    	}
    	else {
    		length = 1;
    		b[off] = (byte) single;
    	}
    }
	if (length != -1) {
        // pos counts source bytes only; injected bytes never move it.
        pos += length;
        if (length == len) {
        	return length;
        }
        else {
           	int r = read(b, off + length, len - length);
           	if (r == -1) {
           		return length;
           	}
           	else {
           		return r + length;
           	}
        } 
    }
    else {
        if (pos == REMAINING) {
           	return -1; // signal EOF
        }
        else {
        	// Marks the source as ended so the recursive call picks up the injections registered
        	// under REMAINING.
        	pos = REMAINING;	// the source stream is exhausted
        	injection = null;
            // pick up leftover injections, that were added for the REMAINING position. For them, listIt.next() is to be called to pick up the first item.
            return read(b, off, len);
        }
    }
  }

  /**
   * Prepare this object for reading from <i>source</i>, with an initial position of 0 against <i>source</i>.
   * 
   * @param source The source stream
   */
  public void begin(InputStream source) {
	this.source = source;
    this.pos = 0;
    this.mapIt = items.entrySet().iterator();
    this.nextEntry = mapIt.hasNext() ? mapIt.next() : null;
    // The REMAINING key (-1) sorts first in the map; it is skipped here because those injections
    // are served only after the source ends.
    if (nextEntry != null && nextEntry.getKey().longValue() == -1) {
    	this.nextEntry = mapIt.hasNext() ? mapIt.next() : null;
    }
  }

  /**
   * Add an injection comprising the given <i>bytes</i> at stream position <i>position</i> against the source stream.
   * 
   * @param position The injection position
   * @param bytes The bytes to Add
   */
  public void add(long position, byte[] bytes) {
	add(position, new DirectAccessByteArrayInputStream(bytes), false);
  }

  /**
   * For injections for the same position, inject their streams into the source stream such that they appear before any
   * earlier streams for that position.
   * 
   * @param position The injection position
   * @param bytes The bytes to add
   */
  public void addBeforeExistingInjections(long position, byte[] bytes) {
	add(position, new DirectAccessByteArrayInputStream(bytes), true);
  }

  /**
   * Add an injection InputStream at stream position <i>position</i> against the source stream.
   * 
   * @param position The injection position
   * @param inputStream The InputStream
   * @param prepend Whether to prepend the InputStream to the injections at the position
   */
  private synchronized void add(long position, InputStream inputStream, boolean prepend) {
    // Positions share one list, so repeated adds at a position keep their order, apart from
    // prepended ones.
    List<InputStream> streams = items.get(position);
    if (streams == null) {
      streams = new ArrayList<InputStream>();
      items.put(position, streams);
    }
    if (prepend) {
      streams.add(0, inputStream);
    }
    else {
      streams.add(inputStream);
    }
  }

  private long getPositionOfNextInjection(long position) {
	try {
	  return items.tailMap(position).firstKey();
	}
	catch (NoSuchElementException e) {
      return REMAINING;
	}
  }

  private List<InputStream> getInjectionsForPosition(long position) {
    return items.get(position);
  }

  private void close(Closeable closeable, List<IOException> exceptions) {
    try {
      closeable.close();
    } catch (IOException e) {
      exceptions.add(e);
    }
  }

  private void closeSuper(List<IOException> exceptions) {
    try {
      super.close();
    } catch (IOException e) {
      exceptions.add(e);
    }
  }

  @Override
  public void close() throws IOException {
	// Each close failure is collected so every stream still gets closed; a single failure is
	// rethrown as is, several are wrapped with the first as the cause.
	List<IOException> exceptions = new ArrayList<IOException>();
    closeSuper(exceptions);
    close(this.source, exceptions);
    for (Iterator<List<InputStream>> it = this.items.values().iterator(); it.hasNext();) {
      List<InputStream> list = it.next();
      for (InputStream is : list) {
        close(is, exceptions);
      }
    }
    this.source = null;
    int numExceptions = exceptions.size();
    if (numExceptions == 1) {
      throw exceptions.get(0);
    }
    else if (numExceptions > 0) {
      throw new IOException("Multiple IOExceptions", exceptions.get(0));
    }
  }

  /**
   * Debugging method to print the details of this instance.
   * 
   * @return A newline-separated string composed of details for this instance, which may include multiple lines
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("InputStream ");
    if (this.source == null) {
      sb.append("(null)");
    }
    else {
      sb.append(this.source);
    }
    sb.append("\nInjections:\n");
    for (Iterator<Map.Entry<Long, List<InputStream>>> it = this.items.entrySet().iterator(); it.hasNext();) {
      Map.Entry<Long, List<InputStream>> entry = it.next();
      sb.append(entry.getKey());
      sb.append('=');
      sb.append(entry.getValue().size());
      sb.append('[');
      for (InputStream is : entry.getValue()) {
    	  String s;
    	  if (is instanceof DirectAccessByteArrayInputStream) {
   			// Injected byte arrays are shown decoded as UTF-8 text; other streams use their own
   			// toString().
   			s = "DirectAccessByteArrayInputStream:" + new String(((DirectAccessByteArrayInputStream)is).getInternalBuffer(), UTF8);
    	  }
    	  else {
      		  s = is.toString();
    	  }
    	  sb.append(s);
        sb.append(", ");
      }
      sb.append("], ");
    }
    return sb.toString();
  }

}
