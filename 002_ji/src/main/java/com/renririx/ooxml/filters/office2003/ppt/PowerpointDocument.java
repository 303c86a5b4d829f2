package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.common.structuredstorageException;
import com.renririx.structuredstorage.reader.StructuredStorageReader;
import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A binary presentation (.ppt). The "Current User" stream gives the offset of the last edit; the
 * chain of edits gives the persist directory, which maps persist ids to record offsets in the
 * "PowerPoint Document" stream. From it come the document container, the slides in show order
 * and the masters; pictures come from the "Pictures" stream.
 */
public class PowerpointDocument
{
    private static final int RT_CURRENT_USER_ATOM = 0x0FF6;
    private static final int RT_PERSIST_DIRECTORY_ATOM = 0x1772;

    public DocumentContainer DocumentRecord;
    public ArrayList<Slide> SlideRecords = new ArrayList<Slide>();
    public ArrayList<Slide> MasterRecords = new ArrayList<Slide>();
    public Pictures PicturesContainer;
    public UserEditAtom LastUserEdit;
    /** persist id to offset in the document stream */
    public HashMap<Long, Long> PersistObjectDirectory = new HashMap<Long, Long>();

    private final VirtualStream documentStream;
    private final HashMap<Long, Slide> mastersById = new HashMap<Long, Slide>();

    public PowerpointDocument(StructuredStorageReader storage)
    {
        // Stream names must match exactly. Without this stream nothing else can be read.
        documentStream = storage.GetStream("PowerPoint Document");
        if (documentStream == null)
            throw new structuredstorageException("no PowerPoint Document stream");
        // If GetStream gives null here, Pictures returns null for every offset instead of failing
        // the load.
        PicturesContainer = new Pictures(storage.GetStream("Pictures"));

        long offsetToCurrentEdit = readCurrentUser(storage.GetStream("Current User"));
        readEdits(offsetToCurrentEdit);
        if (LastUserEdit == null)
            throw new structuredstorageException("no user edit atom");

        // The persist id is unsigned 32-bit, so it is masked into a long to match the directory
        // keys.
        Record doc = recordAtPersistId(LastUserEdit.DocPersistIdRef & 0xFFFFFFFFL);
        if (!(doc instanceof DocumentContainer))
            throw new structuredstorageException("no document container");
        DocumentRecord = (DocumentContainer)doc;

        // Either list may be absent. loadSlides then leaves its target empty.
        loadSlides(DocumentRecord.MasterListWithText, MasterRecords, true);
        loadSlides(DocumentRecord.RegularSlideListWithText, SlideRecords, false);
    }

    /** The master (or title master) with the given slide id, or null. */
    public Slide FindMasterRecordById(long masterId)
    {
        return mastersById.get(Long.valueOf(masterId));
    }

    /**
     * Entries whose persist id is unknown, or whose record is not a Slide, are skipped, so target
     * can be shorter than the list. A repeated SlideId keeps the last master.
     */
    private void loadSlides(SlideListWithText list, ArrayList<Slide> target, boolean masters)
    {
        if (list == null)
            return;
        for (int i = 0; i < list.SlidePersistAtoms.size(); i++)
        {
            SlidePersistAtom atom = list.SlidePersistAtoms.get(i);
            Record r = recordAtPersistId(atom.PersistIdRef);
            if (r instanceof Slide)
            {
                Slide slide = (Slide)r;
                slide.PersistAtom = atom;
                target.add(slide);
                if (masters)
                    mastersById.put(Long.valueOf(atom.SlideId), slide);
            }
        }
    }

    private long readCurrentUser(VirtualStream currentUser)
    {
        if (currentUser == null)
            throw new structuredstorageException("no Current User stream");
        VirtualStreamReader reader = new VirtualStreamReader(currentUser);
        // Record header: version and instance, then type, then length.
        reader.ReadUInt16();
        int type = reader.ReadUInt16();
        reader.ReadUInt32();
        if (type != RT_CURRENT_USER_ATOM)
            throw new structuredstorageException("bad Current User stream");
        // Skips the atom's size field before the header token.
        reader.ReadUInt32();
        long headerToken = reader.ReadUInt32();
        // 0xF3D1C4DF marks an encrypted document, which cannot be read
        if (headerToken == 0xF3D1C4DFL)
            throw new structuredstorageException("encrypted presentation");
        // The offset of the newest user edit, read unsigned into a long.
        return reader.ReadUInt32();
    }

    /** Follows the user edits from the newest to the oldest; newer persist entries win. */
    private void readEdits(long offset)
    {
        // One reader serves each edit and its persist directory. Every step seeks to an absolute
        // offset, so sharing it is harmless.
        VirtualStreamReader reader = new VirtualStreamReader(documentStream);
        int guard = 0;
        // Stops on offset 0, an offset past the stream, or after 10000 edits.
        while (offset > 0 && offset < documentStream.getLength() && guard++ < 10000)
        {
            reader.Seek(offset, 0);
            Record r = Record.ReadRecord(reader);
            if (!(r instanceof UserEditAtom))
                break;
            UserEditAtom edit = (UserEditAtom)r;
            // The first edit read is the newest, so LastUserEdit is the current one.
            if (LastUserEdit == null)
                LastUserEdit = edit;
            readPersistDirectory(reader, edit.OffsetPersistDirectory & 0xFFFFFFFFL);
            long next = edit.OffsetLastEdit & 0xFFFFFFFFL;
            // Each earlier edit must lie at a smaller offset. Otherwise the chain could loop, so
            // it ends here.
            if (next >= offset)
                break;
            offset = next;
        }
    }

    private void readPersistDirectory(VirtualStreamReader reader, long offset)
    {
        // A missing or bad directory adds no entries and does not fail the load.
        if (offset <= 0 || offset >= documentStream.getLength())
            return;
        reader.Seek(offset, 0);
        Record r = Record.ReadRecord(reader);
        if (r == null || r.TypeCode != RT_PERSIST_DIRECTORY_ATOM)
            return;
        VirtualStreamReader body = r.Reader;
        while (body.GetLen() - body.GetPos() >= 4)
        {
            long entry = body.ReadUInt32();
            // Entry 0x00300005 gives persistId 5 and count 3, so ids 5, 6 and 7 take the next
            // three offsets.
            long persistId = entry & 0xFFFFF;
            int count = (int)((entry >> 20) & 0xFFF);
            // A count larger than the remaining data stops at the end of the body.
            for (int i = 0; i < count && body.GetLen() - body.GetPos() >= 4; i++)
            {
                long pos = body.ReadUInt32();
                Long key = Long.valueOf(persistId + i);
                // The first offset stored for an id wins. Since edits are read newest first, the
                // newest offset is kept.
                if (!PersistObjectDirectory.containsKey(key))
                    PersistObjectDirectory.put(key, Long.valueOf(pos));
            }
        }
    }

    private Record recordAtPersistId(long persistId)
    {
        Long pos = PersistObjectDirectory.get(Long.valueOf(persistId));
        // An id absent from the directory yields null, never an exception.
        if (pos == null)
            return null;
        VirtualStreamReader reader = new VirtualStreamReader(documentStream);
        reader.Seek(pos.longValue(), 0);
        return Record.ReadRecord(reader);
    }
}
