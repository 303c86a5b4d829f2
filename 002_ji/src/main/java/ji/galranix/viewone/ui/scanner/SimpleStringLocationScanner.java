package ji.galranix.viewone.ui.scanner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>A simple searcher that can find multiple occurrences of strings within raw ASCII or single-byte UTF-8 binary files.</p>
 *
 * <p>Requires only a single pass through the data, which is read sequentially to allow streaming of input.<p>
 *
 * <p>Allows optional end and cancel characters. If an end character is supplied then a match only completes once the
 * end character is found, and includes everything up to it. If a cancel character is supplied then the match is
 * abandoned if the cancel character is encountered before the end character. </p>
 *
 * <p>Supports nulls in the input to (poorly) support UTF-16 little endian input. Not guaranteed to work!</p>
 */
@SuppressWarnings("boxing")
public class SimpleStringLocationScanner {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset UTF16 = Charset.forName("UTF-16LE");

	/**
	 * Class to store useful state data about search string.
	 */
	private static final class Find {

		private final byte[] startBytesLower; // always use lower case to save checking both cases internally
		private final Byte endByte;
		private final Byte cancelByte;
		private final String string; // store for output. Must always use UTF-8 ascii representation

		/**
		 * Create a Find.
		 *
		 * @param string 		String to find
		 * @param endByte 		Optional end byte
		 * @param cancelByte 	Optional cancel byte
		 */
		private Find(String string, Byte endByte, Byte cancelByte) {
			this.string = string;
			this.startBytesLower = toLowercaseBytes(string.getBytes(UTF8));
			this.endByte = endByte;
			this.cancelByte = cancelByte;
			if (this.cancelByte != null && this.endByte == null) {
				throw new IllegalArgumentException("Cancel byte must not be specified without end byte");
			}
		}
	}

	/**
	 * Represents current state of a found string and records the position of the string and the found string itself.
	 */
	public static final class Match {

		private final long startPos; 			// where in source the opening string was found.
		private int charsFound; 				// how many chars we've found so far...
		private int length; 					// full length of found string, if end found
		private final Find find; 				// information about original find string
		private boolean zeroFound; 				// only support UTF-16 LE at the moment
		private boolean zeroBeforeMatch; 		// a zero byte came before a matched byte
		private List<Byte> foundByteList; 		// the bytes found
		private byte[] allFoundBytes; 			// all the bytes found, including nulls
		private String allFoundString; 			// all found bytes converted to string with either UTF-8 or UTF-16 depending on zeroBeforeMatch

		private Match(long startPos, Find find) {
			this.foundByteList = new ArrayList<Byte>();
			this.find = find;
			this.startPos = startPos;
			this.charsFound = 1;
		}

		/**
		 * The length runs from the first matched byte to endPos inclusive, so a match at 10 ending
		 * at 14 gives 5. Call this only once, since it drops the byte list afterwards.
		 */
		public Match complete(long endPos) {
			this.length = (int) (endPos - startPos + 1L);

			this.allFoundBytes = new byte[foundByteList.size()];
			for (int i = 0; i < foundByteList.size(); i++) {
				allFoundBytes[i] = foundByteList.get(i);
			}
			// A zero byte seen before the last matched byte means UTF-16 decoding, otherwise
			// UTF-8.
			if (zeroBeforeMatch) {
				allFoundString = new String(allFoundBytes, UTF16);
			} else {
				allFoundString = new String(allFoundBytes, UTF8);
			}

			this.foundByteList = null; // release as not needed
			return this;
		}


		/**
		 * Get byte position of start of searched for string within source.
		 *
		 * @return Byte position of string
		 */
		public long getPosition() {
			return startPos;
		}

		/**
		 * Get the string that was specified to search for.
		 *
		 * @return String that was specified to search for, UTF-8 encoded
		 */
		public String getFindString() {
			return find.string;
		}

		/**
		 * Get the full found string.
		 *
		 * @return The full found string including null bytes where appropriate
		 */
		public String getAllFoundString() {
			return allFoundString;
		}

		/**
		 * Get the full found bytes.
		 *
		 * @return Get the full found bytes
		 */
		public byte[] getAllFoundBytes() {
			return allFoundBytes;
		}


		/**
		 * Get the total length of the found string, including end and null bytes. I.e. if the search had start ("a...")
		 * and end ("Z") and actually found "a...Z" the length would return 5!
		 *
		 * @return Returns the total length of the found string, including end and null bytes
		 */
		public int getTotalLengthBytes() {
			return length;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hash and equality use only the lower-case find bytes and start position, so two
			// finds with the same text at the same offset count as one entry in the set of current
			// matches.
			result = prime * result + ((find == null || find.startBytesLower == null) ? 0 : Arrays.hashCode(find.startBytesLower));
			result = prime * result + (int) (startPos ^ (startPos >>> 32));
			return result;
		}


