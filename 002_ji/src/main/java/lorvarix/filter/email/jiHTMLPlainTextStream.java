/*
 * Converts a byte stream of plain text into HTML-safe text on its way to the wrapped stream. Bytes
 * gather in a fixed buffer. When the buffer fills, or on flush or close, only the whole characters
 * at its front are decoded in the configured charset, escaped and re-encoded, and a trailing
 * partial multi-byte sequence stays buffered for the next drain. One of two renderers, chosen once
 * from configuration, does the escaping: one turns tabs and newlines into non-breaking spaces and
 * break tags, the other wraps lines at a configured length using a line BreakIterator. While the
 * stream is suspended, the buffer is drained first and then each byte passes straight through.
 */
package lorvarix.filter.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.BreakIterator;
import java.util.Locale;

import ji.document.jiDocumentConfig;
import ji.util.jiSuspendableFilterOutputStream;
import ji.util.jiUtil;

public class jiHTMLPlainTextStream extends jiSuspendableFilterOutputStream {

	private static final byte BYTE_LT = (byte)'<';
	private static final byte BYTE_GT = (byte)'>';
	private static final byte BYTE_AMP = (byte)'&';
	private static final byte BYTE_NL = (byte)'\n';
	private static final byte BYTE_CR = (byte)'\r';
	private static final byte BYTE_SPACE = (byte)' ';
	private static final byte BYTE_TAB = (byte)'\t';
	private static final String LT = "&lt;";
    private static final String GT = "&gt;";
    private static final String AMP = "&amp;";
    private static final String NBSP = "&nbsp;";
    private static final String TAB = "&nbsp;&nbsp;&nbsp;&nbsp;";
	
    private int bufferSize;
	private OutputStream actualOut;
	private byte[] outputBytes;
	private int outputBytesIdx;
	
	private int maxLength;
	private int currentLength;
	private char[] charBuffer;
	private Reader reader;
	private BreakIterator breakIterator;
	private String encoding;
	
	private boolean originalMode;

/**
 * The line length comes from configuration for the parent, and a separate logographic length
 * replaces it when the encoding name matches one of the substring tests below.
 */
public jiHTMLPlainTextStream(OutputStream out, String encoding, String parent) throws IOException {
		super(out);

		maxLength = jiDocumentConfig.getInt(parent, jiDocumentConfig.PLAIN_TEXT_LINE_LENGTH);

		this.actualOut = out;
		this.charBuffer = new char[80];
		this.actualOut.flush();

		if(encoding != null) {
			String lc = encoding.toLowerCase(Locale.ENGLISH);
			// Matching is done on substrings of the lowercased name, so "EUC-JP" (matching "jp"
			// and "euc") and "GB2312" (matching "gb") both take the logographic length, while a
			// null encoding keeps the plain length.
			if(lc.indexOf("jp") != -1 ||
			   lc.startsWith("big5") ||
			   lc.startsWith("tis") ||
			   lc.indexOf("gb") != -1 ||
			   lc.indexOf("euc") != -1 ||
			   lc.indexOf("cn") != -1) {
				maxLength = jiDocumentConfig.getInt(parent, jiDocumentConfig.PLAIN_TEXT_LOGOGRAPHIC_LINE_LENGTH);
			}
		}

		// The byte buffer is four times the 80-char read buffer, i.e. 320 bytes, and write(int)
		// drains it whenever all 320 bytes are used.
		this.bufferSize = charBuffer.length * 4;
		this.outputBytes = new byte[bufferSize];
		this.outputBytesIdx = 0;
		this.encoding = normaliseEncoding(encoding, true);
		this.breakIterator = BreakIterator.getLineInstance(jiUtil.getCurrentLocale(parent));
		// A configured renderer value of 1 selects the line-wrapping writeBuffer_v1, and any other
		// value selects writeBuffer_v2, which emits break tags.
		this.originalMode = jiDocumentConfig.getInt(parent, jiDocumentConfig.EMAIL_RENDERER) == 1;
	}

