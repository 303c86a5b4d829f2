/*
 * Hands out output stream providers from one handler for successive numbered document resource
 * keys, one at a time. Each next() must be followed by finishedWriting on the iterator before the
 * following next(). hasNext is true whenever no provider is outstanding, so the sequence ends only
 * when the caller stops.
 */
package ji.streamer.cache;

import java.io.IOException;
import java.util.Iterator;

import ji.logging.jiLogger;

public class OutputStreamProviderIterable implements Iterable<OutputStreamProvider> {
	
	private final ResourceHandler handler;
	private final jiLogger logger;
	
	public OutputStreamProviderIterable(ResourceHandler h, jiLogger logger) {
		this.handler = h;
		this.logger = logger;
	}

	@Override
	public OutputStreamProviderIterator iterator() {
		return new OutputStreamProviderIterator();
	}
	public class OutputStreamProviderIterator implements Iterator<OutputStreamProvider> {

		private int index;
		private OutputStreamProvider current;
		private int currentIndex;
		
		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public OutputStreamProvider next() {
			if (current != null) {
				throw new IllegalStateException();
			}
			currentIndex = index;
			// The first call uses DocumentResourceKey(0), the second DocumentResourceKey(1), and
			// so on.
			current = handler.getOutputStreamProvider(new DocumentResourceKey(currentIndex), logger);
			index++;
			return current;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			return current == null;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void finishedWriting(boolean aborted) throws IOException {
			current.finished(aborted);
			current = null;
			
		}
		
	}

}
