package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.filters.office2003.wordMappers.StyleSheetMapper;
import com.renririx.ooxml.wml.ListManager;
import com.renririx.ooxml.wml.Settings;
import com.renririx.ooxml.wml.StyleManagerDoc;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.structuredstorage.reader.StructuredStorageReader;
import com.renririx.structuredstorage.reader.VirtualStream;

import java.util.ArrayList;

/**
 * A binary Word document (.doc): the WordDocument, table and Data streams, the file information
 * block, the piece table and text, the character and paragraph property pages, style sheet,
 * fonts, lists, sections, headers and footers, notes, text boxes and drawings. The public fields
 * after them hold the state of the mappers that walk the text.
 */
public class WordDocument
{
    public StructuredStorageReader Storage;
    public FileInformationBlock FIB;
    public VirtualStream WordDocumentStream;
    public VirtualStream TableStream;
    public VirtualStream DataStream;
    public PieceTable PieceTable;
    public StyleSheet Styles;
    public FontTable FontTable;
    public ListTable ListTable;
    public ListFormatOverrideTable ListFormatOverrideTable;
    public ArrayList AllChpxFkps;
    public ArrayList AllPapxFkps;
    public Plex SectionPlex;
    public ArrayList AllSepx = new ArrayList();
    public Plex FootnoteReferencePlex;
    public Plex EndnoteReferencePlex;
    public Plex TextboxBreakPlex;
    public Plex TextboxBreakPlexHeader;
    public Plex OfficeDrawingPlex;
    public Plex OfficeDrawingPlexHeader;
    public OfficeArtContent OfficeArtContent;
    public HeaderAndFooterTable HeaderAndFooterTable;
    public ArrayList Sections = new ArrayList();

    /** the paragraph properties found last, used where a position has none of its own */
    public ParagraphPropertyExceptions _lastValidPapx;

    // state of the mappers
    public int cp;
    /** 1 main text, 2 headers, 3 footers, 4 footnotes, 5 endnotes */
    public int currentParseState;
    public int fieldDepth;
    /** the field mark being read: 19 start, 20 separator, 21 end */
    public int parsingFirstField;
    public String firstFieldContent = "";
    public int fieldStart;
    public int fieldStartLocation;
    public int gridIndex;
    public int footNoteRefrenceCounter;
    public int endNoteRefrenceCounter;
    public int footNoteRefCounter;
    public int endNoteRefCounter;

    private ArrayList text;
    private DocumentProperties documentProperties;
    private StyleManagerDoc styleManager;
    private ListManager listManager;
    private WmlContext context;
    private boolean skipNextPic;
    private boolean documentContainHeadingCharacterStyle;
    private int startRangeBulletPicture = -1;
    private int endRangeBulletPicture = -1;

    public WordDocument(StructuredStorageReader storage, RenderingContext renderingContext)
    {
        Storage = storage;
        WordDocumentStream = storage.GetStream("WordDocument");
        // Without this stream there is no FIB, so nothing else can be read.
        if (WordDocumentStream == null)
            throw new wordException("The file has no WordDocument stream");
        FIB = new FileInformationBlock(WordDocumentStream);
        // For an encrypted file only the FIB is read. All other streams, tables, managers and the
        // context stay null.
        if (FIB.fEncrypted)
            return;
        // fWhichTblStm chooses which of the two table streams holds the tables.
        TableStream = storage.GetStream(FIB.fWhichTblStm ? "1Table" : "0Table");
        if (TableStream == null)
            throw new wordException("The file has no table stream");
        // The Data stream may be absent; it is then passed on as null.
        DataStream = storage.GetStream("Data");

        PieceTable = new PieceTable(FIB, TableStream);
        text = PieceTable.GetAllChars(WordDocumentStream);
        AllChpxFkps = FormattedDiskPageCHPX.GetAllCHPXFKPs(FIB, WordDocumentStream, TableStream);
        AllPapxFkps = FormattedDiskPagePAPX.GetAllPAPXFKPs(FIB, WordDocumentStream, TableStream, DataStream);
        // Must follow the PAPX pages. It seeds the fallback that findValidPapx returns before any
        // lookup succeeds.
        resetFirstPapx();

        Styles = new StyleSheet(TableStream, FIB.fcStshf, FIB.lcbStshf);
        FontTable = new FontTable(TableStream, FIB.fcSttbfFfn, FIB.lcbSttbfFfn);
        ListTable = new ListTable(TableStream, FIB.fcPlfLst, FIB.lcbPlfLst);
        ListFormatOverrideTable = new ListFormatOverrideTable(TableStream, FIB.fcPlfLfo, FIB.lcbPlfLfo);
        documentProperties = new DocumentProperties(FIB, TableStream);

        SectionPlex = plex(Plex.PLEX_TYPE_SectionDescriptor, 12, FIB.fcPlcfSed, FIB.lcbPlcfSed);
        // Needs SectionPlex, so it must follow the line above.
        readSectionProperties();
        // Note reference tables carry 2-byte elements.
        FootnoteReferencePlex = plex(0, 2, FIB.fcPlcffndRef, FIB.lcbPlcffndRef);
        EndnoteReferencePlex = plex(0, 2, FIB.fcPlcfendRef, FIB.lcbPlcfendRef);
        TextboxBreakPlex = plex(Plex.PLEX_TextBoxBreak, 6, FIB.fcPlcfTxbxBkd, FIB.lcbPlcfTxbxBkd);
        TextboxBreakPlexHeader = plex(Plex.PLEX_TextBoxBreak, 6, FIB.fcPlcfTxbxHdrBkd, FIB.lcbPlcfTxbxHdrBkd);
        OfficeDrawingPlex = plex(Plex.PLEX_TYPE_FileShapeAddress, 26, FIB.fcPlcSpaMom, FIB.lcbPlcSpaMom);
        OfficeDrawingPlexHeader = plex(Plex.PLEX_TYPE_FileShapeAddress, 26, FIB.fcPlcSpaHdr, FIB.lcbPlcSpaHdr);
        OfficeArtContent = new OfficeArtContent(FIB, TableStream);
        HeaderAndFooterTable = new HeaderAndFooterTable(FIB, TableStream);

        // lists first (their levels carry no list references), then the context that holds
        // them, then the styles, which may refer to lists and keep the context
        listManager = new ListManager(ListTable, ListFormatOverrideTable, this);
        // the DOP's fFacingPages is Word's "different odd and even headers"
        Settings settings = new Settings();
        settings.setOddEvenFlag(documentProperties.fFacingPages);
        context = new WmlContext(null, null, null, null, null, listManager, settings, null, renderingContext);
        styleManager = StyleSheetMapper.mapStyleManager(this, Styles);
        context.setStyleManager(styleManager);
    }

