/*
 * A jiFileByteBuffer whose storage is a TemporaryCacheHandler built from the given settings, with
 * the encryption flag taken from the configuration.
 */
package ji.io;

import java.io.IOException;

public class jiTemporaryFile extends jiFileByteBuffer {

    public jiTemporaryFile(String parentId, long chunkSize, boolean isString, String key, jiTemporaryFileCreatorImpl.Configuration config) throws IOException {
        super(parentId, config.encrypt, new TemporaryCacheHandler(parentId, chunkSize, isString, key, config));
    }
}
