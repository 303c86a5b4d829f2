package pdf.io;

import java.io.IOException;

/**
 * Random access storage made by a RandomAccessChildProvider, which can remove itself.
 */
public interface RandomAccessChild extends RandomAccess
{
    /**
     * Closes the storage and deletes what backs it.
     *
     * @throws IOException the storage could not be deleted.
     */
    void delete() throws IOException;
}
