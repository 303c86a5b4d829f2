package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.ooxml.filters.office2003.ppt.*;
import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A record of an Office drawing (MS-ODRAW) or PowerPoint (MS-PPT) stream: an 8-byte header
 * (version, instance, type, length) and a body. The body is read into RawData when the record is
 * built, and Reader reads from it, starting at the body's first byte. ReadRecord reads the header
 * and builds the record class that the type names.
 */
public class Record
{
    /** The header size of every record. */
    public static final int HEADER_SIZE = 8;

    public VirtualStreamReader Reader;
    public byte[] RawData;
    public long BodySize;
    public long TypeCode;
    public long Version;
    public long Instance;
    public Record ParentRecord;
    public int SiblingIdx;

    public Record(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        // BodySize keeps the length from the header; RawData may be shorter when the stream ends
        // first.
        this.BodySize = size;
        this.TypeCode = typeCode;
        this.Version = version;
        this.Instance = instance;
        // The parent reader moves past the body here, so the next record starts right after it,
        // however little of RawData a subclass reads.
        int available = Math.max(0, reader.GetLen() - reader.GetPos());
        int n = (int)Math.max(0, Math.min(size, available));
        this.RawData = reader.ReadBytes(n);
        // Subclasses read their fields through Reader, which covers only this body, so a field
        // read cannot reach bytes of the next record.
        this.Reader = new VirtualStreamReader(this.RawData);
    }

    public Record getParentRecord()
    {
        return ParentRecord;
    }

    public long getTypeCode()
    {
        return TypeCode;
    }

    public long getInstance()
    {
        return Instance;
    }

    public long getVersion()
    {
        return Version;
    }

    /** The nearest enclosing record of the given class, or null. */
    public <T extends Record> T FirstAncestorWithType(Class<T> type)
    {
        // The search starts at the parent, so the record itself never matches.
        for (Record r = ParentRecord; r != null; r = r.ParentRecord)
        {
            if (type.isInstance(r))
                return type.cast(r);
        }
        return null;
    }

    public String IndentationForDepth(long depth)
    {
        StringBuilder sb = new StringBuilder();
        // Two spaces per level of depth.
        for (long i = 0; i < depth; i++)
            sb.append("  ");
        return sb.toString();
    }

    public String ToString(long depth)
    {
        return IndentationForDepth(depth) + getClass().getSimpleName() + ": Type = 0x" + Long.toHexString(TypeCode) + ", Version = 0x"
            + Long.toHexString(Version) + ", Instance = 0x" + Long.toHexString(Instance) + ", Length = " + BodySize;
    }

    public String toString()
    {
        return ToString(0);
    }

    /**
     * Reads the header at the reader's position and the body after it, and returns the record;
     * null when fewer than 8 bytes remain. Types without a class of their own give a
     * RegularContainer (version 0xF) or a plain Record.
     */
    public static Record ReadRecord(VirtualStreamReader reader)
    {
        if (reader.GetLen() - reader.GetPos() < HEADER_SIZE)
            return null;
        // The first word holds the version in its low 4 bits and the instance in the high 12, so
        // 0x046F gives version 0xF and instance 0x46.
        int verInst = reader.ReadUInt16();
        int type = reader.ReadUInt16();
        long size = reader.ReadUInt32();
        long version = verInst & 0xF;
        long instance = (verInst >> 4) & 0xFFF;
        long remaining = reader.GetLen() - reader.GetPos();
        // A length past the stream's end is cut to what remains, so a truncated file yields a
        // short record instead of a read beyond the end.
        if (size > remaining)
            size = remaining;
        return create(reader, type, size, version, instance);
    }

    /** Reads the record at the stream's current position. */
    public static Record ReadRecord(VirtualStream stream)
    {
        return ReadRecord(new VirtualStreamReader(stream));
    }