	/**
	 * Bytes are fed one at a time so that each byte gets the same buffering and suspension check
	 * as write(int).
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		for(int i = 0; i < len; i++) {
			write(b[off++]);
		}
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public void write(int b) throws IOException {
		// Pending filtered bytes are drained first, including an incomplete trailing sequence as
		// raw bytes, so the pass-through byte is written after all earlier text.
		if(suspended) {
			writeBuffer(true);
			actualOut.write(b);
		} else {
			outputBytes[outputBytesIdx++] = (byte)b;
			// A full buffer is drained without writeAll, so a character split at the end stays
			// buffered while the decoded bytes before it free space for the next write.
			if(outputBytesIdx == (outputBytes.length)) {
				writeBuffer(false);
			}
		}
	}

	/**
	 * writeAll forces out every buffered byte, so a trailing partial character is written as raw
	 * bytes instead of being kept for a later write.
	 */
	public void flush() throws IOException {
		writeBuffer(true);
		actualOut.flush();
		super.flush();
	}

	public void close() throws IOException {
		flush();
		super.close();
	}

	
	private String normaliseEncoding(String encoding, boolean isRawHTML) {
		// a missing or us-ascii encoding is treated as ISO-8859-1
		if(encoding == null || "us-ascii".equals(encoding)) {
			encoding = "ISO-8859-1";
		}

		return encoding;
	}

	/**
	 * Returns how many leading buffered bytes form complete characters. Decoding with endOfInput
	 * false stops before an incomplete trailing sequence, and malformed input is replaced instead
	 * of raising an error. For example, in UTF-8 the buffered bytes 'a', 0xC3 give 1. The output
	 * buffer is twice the byte count, so it has room for every decoded char.
	 */
	private int completeLength() {
		CharsetDecoder decoder = Charset.forName(encoding).newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
		ByteBuffer in = ByteBuffer.wrap(outputBytes, 0, outputBytesIdx);
		decoder.decode(in, CharBuffer.allocate(outputBytesIdx * 2), false);
		return in.position();
	}
	
	private void writeBuffer(boolean writeAll) throws IOException {
		if(originalMode) {
			writeBuffer_v1(writeAll);
		} else {
			writeBuffer_v2(writeAll);
		}
	}
	
	
	private void writeBuffer_v2(boolean writeAll) throws IOException {
		if(outputBytesIdx == 0) {
			return;
		}

		int len = 0;
		// Only complete characters are decoded, and totalBytesRead counts their bytes by
		// re-encoding each chunk so that the undecoded tail can be found afterwards.
		int completeBytes = completeLength();
		byte[] _b = new byte[completeBytes];
		System.arraycopy(outputBytes, 0, _b, 0, completeBytes);
		ByteArrayInputStream bais = new ByteArrayInputStream(_b);
		int totalBytesRead = 0;
		if(encoding == null) {
			reader = new InputStreamReader(bais);
		} else {
			reader = new InputStreamReader(bais, encoding);
		}
		StringBuilder builder = null;

        while((len = reader.read(charBuffer)) != -1) {
        	String s = new String(charBuffer, 0, len);

        	if(encoding == null) {
        		totalBytesRead += s.getBytes().length;
        	} else {
        		totalBytesRead += s.getBytes(encoding).length;
        	}

            // escape HTML special characters and convert tabs and newlines
            builder = new StringBuilder();
            for(char ch : s.toCharArray()) {
            	// A newline emits a break tag and falls through to reset currentLength, while a
            	// carriage return is dropped from the output and only resets the count.
            	switch(ch) {
				case '\t':
					builder.append(TAB);
					break;
				case '\n':
					builder.append("\n<br/>");
				case '\r':
					currentLength = 0;
					break;
				case '&':
					builder.append(AMP);
					break;
				case '<':
					builder.append(LT);
					break;
				case '>':
					builder.append(GT);
					break;
				default:
					builder.append(ch);
					break;
            	}
            }

            //save the encoded string to the output stream
        	if(encoding == null) {
    			actualOut.write(builder.toString().getBytes());
    		} else {
    			actualOut.write(builder.toString().getBytes(encoding));
    		}
        }
		
        // shuffle any unprocessed bytes to the start of the buffer and reset the length
		int totalBytesLeft = 0;		
		// The bytes from totalBytesRead onward, which were not decoded, move to the front of the
		// buffer.
		for(int i = totalBytesRead; i < outputBytesIdx; i++) {
			outputBytes[totalBytesLeft++] = outputBytes[i];
		}
		outputBytesIdx = totalBytesLeft;

		
		// With writeAll set, the tail goes out raw and unescaped and the buffer is left empty.
		if(writeAll) {
			actualOut.write(outputBytes, 0, outputBytesIdx);
			outputBytesIdx = 0;
		}		
	}

