package com.renririx.structuredstorage.reader;

import com.renririx.structuredstorage.common.AbstractHeader;
import com.renririx.structuredstorage.common.Measures;
import com.renririx.structuredstorage.common.SectorId;
import com.renririx.structuredstorage.common.structuredstorageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a compound (OLE2 structured storage) file, the container of .doc, .ppt and .xls files:
 * the header, the FAT (with its DIFAT), the directory, the mini FAT and mini stream. Streams are
 * handed out as VirtualStreams by name.
 */
public class StructuredStorageReader
{
    /**
     * Every compound file must start with these eight bytes; the header check compares them one by
     * one.
     */
    private static final byte[] SIGNATURE = { (byte)0xD0, (byte)0xCF, 0x11, (byte)0xE0, (byte)0xA1, (byte)0xB1, 0x1A, (byte)0xE1 };

    private final byte[] file;
    private final Header header;
    private final Fat fat;
    private MiniFat miniFat;
    private final ArrayList<DirectoryEntry> entries = new ArrayList<DirectoryEntry>();

    /** Reads the whole stream (it is not closed) and parses the compound file in it. */
    public StructuredStorageReader(InputStream in)
    {
        // The whole file is held in memory, and every sector offset below is an index into this
        // array. Reading ends when read returns -1.
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0)
                bos.write(buf, 0, n);
            file = bos.toByteArray();
        }
        catch (IOException e)
        {
            throw new structuredstorageException(e.toString());
        }
        // The order matters: the FAT needs the header's DIFAT, the directory is read through the
        // FAT, and the mini FAT needs the root entry.
        header = new Header(file);
        fat = new Fat();
        readDirectory();
        readMiniFat();
    }

    /**
     * The stream with the given name (compared without case), looked up among the root's
     * children, or by a path of storage names separated by '/' or '\'; null when there is none.
     */
    public VirtualStream GetStream(String name)
    {
        // The walk starts at the root entry, index 0. Empty path pieces from leading, trailing or
        // doubled separators are skipped, so a leading separator does not change the result.
        if (name == null || entries.isEmpty())
            return null;
        DirectoryEntry current = entries.get(0);
        String[] parts = name.split("[/\\\\]");
        for (int i = 0; i < parts.length && current != null; i++)
        {
            if (parts[i].length() == 0)
                continue;
            current = findChild(current, parts[i]);
        }
        // Only type 2 entries are streams; a storage, or a name that is not found, gives null.
        if (current == null || current.type != 2)
            return null;
        // Streams shorter than the cutoff are read through the mini FAT, and a stream exactly at
        // the cutoff uses the regular FAT. Example: with a 4096 cutoff, a 4095-byte stream comes
        // from mini sectors.
        AbstractFat table = (current.size < header.getMiniSectorCutoff()) ? miniFat : fat;
        if (table == null)
            return null;
        return new VirtualStream(table, current.startSector, current.size, current.name, current.sid);
    }

    /** The names of all stream entries of the file. */
    public ArrayList<String> getStreamNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).type == 2)
                names.add(entries.get(i).name);
        return names;
    }

    /**
     * Visits the whole tree depth first rather than by name order, so any entry whose name matches
     * without case counts. Ids outside the directory are skipped. The guard allows at most one
     * step more than the entry count, so cycles of left and right links cannot hang the search.
     */
    private DirectoryEntry findChild(DirectoryEntry parent, String name)
    {
        // children of a storage form a red-black tree through the left and right links
        ArrayList<Long> pending = new ArrayList<Long>();
        pending.add(Long.valueOf(parent.child));
        int guard = 0;
        while (!pending.isEmpty() && guard++ <= entries.size())
        {
            long id = pending.remove(pending.size() - 1).longValue();
            if (id < 0 || id >= entries.size())
                continue;
            DirectoryEntry e = entries.get((int)id);
            if (e.name.equalsIgnoreCase(name))
                return e;
            pending.add(Long.valueOf(e.left));
            pending.add(Long.valueOf(e.right));
        }
        return null;
    }

    private void readDirectory()
    {
        // Entries are appended in chain order, so an entry's index is its id. A sector cut short
        // by the end of the file ends the directory.
        ArrayList chain = fat.GetSectorChain(header.getDirectoryStartSector(), Long.MAX_VALUE, "directory");
        int sectorSize = header.getSectorSize();
        for (int s = 0; s < chain.size(); s++)
        {
            long base = fat.sectorOffset(((Long)chain.get(s)).longValue());
            for (int off = 0; off + Measures.DirectoryEntrySize <= sectorSize; off += Measures.DirectoryEntrySize)
            {
                int p = (int)base + off;
                if (p + Measures.DirectoryEntrySize > file.length)
                    return;
                entries.add(new DirectoryEntry(file, p, entries.size()));
            }
        }
        // Entry 0 must be the root storage (type 5), because every lookup and the mini stream
        // start from it.
        if (entries.isEmpty() || entries.get(0).type != 5)
            throw new structuredstorageException("no root entry");
    }

    private void readMiniFat()
    {
        DirectoryEntry root = entries.get(0);
        // A header count of 0 means no limit; the chain then runs to its end-of-chain mark.
        ArrayList chain = fat.GetSectorChain(header.getMiniFatStartSector(), header.getNoSectorsInMiniFatChain() > 0 ? header.getNoSectorsInMiniFatChain() : Long.MAX_VALUE, "mini FAT");
        byte[] miniFatBytes = readChain(chain);
        // The mini stream is the root entry's data, always read through the regular FAT whatever
        // its size.
        VirtualStream rootStream = new VirtualStream(fat, root.startSector, root.size, root.name, root.sid);
        byte[] miniStream = new byte[(int)root.size];
        if (root.size > 0)
            rootStream.Read(miniStream, 0, miniStream.length, 0);
        miniFat = new MiniFat(miniFatBytes, miniStream);
    }

    private byte[] readChain(ArrayList chain)
    {
        int sectorSize = header.getSectorSize();
        byte[] out = new byte[chain.size() * sectorSize];
        for (int i = 0; i < chain.size(); i++)
        {
            long off = fat.sectorOffset(((Long)chain.get(i)).longValue());
            // A sector running past the end of the file is copied only in part, and the rest of
            // its slot stays zero.
            int n = (int)Math.max(0, Math.min(sectorSize, file.length - off));
            if (n > 0)
                System.arraycopy(file, (int)off, out, i * sectorSize, n);
        }
        return out;
    }

    private static long uint32(byte[] b, int p)
    {
        // Past the end of the data the value reads as the free-sector mark, so a truncated table
        // or entry does not throw.
        if (p + 4 > b.length)
            return SectorId.FREESECT;
        return ((b[p] & 0xFFL) | ((b[p + 1] & 0xFFL) << 8) | ((b[p + 2] & 0xFFL) << 16) | ((b[p + 3] & 0xFFL) << 24));
    }

    private static int uint16(byte[] b, int p)
    {
        return (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8);
    }

    private static class Header extends AbstractHeader
    {
        /**
         * The header holds the first 109 FAT sector ids; any further ones come from the DIFAT
         * chain.
         */
        final long[] diFat = new long[109];

        Header(byte[] b)
        {
            if (b.length < Measures.HeaderSize)
                throw new structuredstorageException("file too short for a compound file");
            for (int i = 0; i < SIGNATURE.length; i++)
                if (b[i] != SIGNATURE[i])
                    throw new structuredstorageException("not a compound file");
            sectorShift = uint16(b, 0x1E);
            miniSectorShift = uint16(b, 0x20);
            // Sectors from 128 bytes (shift 7) to 65536 bytes (shift 16) are accepted, and a mini
            // sector may not exceed a sector.
            if (sectorShift < 7 || sectorShift > 16 || miniSectorShift < 2 || miniSectorShift > sectorShift)
                throw new structuredstorageException("bad sector size");
            noSectorsInDirectoryChain = uint32(b, 0x28);
            noSectorsInFatChain = uint32(b, 0x2C);
            directoryStartSector = uint32(b, 0x30);
            miniSectorCutoff = uint32(b, 0x38);
            miniFatStartSector = uint32(b, 0x3C);
            noSectorsInMiniFatChain = uint32(b, 0x40);
            diFatStartSector = uint32(b, 0x44);
            noSectorsInDiFatChain = uint32(b, 0x48);
            for (int i = 0; i < 109; i++)
                diFat[i] = uint32(b, 0x4C + 4 * i);
        }
    }

    private class Fat extends AbstractFat
    {
        Fat()
        {
            int sectorSize = header.getSectorSize();
            int perSector = sectorSize / 4;
            ArrayList<Long> fatSectors = new ArrayList<Long>();
            // Ids above MAXREGSECT are not sectors and are skipped. Collection stops at the
            // header's FAT sector count.
            for (int i = 0; i < 109 && fatSectors.size() < header.getNoSectorsInFatChain(); i++)
                if (header.diFat[i] <= SectorId.MAXREGSECT)
                    fatSectors.add(Long.valueOf(header.diFat[i]));
            long diFatSector = header.getDiFatStartSector();
            int guard = 0;
            // Each DIFAT sector holds perSector - 1 ids, and its last four bytes link to the next
            // one; for example, 512-byte sectors give 127 ids plus a link. The guard caps the walk
            // at a million sectors so that a link loop cannot hang.
            while (diFatSector <= SectorId.MAXREGSECT && fatSectors.size() < header.getNoSectorsInFatChain() && guard++ < 1000000)
            {
                long base = sectorOffset(diFatSector);
                if (base + sectorSize > file.length)
                    break;
                for (int i = 0; i < perSector - 1 && fatSectors.size() < header.getNoSectorsInFatChain(); i++)
                {
                    long id = uint32(file, (int)base + 4 * i);
                    if (id <= SectorId.MAXREGSECT)
                        fatSectors.add(Long.valueOf(id));
                }
                diFatSector = uint32(file, (int)base + sectorSize - 4);
            }
            // Each FAT sector adds sectorSize / 4 entries in order, so entry i is the successor of
            // sector i. Entries lying beyond the file read as free.
            entries = new long[fatSectors.size() * perSector];
            for (int s = 0; s < fatSectors.size(); s++)
            {
                long base = sectorOffset(fatSectors.get(s).longValue());
                for (int i = 0; i < perSector; i++)
                    entries[s * perSector + i] = (base + 4 * i + 4 <= file.length) ? uint32(file, (int)base + 4 * i) : SectorId.FREESECT;
            }
        }

        public int getSectorSize()
        {
            return header.getSectorSize();
        }

        protected long sectorOffset(long sector)
        {
            // Sector n starts n + 1 sectors into the file, because the first sector-sized block
            // holds the header. For example, with 512-byte sectors, sector 3 starts at 4 * 512 =
            // 2048.
            return (sector + 1) * header.getSectorSize();
        }

        protected byte[] data()
        {
            return file;
        }
    }

    private class MiniFat extends AbstractFat
    {
        private final byte[] miniStream;

        MiniFat(byte[] table, byte[] miniStream)
        {
            this.miniStream = miniStream;
            entries = new long[table.length / 4];
            for (int i = 0; i < entries.length; i++)
                entries[i] = uint32(table, 4 * i);
        }

        public int getSectorSize()
        {
            return header.getMiniSectorSize();
        }

        protected long sectorOffset(long sector)
        {
            // Mini sectors are packed from offset 0 of the mini stream; for example, mini sector 5
            // of 64 bytes starts at 320.
            return sector * header.getMiniSectorSize();
        }

        protected byte[] data()
        {
            return miniStream;
        }
    }

    private static class DirectoryEntry
    {
        final String name;
        final int type;
        final long left;
        final long right;
        final long child;
        final long startSector;
        final long size;
        final long sid;

        /**
         * sid is the entry's index in the directory, the number that the left, right and child
         * links use.
         */
        DirectoryEntry(byte[] b, int p, long sid)
        {
            this.sid = sid;
            int nameLength = uint16(b, p + 0x40);
            StringBuilder sb = new StringBuilder();
            // nameLength is in bytes, two per UTF-16LE code unit. Reading stops at a zero unit or
            // after 64 bytes; for example, a length of 10 reads at most five units.
            for (int i = 0; i + 1 < nameLength && i < 64; i += 2)
            {
                char c = (char)uint16(b, p + i);
                if (c == 0)
                    break;
                sb.append(c);
            }
            name = sb.toString();
            type = b[p + 0x42] & 0xFF;
            left = uint32(b, p + 0x44);
            right = uint32(b, p + 0x48);
            child = uint32(b, p + 0x4C);
            startSector = uint32(b, p + 0x74);
            // version 3 files may leave garbage in the high half of the size
            size = uint32(b, p + 0x78);
        }
    }
}
