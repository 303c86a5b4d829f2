/*
 * Creates file-backed TemporaryDataHolder instances, passing all arguments through unchanged.
 */
package ji.io;

import java.io.IOException;

public class FileTemporaryDataHolderFactory implements TemporaryDataHolderFactory {

    @Override
    public TemporaryDataHolder create(String resourceName, String encryptionXXX, Long absoluteLength, long chunkSize) throws IOException {
        return new FileTemporaryDataHolder(resourceName, encryptionXXX, absoluteLength, chunkSize);
    }
}
