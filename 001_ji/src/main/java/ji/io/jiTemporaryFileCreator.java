/*
 * Supplies a temporary file built from prefix, suffix, size and fill flag.
 */
package ji.io;

import java.io.IOException;

public interface jiTemporaryFileCreator
{
    jiFile getTemporaryFile(String prefix, String suffix, long size, boolean fillFile) throws IOException;
}
