/*
 * Derives a paragraph's table membership flags and table depth from its paragraph property
 * modifiers. The constructor walks the modifier list once, and a later modifier with the same
 * opcode overwrites an earlier value.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.ParagraphPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.util.ByteUtils;

public class TableInfo
{
    public boolean fInTable;
    public boolean fTtp;
    public boolean fInnerTtp;
    public boolean fInnerTableCell;
    /**
     * Held as long so it can hold an unsigned 32-bit value.
     */
    public long iTap;

    public TableInfo(ParagraphPropertyExceptions pp)
    {
        for (int i = 0; i < pp.grpprl.size(); i++)
        {
            SinglePropertyModifier spm = pp.grpprl.get(i);

            if (spm.OpCode == 0x2416)
            {
                fInTable = ByteUtils.ByteToBool(spm.Arguments[0]);
            }
            if (spm.OpCode == 0x2417)
            {
                fTtp = ByteUtils.ByteToBool(spm.Arguments[0]);
            }
            if (spm.OpCode == 0x244B)
            {
                fInnerTableCell = ByteUtils.ByteToBool(spm.Arguments[0]);
            }
            if (spm.OpCode == 0x244C)
            {
                fInnerTtp = ByteUtils.ByteToBool(spm.Arguments[0]);
            }
            // Two opcodes set the depth the same way. A depth above 0 forces fInTable true, but a
            // later 0x2416 modifier can still clear it: depth 2 followed by 0x2416 with argument 0
            // leaves fInTable false.
            if (spm.OpCode == 0x6649)
            {
                iTap =ByteUtils.ToUInt32(spm.Arguments,0);
                if (iTap > 0)
                    fInTable = true;
                  
            }

            if (spm.OpCode == 0x66A)
            {
                iTap = ByteUtils.ToUInt32(spm.Arguments, 0);

                if (iTap > 0)
                    fInTable = true;
            }
        }

    }
}
