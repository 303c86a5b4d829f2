/*
 * Replaces each ${name} in the byte stream with the UTF-8 bytes of the text a
 * MacroReplacementProvider returns for name. read() passes bytes through until a '$', then reads
 * ahead into a shared buffer of byte values. That buffer is either swapped for the replacement or
 * replayed unchanged when no '{' follows, no macro closes or the provider returns null. Buffered
 * bytes are handed out one per read() before the underlying stream is touched again, and
 * read(byte[],int,int) is built on read().
 */
package ji.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * ${macroname} wird durch den Inhalt von macroname ersetzt.
 */
public class jiMacroFilterInputStream extends FilterInputStream {
	private final static Charset UTF8=Charset.forName("UTF-8");
	private final static int MAX_MACRO_LENGTH=50;
	private final MacroReplacementProvider replacementProvider;
	private final List buffer=new ArrayList(MAX_MACRO_LENGTH);
	/**
	 * Index of the next buffered value to return; buffer and bufpos are reset together once
	 * exhausted, so a new look-ahead always starts at index 0 with the '$'.
	 */
	private int bufpos;

	public jiMacroFilterInputStream(InputStream in,MacroReplacementProvider replacementProvider) {
		super(in);
		if (replacementProvider==null) throw new NullPointerException();
		this.replacementProvider=replacementProvider;
	}

	private boolean hasNext() {
		if (bufpos<buffer.size()) return true;
		buffer.clear();
		bufpos=0;
		return false;
	}

	private int nextChar() {
		if (bufpos<buffer.size()) return ((Integer)buffer.get(bufpos++)).intValue();
		buffer.clear();
		bufpos=0;
		return -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int read=0;
		while (len-->0) {
			int ch=read();
			// Returns -1 only when end of stream is hit before any byte was copied, otherwise the
			// partial count.
			if (ch==-1) return (read==0)?-1:read;
			b[off++]=(byte)ch;
			++read;
		}
		return read;
	}

	public int read() throws IOException {
		if (hasNext()) return nextChar();

		int ch=super.read();

		if (ch!='$') return ch;

		//$-Character gefunden
		buffer.add(new Integer(ch));
		ch=super.read();
		buffer.add(new Integer(ch));
		if (ch=='{') { //$ gefunden! Suche jetzt nach Macroname
			int len=0;
			// At most MAX_MACRO_LENGTH bytes are read after "${", the closing '}' included; a line
			// break also ends the search, leaving the raw bytes in buffer to be replayed.
			while (len++<MAX_MACRO_LENGTH && (ch=super.read())!=-1) {
				buffer.add(new Integer(ch));
				if (ch=='}') { //Macro abgeschlossen!
					//Macro auslesen und Inhalt gegenenfalls in buffer schreiben
					byte[] macronameb=new byte[buffer.size()-3];
					int pos=0;
					for (int n=2; n<buffer.size()-1;n++) macronameb[pos++]=((Integer)buffer.get(n)).byteValue();

					String macroname=new String(macronameb,UTF8); //Macro aus Buffer auslesen
					String ret=processMacro(macroname);
					if (ret!=null) fillBuffer(ret);
					break;

				} else if (ch=='\n' || ch=='\r') { //Kein Macro, nicht weitersuchen
					break;
				}
			}
		}

		if (hasNext()) return nextChar(); //Funktion ersetzt Macro, einlesen aus buffer
		// An empty replacement leaves buffer empty, so reading goes on with the next byte.
		// Replayed or replacement bytes are returned as they are, so a '$' inside them is not
		// expanded.
		return read(); //Macro durch leeren Text ersetzt, weiterlesen
	}

	private String processMacro(String macroname) {
		return (replacementProvider==null)?null:replacementProvider.getReplacement(macroname);
	}

	private void fillBuffer(String replacement) {
		byte[] ret=replacement.getBytes(UTF8);
		buffer.clear();
		for (int n=0; n<ret.length;n++) buffer.add(new Integer(ret[n] & 0xFF));
	}

	public interface MacroReplacementProvider {
		public String getReplacement(String macroname);
	}
}
