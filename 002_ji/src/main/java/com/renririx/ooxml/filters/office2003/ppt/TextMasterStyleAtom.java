package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;

/**
 * The master text styles of one text type (the instance): for each indent level a paragraph and
 * a character formatting. For the types from 5 on, each level starts with its level number.
 */
public class TextMasterStyleAtom extends Record
{
    public int IndentLevelCount;
    public ArrayList PRuns = new ArrayList();
    public ArrayList CRuns = new ArrayList();

    public TextMasterStyleAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        IndentLevelCount = Reader.ReadUInt16();
        try
        {
            for (int i = 0; i < IndentLevelCount; i++)
            {
                // For types 5 and up, each level's number comes first and is skipped.
                if (instance >= 5)
                    Reader.ReadUInt16();
                PRuns.add(new ParagraphRun(Reader, true));
                CRuns.add(new CharacterRun(Reader, true));
            }
        }
        catch (RuntimeException e)
        {
            // After a failure partway, the count drops to the levels read completely.
            IndentLevelCount = Math.min(PRuns.size(), CRuns.size());
        }
        // Keeps IndentLevelCount no larger than either list, so indexing both by level stays in
        // range.
        IndentLevelCount = Math.min(IndentLevelCount, Math.min(PRuns.size(), CRuns.size()));
    }
}
