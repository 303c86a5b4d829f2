/*
 * Reads a stream that is stored as a chain of fixed-size sectors, going through an AbstractFat.
 * The constructor asks the FAT for the sector chain and checks that its length matches the stream
 * length. Read maps a stream position to a sector index and an offset within that sector. It then
 * copies a partial first sector, whole middle sectors and a partial last sector. The read position
 * is kept per calling thread, so each thread seeks and reads from its own position. All threads
 * share the FAT's seek-then-read calls.
 */
package com.renririx.structuredstorage.reader;

import com.renririx.structuredstorage.common.structuredstorageException;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * represents any stream stored in compound document
 */
public class VirtualStream {



    private AbstractFat _fat;
    // per-thread read position, keyed by thread id
    private final ConcurrentMap<Long, Long> _position = new ConcurrentHashMap<Long, Long>();
    protected long _length;
    private String _name;

    /**
     * Boxed Long sector numbers, where element i is the stream's i-th sector. Read casts each
     * element back to Long.
     */
    private ArrayList _sectors;  // tujuan long

    private long sid;
    public long getSid() {
        return sid;
    }

    public long getPosition () {
        // putIfAbsent stores 0 for a thread's first call and returns null, which is turned into
        // position 0.
        Long position = _position.putIfAbsent(Thread.currentThread().getId(), 0l);
        if (position == null) {
            return 0l;
        } else {
            return position;
        }

    }
    public void setPosition (long position) {
        _position.put(Thread.currentThread().getId(), position);
    }

    public long getLength() {
        return _length;
    }
    public final int Read(byte [] buffer) {
        return Read(buffer, buffer.length);
    }
    public final int Read(byte [] buffer, int count) {
        return Read(buffer, 0, count);
    }
    public int Read(byte[] buffer, int offset_tobe_read, int count)
    {

        // Continues from the calling thread's current position.
        return Read(buffer, offset_tobe_read, count, getposition());
    } // Read()

    /**
     *
     * @param buffer byte array
     * @param offset_tobe_read offset of which to be read of the offset of length of the buffer
     * @param count jumlah byte yg dibaca
     * @param position posisi(offset pada stream)
     * @return number of bytes read
     */
    public final int Read(byte [] buffer, int offset_tobe_read, int count, long position) {
         // Any of these inputs yields 0 without moving the position.
         if ((buffer.length < 1) || (count < 1) || (position < 0) || offset_tobe_read < 0)
            return 0;

        // If the request overruns the buffer, it is refused whole rather than shortened.
        if (offset_tobe_read + count > buffer.length) {
            return 0;
        }
        // Clamps to the bytes left: length 1000, position 990, count 50 gives count 10. A position
        // at or past the end gives 0.
        if ((position + count)> getLength()) {
            count = (int)(getLength()-position);
            if (count < 1)
                return 0;
        }

        setposition(position);

        int sectorIndex_SectorChain =  (int)(position / _fat.getSectorSize()) ;
        int totalBytesRead_run = 0;
        // Despite its name, this is the next write index into buffer, starting at the caller's
        // offset.
        int spaceLeftInBuffer = offset_tobe_read;
        int offsetIntoStartSector = (int)(position % _fat.getSectorSize());
        _fat.SeekToPositionInSector((Long)_sectors.get(sectorIndex_SectorChain), offsetIntoStartSector);

        // read from starting sector
        int bytesToReadThisTime = count > (_fat.getSectorSize() - offsetIntoStartSector) ? _fat.getSectorSize() - offsetIntoStartSector : count ;
        // The first read is min(count, sectorSize - offset): offset 276 with count 1000 reads 236
        // bytes.
        int sectorBytesRead = _fat.UncheckedRead(buffer, spaceLeftInBuffer, bytesToReadThisTime);
        setposition(getposition() + sectorBytesRead);
        spaceLeftInBuffer += sectorBytesRead;
        totalBytesRead_run += sectorBytesRead;
        sectorIndex_SectorChain += 1;
        // A short read ends the call and reports only what was copied.
        if (sectorBytesRead != bytesToReadThisTime) return totalBytesRead_run;


        // read from middle sectors
        while (totalBytesRead_run + _fat.getSectorSize() < count) {

            // The loop runs while more than one sector remains. For count 1000 with 236 already
            // read, it reads 512 (748 in total) and then stops, since 1260 is not below 1000.
            _fat.SeekToPositionInSector((Long) _sectors.get(sectorIndex_SectorChain), 0L);
            sectorBytesRead = _fat.UncheckedRead(buffer, spaceLeftInBuffer, _fat.getSectorSize());
            setposition(getposition() + sectorBytesRead);
            spaceLeftInBuffer += sectorBytesRead;
            totalBytesRead_run += sectorBytesRead;
            sectorIndex_SectorChain += 1;
            if (sectorBytesRead != _fat.getSectorSize()) return totalBytesRead_run;
        }
        // This return keeps the ending step from indexing past the chain when the first sector
        // already covered count.
        if (totalBytesRead_run >= count) return totalBytesRead_run;
        // read from ending sector
        _fat.SeekToPositionInSector((Long) _sectors.get(sectorIndex_SectorChain), 0L);
        // Reads the remainder, at most one sector: 1000 - 748 = 252.
        sectorBytesRead = _fat.UncheckedRead(buffer, spaceLeftInBuffer, count - totalBytesRead_run);
        setposition(getposition() + sectorBytesRead);
        spaceLeftInBuffer += sectorBytesRead;
        totalBytesRead_run += sectorBytesRead;
        return totalBytesRead_run;
    } // Read()

    /**
     *
     * @param fat          file allocation table of the Compound File
     * @param startSector   starting position
     * @param length        size of stream
     * @param name name of stream
     * @param sid stream id
     */
    public VirtualStream(AbstractFat fat, long startSector, long length, String name, long sid){
        _fat = fat;
        _length = length;
        _name = name;
        this.sid = sid;
        // The chain is built only for non-empty streams whose start sector is not 0xFFFFFFFE. With
        // length 0, Read returns before touching _sectors.
        if ((startSector != 0xFFFFFFFEL) && (getLength() != 0))
            Init(startSector);
    }

    private void Init(long startSector){
        // Requests ceil(length / sectorSize) sectors: length 1000 with 512-byte sectors needs 2.
        _sectors = _fat.GetSectorChain(startSector, (long) Math.ceil((double) _length / (double) _fat.getSectorSize()), _name);
        CheckConsistency();

    }
    private void CheckConsistency()
    {
         // A chain whose size differs from the expected sector count makes construction fail with
         // the stream name.
         if (_sectors.size() != Math.ceil((double) _length / (double) _fat.getSectorSize())) {

             throw new structuredstorageException(_name);
         }

    }
    public long Seek(long offset, int origin)
    {
        // Origin 0 is absolute and 1 is relative to the current position. Origin 2 subtracts
        // offset from the length, so a positive offset moves backward. Other values only clamp.
        switch (origin)
        {
            case 0:
                setposition(offset);
                break;
            case 1:
                setposition(getposition() + offset);
                break;
            case 2:
                setposition(_length - offset);
                break;
        }
        // The result is clamped to [0, length]: length 100 with Seek(150, 0) gives 100.
        if (getposition() < 0)
            setposition(0);
        else if (getposition() > _length)
            setposition(_length);
        return getposition();
    } // Seek

    public void setposition(long position) {
        setPosition(position);
    }

    public long getposition() {
        return getPosition();
    }

} // VirtualStream
