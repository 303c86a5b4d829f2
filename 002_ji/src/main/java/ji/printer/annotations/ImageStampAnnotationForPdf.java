/*
 * Supplies PNG image data as a stream, looked up by image name.
 */
package ji.printer.annotations;

import java.io.IOException;
import java.io.InputStream;

public interface ImageStampAnnotationForPdf {
    InputStream getPngImage(String imageName) throws IOException;
}
