package com.renririx.structuredstorage.common;

/**
 * The values of a compound file header that the readers need: sector sizes, the mini stream
 * cutoff and where the FAT, mini FAT, DIFAT and directory chains start.
 */
public abstract class AbstractHeader
{
    /**
     * These defaults hold until a subclass reads a header: 512-byte sectors, 64-byte mini sectors,
     * a 4096-byte cutoff and every chain starting at end-of-chain.
     */
    protected int sectorShift = 9;
    protected int miniSectorShift = 6;
    protected long noSectorsInDirectoryChain;
    protected long noSectorsInFatChain;
    protected long directoryStartSector = SectorId.ENDOFCHAIN;
    protected long miniSectorCutoff = 4096;
    protected long miniFatStartSector = SectorId.ENDOFCHAIN;
    protected long noSectorsInMiniFatChain;
    protected long diFatStartSector = SectorId.ENDOFCHAIN;
    protected long noSectorsInDiFatChain;

    public int getSectorSize()
    {
        // Sizes are powers of two of the shifts; for example, a shift of 12 gives 4096.
        return 1 << sectorShift;
    }

    public int getMiniSectorSize()
    {
        return 1 << miniSectorShift;
    }

    public long getNoSectorsInFatChain()
    {
        return noSectorsInFatChain;
    }

    public long getDirectoryStartSector()
    {
        return directoryStartSector;
    }

    public long getMiniSectorCutoff()
    {
        return miniSectorCutoff;
    }

    public long getMiniFatStartSector()
    {
        return miniFatStartSector;
    }

    public long getNoSectorsInMiniFatChain()
    {
        return noSectorsInMiniFatChain;
    }

    public long getDiFatStartSector()
    {
        return diFatStartSector;
    }

    public long getNoSectorsInDiFatChain()
    {
        return noSectorsInDiFatChain;
    }
}
