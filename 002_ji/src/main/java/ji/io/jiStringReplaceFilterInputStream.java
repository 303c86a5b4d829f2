/*
 * Filters a byte stream, replacing each search string with its replacement encoded as UTF-8.
 * read() passes bytes through until one equals the first char of some search string. Then
 * searchMatch reads ahead and tries the search strings in order: on a match the replacement bytes
 * go into buffer, otherwise the bytes read so far do. Later reads drain buffer, tracked by bufpos,
 * before reading the underlying stream again. The array read calls read() in a loop and records
 * end of stream in eof.
 */
package ji.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class jiStringReplaceFilterInputStream extends FilterInputStream {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Pending output bytes, each 0..255, waiting to be returned in place of what was read.
     */
    private final List<Integer> buffer;
    private int bufpos;

    /**
     * Taken from the last search string, so the look-ahead array in searchMatch is only big enough
     * when that string is the longest.
     */
    private final int maxLengthSearch;
    private final String[] searchFor;
    private final String[] replaceWith;

    boolean eof = false;

    public jiStringReplaceFilterInputStream(InputStream in, String[]searchFor, String[]replaceWith) {
        super(in);
        this.searchFor = searchFor;
        this.replaceWith = replaceWith;
        maxLengthSearch = searchFor[searchFor.length-1].length();
        buffer = new ArrayList<Integer>(maxLengthSearch);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int len2 = 0;

        if(eof) {
            return -1;
        }

        // Fills up to len bytes; at end of stream it returns the count gathered, or -1 if there
        // was none.
        while(len-->0) {
            int value = read();
            if(value==-1) {
                eof = true;
                return len2==0 ? -1 : len2;
            }
            b[off++] = (byte)value;
            len2++;
        }
        return len2;
    }

    /**
     * Once buffer is fully used it is cleared and bufpos reset, so the next fill starts again at
     * index 0.
     */
    private boolean hasNext() {
        if(bufpos<buffer.size()) {
            return true;
        }
        buffer.clear();
        bufpos = 0;
        return false;
    }
    private int nextChar() {
        if(bufpos<buffer.size()) {
            return buffer.get(bufpos++);
        }
        buffer.clear();
        bufpos = 0;
        return -1;
    }
    private void fillBuffer(String replace) {
        // A null replacement leaves buffer empty, so a matched string is simply dropped from the
        // output.
        if(replace!=null) {
            byte[] bytes = replace.getBytes(UTF8);
            buffer.clear();
            for(int i = 0; i<bytes.length; i++) {
                // Masking turns signed bytes into 0..255, so a byte such as 0xFF is never confused
                // with the -1 end marker.
                buffer.add(Integer.valueOf(bytes[i] & 0xFF));
            }
        }
    }

    @Override
    public int read() throws IOException {
        if(eof) return -1;

        if(hasNext()) {
            return nextChar();
        }

        int value = super.read();
        int rValue = value;
        // A byte that may start a match is held back here; its output, or its replacement, is then
        // taken from buffer.
        if(rValue!=-1 && possMatch(value)) {
            rValue = -1;
            searchMatch(value);
        } else if(value==-1) {
            eof = true;
        }

        if(rValue==-1) {
            if(hasNext()) {
                return nextChar();
            } else if(value!=-1) {
                // An empty replacement left nothing to return, so the next byte is read
                // recursively; callers get -1 only at real end of stream.
                return read();
            } else {
                eof = true;
                return -1;
            }
        } else {
            return value;
        }
    }

    private boolean possMatch(int value) {
        for(int i = 0; i<searchFor.length; i++) {
            if(searchFor[i].charAt(0)==value) {
                return true;
            }
        }
        return false;
    }

    private void searchMatch(int value) throws IOException {
        boolean valid = false;
        int len = 0;
        int[]bytes = new int[maxLengthSearch]; // maximum length of the match

        bytes[len++] = value;

        loop_outer:
        for(int i = 0; i<searchFor.length; i++) {
            for(int j = 0; j<len; j++) {
                if(bytes[j]!=searchFor[i].charAt(j)) {
                    continue loop_outer;
                }
            }
            if(len==searchFor[i].length()) {
                fillBuffer(replaceWith[i]);
                valid = true;
                break loop_outer;
            }

            // Reads ahead one byte at a time. After a mismatch the bytes read stay in bytes and
            // each later search string is checked against all of them. E.g. with "ab" then "ac"
            // and input "ac", 'c' fails "ab" and then completes "ac".
            while(len<searchFor[i].length()) {
                bytes[len] = super.read();
                if(bytes[len]!=searchFor[i].charAt(len)) {
                    len++;
                    continue loop_outer;
                } else {
                    len++;
                    if(len==searchFor[i].length()) {
                        fillBuffer(replaceWith[i]);
                        valid = true;
                        break loop_outer;
                    }
                }
            }
        }

        // With no match, every byte read ahead is emitted unchanged, the first one included.
        if(!valid) {
            // nothing found, copy to buffer
            for(int i = 0; i<len; i++) {
                buffer.add(bytes[i]);
            }
        }
    }
}