    /** A table of character positions (and elements) of the table stream; empty when it is absent. */
    private Plex plex(int type, int size, long fc, long lcb)
    {
        // A table shorter than four bytes is treated as absent.
        if (lcb < 4)
            return new Plex();
        return new Plex(type, size, TableStream, fc, lcb);
    }

    private void readSectionProperties()
    {
        for (int i = 0; i < SectionPlex.Elements.size(); i++)
        {
            SectionDescriptor sed = (SectionDescriptor)SectionPlex.Elements.get(i);
            // CharacterPositions has one more entry than Elements. Entry i + 1 is the end of
            // section i.
            int end = ((Integer)SectionPlex.CharacterPositions.get(i + 1)).intValue();
            byte[] grpprl = new byte[0];
            // An fcSepx of all ones, or one whose count would lie past the stream, gives the
            // section an empty grpprl.
            if (sed.fcSepx != 0xFFFFFFFFL && sed.fcSepx + 2 <= WordDocumentStream.getLength())
            {
                byte[] cb = new byte[2];
                WordDocumentStream.Read(cb, 0, 2, sed.fcSepx);
                // A little-endian count of the grpprl bytes after it.
                int n = (cb[0] & 0xFF) | ((cb[1] & 0xFF) << 8);
                // Clamped to what the stream holds after the count. For example, a count of 100
                // with 40 bytes left reads 40.
                grpprl = new byte[(int)Math.max(0, Math.min(n, WordDocumentStream.getLength() - sed.fcSepx - 2))];
                if (grpprl.length > 0)
                    WordDocumentStream.Read(grpprl, 0, grpprl.length, sed.fcSepx + 2);
            }
            // One entry per section, in plex order, so AllSepx indices match section indices.
            AllSepx.add(new SectionPropertyExceptions(grpprl, end));
        }
    }

    public WmlContext getContext()
    {
        return context;
    }

    public StyleManagerDoc getStyleManager()
    {
        return styleManager;
    }

    public ListManager getListManager()
    {
        return listManager;
    }

    public DocumentProperties getDocumentProperties()
    {
        return documentProperties;
    }

    /** The characters of the whole text (main text, notes, headers, text boxes), as Characters. */
    public ArrayList getText()
    {
        return text;
    }

    public int getTextSize()
    {
        return text == null ? 0 : text.size();
    }

    public char getTextAt(int cp)
    {
        // Also returns '\0' after Dispose, when the text is gone.
        if (text == null || cp < 0 || cp >= text.size())
            return '\0';
        return ((Character)text.get(cp)).charValue();
    }

    public Plex GetSectionPlex()
    {
        return SectionPlex;
    }

    public Plex getFootnoteReferencePlex()
    {
        return FootnoteReferencePlex;
    }

    public Plex getEndnoteReferencePlex()
    {
        return EndnoteReferencePlex;
    }

    /** True when a section ends just after cp. */
    public boolean IsSectionBreak(int cp)
    {
        // Section ends are exclusive, so cp is the section's last character. For example,
        // positions {0, 120} make cp 119 a break.
        return SectionPlex != null && SectionPlex.CharacterPositions.contains(Integer.valueOf(cp + 1));
    }

