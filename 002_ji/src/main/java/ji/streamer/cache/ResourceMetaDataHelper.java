/*
 * Converts resource metadata to and from Java serialization bytes. The byte array methods pass
 * null through unchanged and delegate to the stream methods, which close the given stream whether
 * or not they succeed.
 */
package ji.streamer.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ResourceMetaDataHelper {
	
	public static ResourceMetadata deserializeAndClose(InputStream is) throws IOException {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(is);
			return (ResourceMetadata) ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			// Closing the object stream also closes the underlying one; if its construction threw,
			// the raw stream is closed directly instead.
			if (ois != null) {
				ois.close();
			} else {
				is.close();
			}
		}
	}
	public static ResourceMetadata deserialize(byte[] bytes) throws IOException {
		if(bytes == null) {
			return null;
		} else {
			return deserializeAndClose(new ByteArrayInputStream(bytes));
		}
	}
	@SuppressWarnings("resource")
	public static byte[] serialize(ResourceMetadata rm) throws IOException {
		if(rm == null) {
			return null;
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			serializeAndClose(rm,bos);
			// Read only after serializeAndClose, whose close flushes the object stream's buffered
			// data into the byte buffer.
			return bos.toByteArray();
		}
	}
	
	public static void serializeAndClose(ResourceMetadata rm, OutputStream os) throws IOException {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(os);
			oos.writeObject(rm);
		} finally {
			if (oos != null ) {
				oos.close();
			} else {
				os.close();
			}
		}
	}

}
