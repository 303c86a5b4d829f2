package ji.io;

import java.io.IOException;

/**
 * Passed to the TemporaryCacheHandler to allow it to create different type
 * of holder e.g. for a file or in memory
 */
public interface TemporaryDataHolderFactory {

    /**
     * The holder gets its size hint and chunk from the cache handler.
     */
    TemporaryDataHolder create(String fileName,String postfix,Long exactLength,long chunk) throws IOException;

}