    /**
     * The paragraph properties of the paragraph run that holds file position fc; the last ones
     * found when no page holds it.
     */
    public ParagraphPropertyExceptions findValidPapx(int fc)
    {
        for (int i = 0; i < AllPapxFkps.size(); i++)
        {
            FormattedDiskPagePAPX fkp = (FormattedDiskPagePAPX)AllPapxFkps.get(i);
            // The last rgfc is an exclusive end, so a page holds fc only in [rgfc[0], last).
            if (fkp.rgfc.length == 0 || fc < fkp.rgfc[0] || fc >= fkp.rgfc[fkp.rgfc.length - 1])
                continue;
            for (int j = 0; j < fkp.grppapx.length; j++)
            {
                // rgfc has one more entry than grppapx. Run j covers rgfc[j] up to, but not
                // including, rgfc[j + 1].
                if (fkp.rgfc[j] <= fc && fc < fkp.rgfc[j + 1])
                {
                    // A hit becomes the fallback for later misses, so results depend on the order
                    // of calls.
                    _lastValidPapx = fkp.grppapx[j];
                    return _lastValidPapx;
                }
            }
        }
        return _lastValidPapx;
    }

    /** Starts the fallback paragraph properties again from the document's first paragraph. */
    public void resetFirstPapx()
    {
        if (AllPapxFkps != null && !AllPapxFkps.isEmpty())
        {
            FormattedDiskPagePAPX first = (FormattedDiskPagePAPX)AllPapxFkps.get(0);
            // A first page without runs keeps the current fallback.
            if (first.grppapx.length > 0)
                _lastValidPapx = first.grppapx[0];
        }
    }

    /**
     * The character properties of the runs that overlap the file positions fcMin to fcMax, in
     * order, the first one possibly starting before fcMin.
     */
    public ArrayList GetCharacterPropertyExceptions(int fcMin, int fcMax)
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < AllChpxFkps.size(); i++)
        {
            FormattedDiskPageCHPX fkp = (FormattedDiskPageCHPX)AllChpxFkps.get(i);
            for (int j = 0; j < fkp.grpchpx.length; j++)
            {
                // Takes a run that starts before fcMin and reaches past it, or one that starts in
                // [fcMin, fcMax). A null CHPX becomes an empty one, so entries are never null.
                if ((fkp.rgfc[j] < fcMin && fkp.rgfc[j + 1] > fcMin) || (fkp.rgfc[j] >= fcMin && fkp.rgfc[j] < fcMax))
                    list.add(fkp.grpchpx[j] != null ? fkp.grpchpx[j] : new CharacterPropertyExceptions());
            }
        }
        return list;
    }

    /**
     * The start positions of the same runs as GetCharacterPropertyExceptions, the first one
     * possibly before fcMin.
     */
    public ArrayList GetFileCharacterPositions(int fcMin, int fcMax)
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < AllChpxFkps.size(); i++)
        {
            FormattedDiskPageCHPX fkp = (FormattedDiskPageCHPX)AllChpxFkps.get(i);
            for (int j = 0; j < fkp.grpchpx.length; j++)
            {
                // Must stay the same test as in GetCharacterPropertyExceptions, so both lists pair
                // up index by index.
                if ((fkp.rgfc[j] < fcMin && fkp.rgfc[j + 1] > fcMin) || (fkp.rgfc[j] >= fcMin && fkp.rgfc[j] < fcMax))
                    list.add(Integer.valueOf(fkp.rgfc[j]));
            }
        }
        return list;
    }

    public boolean isSkipNextPic()
    {
        return skipNextPic;
    }

    public void setSkipNextPic(boolean skipNextPic)
    {
        this.skipNextPic = skipNextPic;
    }

    public boolean isDocumentContainHeadingCharacterStyle()
    {
        return documentContainHeadingCharacterStyle;
    }

    public void setDocumentContainHeadingCharacterStyle(boolean value)
    {
        documentContainHeadingCharacterStyle = value;
    }

    /** The first position of the picture bullets' range, -1 while none is known. */
    public int getStartRangeBulletPicture()
    {
        return startRangeBulletPicture;
    }

    /** The position after the picture bullets' range, -1 while none is known. */
    public int getEndRangeBulletPicture()
    {
        return endRangeBulletPicture;
    }

    public void setBulletPictureRange(int start, int end)
    {
        startRangeBulletPicture = start;
        endRangeBulletPicture = end;
    }

    /** Lets go of the text and the property pages once the document has been mapped. */
    public void Dispose()
    {
        // Afterwards getTextSize is 0, the CHPX lookups find nothing, and findValidPapx only
        // returns its last fallback.
        text = null;
        AllChpxFkps = new ArrayList();
        AllPapxFkps = new ArrayList();
        if (PieceTable != null)
            PieceTable.FileCharacterPositions_clear();
    }
}
