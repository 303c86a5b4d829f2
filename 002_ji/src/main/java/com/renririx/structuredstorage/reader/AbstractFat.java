package com.renririx.structuredstorage.reader;

import com.renririx.structuredstorage.common.SectorId;
import com.renririx.structuredstorage.common.structuredstorageException;

import java.util.ArrayList;

/**
 * An allocation table of a compound file (the FAT or the mini FAT): it follows sector chains
 * and reads bytes from the sectors it manages. The read position is kept per thread.
 */
public abstract class AbstractFat
{
    /** next-sector entries, indexed by sector id */
    protected long[] entries = new long[0];

    /**
     * Each thread keeps its own read position, so threads sharing one table do not move each
     * other's reads. A new thread starts at offset 0.
     */
    private final ThreadLocal<long[]> position = new ThreadLocal<long[]>()
    {
        protected long[] initialValue()
        {
            return new long[1];
        }
    };

    public abstract int getSectorSize();

    /** The offset of the given sector in the bytes this table reads from. */
    protected abstract long sectorOffset(long sector);

    /** The bytes that hold this table's sectors. */
    protected abstract byte[] data();

    /**
     * The ids of the sectors of a chain, at most maxCount of them, starting at startSector.
     */
    public ArrayList GetSectorChain(long startSector, long maxCount, String name)
    {
        ArrayList<Long> chain = new ArrayList<Long>();
        long sector = startSector;
        // Stops at the end-of-chain mark or after maxCount ids. An id outside the table, or above
        // the largest regular sector, throws. A chain longer than the table must revisit a sector,
        // so it is reported as a loop instead of running forever.
        while (sector != SectorId.ENDOFCHAIN && chain.size() < maxCount)
        {
            if (sector < 0 || sector >= entries.length || sector > SectorId.MAXREGSECT)
                throw new structuredstorageException("bad sector " + sector + " in chain of " + name);
            chain.add(Long.valueOf(sector));
            sector = entries[(int)sector];
            if (chain.size() > entries.length)
                throw new structuredstorageException("loop in sector chain of " + name);
        }
        return chain;
    }

    public void SeekToPositionInSector(long sector, long positionInSector)
    {
        position.get()[0] = sectorOffset(sector) + positionInSector;
    }

    /**
     * Copies up to count bytes from the current position into buffer at offset and moves the
     * position on; returns the number of bytes copied.
     */
    public int UncheckedRead(byte[] buffer, int offset, int count)
    {
        byte[] bytes = data();
        long[] pos = position.get();
        // A position outside the data reads nothing. Otherwise the count is cut to what remains in
        // the data and in the buffer; for example, with 100 bytes left and count 512, 100 bytes
        // are copied.
        if (pos[0] < 0 || pos[0] >= bytes.length)
            return 0;
        int n = (int)Math.min(count, bytes.length - pos[0]);
        n = Math.min(n, buffer.length - offset);
        if (n <= 0)
            return 0;
        System.arraycopy(bytes, (int)pos[0], buffer, offset, n);
        pos[0] += n;
        return n;
    }
}