		@Override
		public String toString() {
			return "Match [startPos=" + startPos + ", length=" + length + ", allFoundString=" + allFoundString + "]";
		}


		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Match other = (Match) obj;
			if (find == null || find.startBytesLower == null) {
				if (other.find != null && other.find.startBytesLower != null) {
					return false;
				}
			} else if (other.find == null || other.find.startBytesLower == null) {
				return false;
			} else if (!Arrays.equals(find.startBytesLower, other.find.startBytesLower)) {
				return false;
			}
			if (startPos != other.startPos) {
				return false;
			}
			return true;
		}


	}

	/**
	 * Interface to describe a callback when find occurs.
	 */
	public static interface MatchFound {

		/**
		 * Handle a found match.
		 *
		 * @param match The match found
		 */
		void match(Match match);

		/**
		 * Handle cancellation.
		 */
		void cancelled();

	}

	private final List<Find> toFind;

	private final Set<Match> currentMatches;
	private final List<Match> completeMatches;

	private MatchFound listener;

	private transient boolean cancel;

	/**
	 * This is null until the first matched byte after the opening one. After that, true means a
	 * zero came before it and false means it did not. reset() returns it to null.
	 */
	private Boolean utf16;

	/**
	 * Create an instance of SimpleStringLocationScanner.
	 *
	 * Restricted to ASCII characters in basic set.
	 *
	 * @param findString the string(s) to find. Restricted to ASCII characters in the basic range.
	 */
	public SimpleStringLocationScanner(String ... findString) {
		toFind = new ArrayList<Find>();
		currentMatches = new HashSet<Match>();
		completeMatches = new ArrayList<Match>();

		// Each string must be non-empty ASCII. Strings passed to add() skip these checks.
		for (int i=0; i<findString.length; i++) {
			if (findString[i].isEmpty()) {
				throw new IllegalArgumentException("Cannot search for empty string.");
			}
			for (int j = 0; j < findString[i].length(); j++) {
				if (findString[i].charAt(j) < 0 || findString[i].charAt(j) > 127) {
					throw new IllegalArgumentException("All characters must be in the basic ASCII range 0-127");
				}
			}
			Find search = new Find(findString[i], null,null);
			toFind.add(search);
		}

	}

	/**
	 * Add a string to find, with an end character to terminate.
	 *
	 * @param findString    String to find
	 * @param endCharacter  End character, optional
	 */
	public void add(String findString, Character endCharacter) {
		add(findString,endCharacter,null);
	}

	/**
	 * <p>Add a string to find, an optional end character or optional cancel character. <p>
	 *
	 * <p>The end character specifies the last character in the string. If this character is not found
	 * then the string match is incomplete, and will never be reported. </p>
	 *
	 * <p>If an optional cancel character is supplied then if it is found after the find string the match will be
	 * aborted, and the string will never be reported.</p>
	 *
	 * <p>It is possible to add multiple strings with different and overlapping end and cancel characters.</p>
	 *
	 *
	 * @param findString    String to find
	 * @param endCharacter  End character, optional
	 * @param cancelCharacter Cancel character, optional
	 */
	public void add(String findString, Character endCharacter, Character cancelCharacter) {
		// Only the low byte of each character is kept, so end and cancel characters are meant to
		// be single-byte.
		Find search = new Find(findString, endCharacter == null ? null : (byte)endCharacter.charValue(),
				cancelCharacter == null ? null : (byte)cancelCharacter.charValue());
		toFind.add(search);
	}

	/**
	 * Reset this scanner to use again.
	 */
	public void reset() {
		this.completeMatches.clear();
		this.currentMatches.clear();
		this.utf16 = null;
		this.cancel = false;
	}

	/**
	 * <p>
	 * Main search method to scan the input stream. Finds all matches in the input stream, notifying the callback,
	 * if set, as matches complete.
	 * </p>
	 *
	 * @param stream InputStream to scan, left open at end of search. <code>reset()</code> must be called
	 *                  before next use.
	 *
	 * @return 	All matches, empty if none found, or null if cancelled.
	 *
	 * @throws IOException if IOException reading stream.
	 */
	public List<Match> scan(InputStream stream) throws IOException {

		if (toFind.isEmpty()) {
			throw new IllegalArgumentException("Cannot search for nothing.");
		}

		cancel = false;

		long totalBytes = 0;
		byte[] buffer = new byte[1024];
		int read;
		// This stays true only until a match advances on a byte with no zero before it. After
		// that, zero bytes no longer keep matches alive.
		boolean willBeAtLeastUTF16=true;

		// Positions are absolute across buffers: totalBytes plus the index within the current
		// buffer.
		while ((read = stream.read(buffer)) != -1) {
			for (int i = 0; i < read; i++) {
				// first check those already working
				Iterator<Match> it = currentMatches.iterator();
				while (it.hasNext()) {
					Match match = it.next();

					// The whole find string has been matched, so only the end or cancel byte
					// matters now. Every byte, including those two, is kept in the found bytes.
					if (match.find.startBytesLower.length == match.charsFound) {
						// only looking for end or cancel character
						match.foundByteList.add(buffer[i]);

						// The cancel byte is checked before the end byte, so if the two are equal
						// the match is dropped.
						if (match.find.cancelByte != null && buffer[i] == match.find.cancelByte) {
							it.remove();
							continue;
						}

						// When this branch is reached, endByte is never null, since a find with no
						// end byte completes as soon as its last byte matches.
						if (buffer[i] == match.find.endByte) {
							it.remove();
							long possSavedPosition = totalBytes + i;
							// For UTF-16 the end position moves one byte on to cover the zero byte
							// after the last character.
							if (utf16!=null && utf16) {
								possSavedPosition++;
							}
							if (match.zeroBeforeMatch) {
								match.foundByteList.add((byte)0); // the end character's trailing null
							}
							Match complete = match.complete(possSavedPosition);
							completeMatches.add(complete);
							if (listener != null) {
								listener.match(complete);
							}
						}

						continue;
					}

					// Only the input byte is lower-cased. The stored find bytes are already lower
					// case, so the comparison ignores ASCII case.
					if (toLowercaseByte(buffer[i]) == match.find.startBytesLower[match.charsFound]) {

						if (!match.zeroFound) {
							willBeAtLeastUTF16=false;
							utf16=false;
						} else {
							// is found after zero
							if ((buffer.length > (i + 1)) && buffer[i + 1] != 0) {
								// not this one, but could be another so just blow away all
								// can only have one found following initial null character for simple query, but could
								// certainly have lower case found immediately afterwards.
								it.remove();
								// This break leaves the iterator loop for this byte, so the
								// remaining current matches are not advanced on this byte.
								break;
							}
							utf16 = true;
							match.zeroBeforeMatch = true;
						}

						match.charsFound++;
						match.zeroFound = false;
						match.foundByteList.add(buffer[i]);

						// Only finds with no end byte complete here. Finds with an end byte go on
						// to wait for it in the branch above.
						if (match.find.startBytesLower.length == match.charsFound && match.find.endByte == null) {
							// complete!
							it.remove();
							long possSavedPosition = totalBytes + i;
							if (utf16!=null && utf16) {
								possSavedPosition++;
							}
							// A trailing zero is appended so a UTF-16 result has an even number of
							// bytes, for example "a",0,"b" becomes "a",0,"b",0.
							match.foundByteList.add((byte)0); // make sure there's a trailing null
							Match complete = match.complete(possSavedPosition);
							completeMatches.add(complete);
							if (listener != null) {
								listener.match(complete);
							}
						}

					} else {
						// continue
						if (willBeAtLeastUTF16 && buffer[i] == 0) {
							// Two zero bytes in a row drop the match, because UTF-16 LE ASCII only
							// has one zero between characters.
							if (match.zeroFound) {
								// blow away
								it.remove();
							} else {
								match.foundByteList.add((byte)0);
								match.zeroFound = true;
							}
						} else {
							// not matched
							it.remove();
						}

					}

				}

				// now start any new matches beginning at this byte
				for (Find next : toFind) {
					// New matches are started after the existing ones have been advanced, so a
					// byte that opens a match is not also checked as its second character.
					if (next.startBytesLower[0] == toLowercaseByte(buffer[i])) {
						Match newMatch = new Match(totalBytes + i, next);
						newMatch.foundByteList.add(buffer[i]);
						if (next.startBytesLower.length == 1 && next.endByte == null) {
							// A single-byte find with no end byte completes at once and never
							// enters currentMatches. As with the other completions, the listener is
							// notified for it.
							Match complete = newMatch.complete(totalBytes + i);
							completeMatches.add(complete);
							if (listener != null) {
								listener.match(complete);
							}
						} else {
							currentMatches.add(newMatch);
						}
					}
				}

			}

			// Cancel is only checked between buffers, so up to 1024 more bytes are processed after
			// cancel() is called.
			if (cancel) {
				if (listener != null) {
					listener.cancelled();
				}
				return null;
			}

			totalBytes += read;
		}

		return completeMatches;
	}

	/**
	 * Was a UTF-16 file found?
	 *
	 * @return Was a UTF-16 file found?
	 */
	public Boolean isUTF16() {
		return utf16;
	}

	/**
	 * Set the callback to execute when a match found.
	 *
	 * @param listener MatchFound callback to use.
	 */
	public void setCallback(MatchFound listener) {
		this.listener = listener;
	}

	/**
	 * Cancel the current scan. It will finish once current buffer is emptied.
	 */
	public void cancel() {
		cancel = true;
	}

	/**
	 * Method to convert a single byte to the lowercase equivalent, only works for A-Z/a-z!!
	 *
	 * @param ascii The ascii byte to convert
	 * @return the lower case equivalent of the byte.
	 */
	private static byte toLowercaseByte(byte ascii) {
		return (ascii >= 'A' && ascii <= 'Z') ? (byte) (ascii + 32) : ascii;
	}

	/**
	 * Method to convert an array of bytes to the lowercase equivalent, only works for A-Z/a-z!!
	 * @param ascii The ascii bytes to convert
	 * @return the lower case equivalent of the bytes.
	 */
	private static byte[] toLowercaseBytes(byte[] ascii) {
		byte[] lower = new byte[ascii.length];
		for (int i = 0; i < ascii.length; i++) {
			lower[i] = toLowercaseByte(ascii[i]);
		}
		return lower;
	}

}