	private void writeBuffer_v1(boolean writeAll) throws IOException {
		if(outputBytesIdx == 0) {
			return;
		}

		int len = 0;
		StringBuffer currentWord = null;
		String word = null;
		int completeBytes = completeLength();
		byte[] _b = new byte[completeBytes];
		System.arraycopy(outputBytes, 0, _b, 0, completeBytes);
		ByteArrayInputStream bais = new ByteArrayInputStream(_b);
		int totalBytesRead = 0;

		if(encoding == null) {
			reader = new InputStreamReader(bais);
		} else {
			reader = new InputStreamReader(bais, encoding);
		}

		while((len = reader.read(charBuffer)) != -1) {
			String s = new String(charBuffer, 0, len);
			if(encoding == null) {
				totalBytesRead += s.getBytes().length;
    		} else {
    			totalBytesRead += s.getBytes(encoding).length;
    		}

			// Escaping happens before line breaking, so an escaped char such as "&lt;" counts as
			// four towards the line length.
			currentWord = new StringBuffer();

            for(int i = 0; i < len; i++) {
				switch(charBuffer[i]) {
				case '<':
					currentWord.append(LT);
					break;
				case '>':
					currentWord.append(GT);
					break;
				case '&':
					currentWord.append(AMP);
					break;
				default:
					currentWord.append(charBuffer[i]);
					break;
				}
			}

            word = currentWord.toString();
    		// Each 80-char chunk is segmented on its own, so a word split across two chunks gives
    		// two segments.
    		breakIterator.setText(word);

    		
    		// output each line-break segment, inserting a newline
            // when the line length limit is reached
    		String s1 = null;
            int start = breakIterator.first();
            int end = breakIterator.next();

    		while (end != BreakIterator.DONE) {
    			s1 = word.substring(start, end);

				// currentLength carries over between chunks and calls. For example, with maxLength
				// 72 and currentLength 68, the segment "word " brings it to 73, so a newline is
				// written first and the count restarts at 5. A segment ending in a newline resets
				// the count to 0 instead.
				currentLength += s1.length();
				if (s1.endsWith("\n")) {
					currentLength = 0;
				} else if(currentLength >= maxLength) {
					actualOut.write("\n".getBytes());
					currentLength = s1.length();
				}

    			if(encoding == null) {
    				actualOut.write(s1.getBytes());
        		} else {
        			actualOut.write(s1.getBytes(encoding));
        		}
    			
    			start = end;
    			end = breakIterator.next();
    		}
		}

		// shuffle any unprocessed bytes to the start of the buffer and reset the length
		int totalBytesLeft = 0;		
		for(int i = totalBytesRead; i < outputBytesIdx; i++) {
			outputBytes[totalBytesLeft++] = outputBytes[i];
		}
		outputBytesIdx = totalBytesLeft;

		
		// Bytes are written only when a tail remains, because with no tail outputBytesIdx is
		// already 0.
		if(writeAll && totalBytesLeft > 0) {
			actualOut.write(outputBytes, 0, totalBytesLeft);
			outputBytesIdx = 0;
		}
	}

}
