package com.renririx.structuredstorage.common;

/**
 * Unsigned 32-bit ids held in long: compare them with ToUInt32 results, not signed int reads.
 * FREESECT and NOSTREAM are both 0xFFFFFFFF.
 */
public final class SectorId
{
        /**
        * Maximum regular SectorID.
        */
        public final static long MAXREGSECT = 4294967290L;
        
        /**
        * DIFAT SectorID in FAT.
        */
        public final static long DIFSECT = 4294967292L;
        
        /**
        * FAT SectorID in FAT.
        */
        public final static long FATSECT = 4294967293L;
        
        /**
        * End of SectorIDChain SectorID
        */
        public final static long ENDOFCHAIN = 4294967294L;
        
        /**
        * Free SectorID
        */
        public final static long FREESECT = 4294967295L;
        
        /**
        * No Stream SectorID
        */
        public final static long NOSTREAM = 4294967295L;

}
