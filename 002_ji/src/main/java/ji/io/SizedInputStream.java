package ji.io;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import valritor.util.jiCryptUtils;

/**
 * Wraps an InputStream and can report it's length. If no length is
 * known then it's -1 which means unknown. The length is taken from the
 * wrapped stream where it can tell it, else from the constructor argument.
 */
public class SizedInputStream extends FilterInputStream {

	private final long length;

	/**
	 *
	 * @param in a stream to wrap
	 * @param sourceLength the length if known
	 * @throws IOException
	 */
	public SizedInputStream(InputStream in,Long sourceLength) throws IOException {
		super(in);

		// The first matching stream type decides the length; sourceLength is used only when none
		// matches, and -1 means unknown.
		if(in instanceof jiCryptUtils.UncryptInputStream)
			length = ((jiCryptUtils.UncryptInputStream)in).getSourceFileSize();
		else
			if(in instanceof FileInputStream)
				length = ((FileInputStream)in).getChannel().size();
			else
				if(in instanceof SizedInputStream)
					length = ((SizedInputStream) in).getLength();
				else
					if(sourceLength!=null)
						length=sourceLength;
					else
						length = -1;
	}

	public long getLength() {
		return length;
	}

	/**
	 * Get the InputStream that is wrapped by this InputStream
	 * @return the wrapped InputStream
	 */
	public InputStream getUnderlyingStream(){
		// Returns the wrapped stream, so reads on it bypass this wrapper.
		return in;
	}
}
