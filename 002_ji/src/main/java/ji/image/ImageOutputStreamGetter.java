package ji.image;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands out the stream an image is written to, once the writer knows which format it will
 * write. Closing it closes the stream it handed out.
 */
public interface ImageOutputStreamGetter extends Closeable {

    /** The formats an image can be written in. */
    enum Type {
        /**
         * Extensions match the output filter factory's normalised form, so JPEG is "jpg", not
         * "jpeg".
         */
        PNG("png", "image/png"), JPEG("jpg", "image/jpeg");

        private final String extension;
        private final String mimeType;

        Type(String extension, String mimeType) {
            this.extension = extension;
            this.mimeType = mimeType;
        }

        /** The file extension, without the dot. */
        public String getExtension() {
            return extension;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /** The stream to write an image of the given type to, or null when none is wanted. */
    OutputStream get(Type type) throws IOException;
}
