package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;

/**
 * The paragraph and character runs of a text (StyleTextPropAtom). How many runs there are
 * depends on the text's length, so they are read when the text header is set: paragraph runs
 * until they cover the text and its final mark, then character runs the same way.
 */
public class TextRunStyleAtom extends Record
{
    public ArrayList PRuns = new ArrayList();
    public ArrayList CRuns = new ArrayList();
    public TextHeaderAtom TextHeaderAtom;

    public TextRunStyleAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
    }

    public void setTextHeaderAtom(TextHeaderAtom header)
    {
        TextHeaderAtom = header;
        PRuns = new ArrayList();
        CRuns = new ArrayList();
        // The length includes the final paragraph mark: "Hello" needs runs covering 6. The value
        // -1 means there is no text, and runs are then read until the data ends.
        int length = -1;
        if (header != null && header.TextAtom != null && header.TextAtom.Text != null)
            length = header.TextAtom.Text.length() + 1;
        // Rewinds so that a second call rereads the runs from the start instead of continuing
        // after the first pass.
        Reader.Seek(0, 0);
        try
        {
            int covered = 0;
            while (Reader.GetLen() - Reader.GetPos() >= 10 && (length < 0 || covered < length))
            {
                ParagraphRun run = new ParagraphRun(Reader);
                PRuns.add(run);
                // A run of length 0 or less would never cover the text, so it ends the list. The
                // run itself is still kept.
                if (run.Length <= 0)
                    break;
                covered += run.Length;
            }
            // Character runs follow the paragraph runs directly in the data, so this loop must
            // come second.
            covered = 0;
            while (Reader.GetLen() - Reader.GetPos() >= 8 && (length < 0 || covered < length))
            {
                CharacterRun run = new CharacterRun(Reader);
                CRuns.add(run);
                if (run.Length <= 0)
                    break;
                covered += run.Length;
            }
        }
        catch (RuntimeException e)
        {
            // a damaged atom keeps the runs read so far
        }
    }
}
