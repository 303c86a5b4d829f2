/*
 * Passes bytes through from a wrapped stream unchanged, but throws an IOException when the bytes
 * read so far complete one of the given search strings. Each byte that equals a search string's
 * first character starts a PartialMatch. Each later byte advances every live match or drops it,
 * and a completed match raises the exception. Only the single-byte read is overridden, and the
 * standard bulk reads of InputStream call it byte by byte.
 */
package ji.server.burner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Very simple input stream that throws an IOException as soon as the data read contains one of the search strings.
 *
 */
public class ValidatingInputStream extends InputStream {
	private InputStream sourceStream;
	private int bufpos;
	/**
	 * Matches in progress; several may track the same search string from different start
	 * positions.
	 */
	private ArrayList<PartialMatch> partialMatches;
	private String[] searchFor;
	
	private class PartialMatch {
		private String matchString;
		private int matchPos;
		private int maxPos;
		private char lastComparison;
		
		PartialMatch(String matchString) {
			this.matchString = matchString;
			// Starts at index 1 because the character at index 0 was already matched when the
			// match was created.
			this.matchPos = 1;
			this.maxPos = matchString.length() - 1;
			this.lastComparison = matchString.charAt(0);
		}

		@Override
		public String toString() {
			return "PartialMatch [matchString=" + matchString + ", matchPos=" + matchPos + ", maxPos=" + maxPos
				   + ", lastComparison=" + lastComparison + "]";
		}

		/**
		 * Checks the matching of an additional character and updates state
		 */
		MatchStatus isMatch(int val) {
			MatchStatus result;
			
			// Recorded only for toString.
			lastComparison = (char)val;
			
			if (val == matchString.charAt(matchPos)) {
				if (matchPos == maxPos) {
					result = MatchStatus.MATCH;
				} else {
					++matchPos;
					result = MatchStatus.PARTIAL;
				}
			} else {
				result = MatchStatus.NOMATCH;
			}
			
			return result;
		} 
	}
	
	enum MatchStatus {
		PARTIAL,
		NOMATCH,
		MATCH
	}
	
	public ValidatingInputStream(InputStream streamToRead, String...searchFor) {
		this.sourceStream = streamToRead;
		this.searchFor = searchFor;
		this.partialMatches = new ArrayList<PartialMatch>(this.searchFor.length);
	}
	
	@Override
	public int read() throws IOException {
		int val = sourceStream.read();
		
		if (val != -1) {
			checkInput(val);
		}
		
		return val;
	}
	
	private void checkInput(int val) throws IOException {
		// Existing matches are advanced before new ones are added, so a match started by this byte
		// is not also tested against it.
		if (!partialMatches.isEmpty()) {
			// Iterate through the existing matches using the standard listiterator
			
			for (ListIterator<PartialMatch> iter = partialMatches.listIterator(); iter.hasNext();) {
				PartialMatch possible = iter.next();
				
				switch (possible.isMatch(val)) {
					case NOMATCH:
						// A failed match is removed through the iterator, so the list can change
						// safely while it is being looped over.
						iter.remove();
						// Deliberate fall through
					case PARTIAL:
						break;
					case MATCH:
						// Throw exception here
						throw new IOException("Illegal character sequence detected: "+possible.matchString);
				}
			}
		}
		
		for (String possible:searchFor) {
			// Example with "ab" and the input "aab": the first 'a' starts a match. The second 'a'
			// drops that match and starts a new one. The 'b' then completes the new match and the
			// exception is thrown.
			if (possible.charAt(0) == val) {
				partialMatches.add(new PartialMatch(possible));
			}
		}
	}
}