    /**
     * The classes built here read their body in their constructors. Any type missing from the
     * switch falls to the default.
     */
    private static Record create(VirtualStreamReader r, int type, long size, long version, long instance)
    {
        Long s = Long.valueOf(size), t = Long.valueOf(type), v = Long.valueOf(version), i = Long.valueOf(instance);
        switch (type)
        {
            // Office drawing records
            case 0xF000: return new DrawingGroup(r, s, t, v, i);
            case 0xF001: return new BlipStoreContainer(r, s, t, v, i);
            case 0xF002: return new DrawingContainer(r, s, t, v, i);
            case 0xF003: return new GroupContainer(r, s, t, v, i);
            case 0xF004: return new ShapeContainer(r, s, t, v, i);
            case 0xF007: return new BlipStoreEntry(r, s, t, v, i);
            case 0xF008: return new DrawingRecord(r, s, t, v, i);
            case 0xF009: return new GroupShapeRecord(r, s, t, v, i);
            case 0xF00A: return new Shape(r, s, t, v, i);
            // Several type codes share one class; the blip classes tell their kinds apart by
            // TypeCode and instance.
            case 0xF00B:
            case 0xF121:
            case 0xF122: return new ShapeOptions(r, s, t, v, i);
            case 0xF00D: return new ClientTextbox(r, s, t, v, i);
            case 0xF00F: return new ChildAnchor(r, s, t, v, i);
            case 0xF010: return new ClientAnchor(r, s, t, v, i);
            case 0xF011: return new ClientData(r, s, t, v, i);
            case 0xF014: return new FArcRule(r, s, t, v, i);
            case 0xF017: return new FCalloutRule(r, s, t, v, i);
            case 0xF01A:
            case 0xF01B:
            case 0xF01C: return new MetafilePictBlip(r, s, t, v, i);
            case 0xF01D:
            case 0xF01E:
            case 0xF01F:
            case 0xF029:
            case 0xF02A: return new BitmapBlip(r, s, t, v, i);
            case 0xF13C: return new ClientVisualElementContainer(r, s, t, v, i);
            // PowerPoint records
            case 1000: return new DocumentContainer(r, s, t, v, i);
            case 1001: return new DocumentAtom(r, s, t, v, i);
            case 1006:
            case 1008:
            case 1016: return new Slide(r, s, t, v, i);
            case 1007: return new SlideAtom(r, s, t, v, i);
            case 1010: return new Environment(r, s, t, v, i);
            case 1011: return new SlidePersistAtom(r, s, t, v, i);
            case 1017: return new SlideShowSlideInfoAtom(r, s, t, v, i);
            case 1023: return new VBAInfoContainer(r, s, t, v, i);
            case 1024: return new VbaInfoAtom(r, s, t, v, i);
            case 1035: return new PPDrawingGroup(r, s, t, v, i);
            case 1036: return new PPDrawing(r, s, t, v, i);
            case 1039: return new ColorMappingAtom(r, s, t, v, i);
            case 2000: return new List(r, s, t, v, i);
            case 2005: return new FontCollection(r, s, t, v, i);
            case 2032: return new ColorSchemeAtom(r, s, t, v, i);
            case 2040: return new BlipCollection9Container(r, s, t, v, i);
            case 2041: return new BlipEntityAtom(r, s, t, v, i);
            case 3011: return new OEPlaceHolderAtom(r, s, t, v, i);
            case 3998: return new OutlineTextRefAtom(r, s, t, v, i);
            case 3999: return new TextHeaderAtom(r, s, t, v, i);
            case 4000: return new TextCharsAtom(r, s, t, v, i);
            case 4001: return new TextRunStyleAtom(r, s, t, v, i);
            case 4003: return new TextMasterStyleAtom(r, s, t, v, i);
            case 4006: return new TextRulerAtom(r, s, t, v, i);
            case 4008: return new TextBytesAtom(r, s, t, v, i);
            case 4012: return new StyleTextProp9Atom(r, s, t, v, i);
            case 4014: return new OutlineTextProps9Container(r, s, t, v, i);
            case 4015: return new OutlineTextPropsHeader9Atom(r, s, t, v, i);
            case 4023: return new FontEntityAtom(r, s, t, v, i);
            case 4026: return new CStringAtom(r, s, t, v, i);
            case 4056: return new SlideNumberMCAtom(r, s, t, v, i);
            case 4063: return new MouseClickTextInteractiveInfoAtom(r, s, t, v, i);
            case 4080: return new SlideListWithText(r, s, t, v, i);
            case 4081: return new AnimationInfoAtom(r, s, t, v, i);
            case 4085: return new UserEditAtom(r, s, t, v, i);
            case 4116: return new AnimationInfoContainer(r, s, t, v, i);
            case 5000: return new ProgTags(r, s, t, v, i);
            case 5002: return new ProgBinaryTag(r, s, t, v, i);
            case 5003: return new ProgBinaryTagDataBlob(r, s, t, v, i);
            case 0x2AFB: return new VisualShapeAtom(r, s, t, v, i);
            case 0x2B01: return new VisualPageAtom(r, s, t, v, i);
            case 0x2B02: return new BuildListContainer(r, s, t, v, i);
            default:
                // Version 0xF marks a container, so an unknown container still has its children
                // read.
                if (version == 0xF)
                    return new RegularContainer(r, s, t, v, i);
                return new Record(r, size, type, version, instance);
        }
    }
}
