/*
 * Declares writing strings or jiAbstractConfig objects, flushing, and reading the output back as a
 * string.
 */
package ji.document;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public interface IConfigWriter {

	void write(String s) throws UnsupportedEncodingException, IOException;
	void flush() throws IOException;
	
	void write(jiAbstractConfig conf) throws IOException;
	
	
	String getOutput() throws IOException;

}
