package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

/**
 * A list of property modifiers (grpprl) as stored in CHPX, PAPX, SEPX and TAPX structures.
 */
public class PropertyExceptions
{
    /** sprmCIstd, which sets the character style */
    private static final int SPRM_C_ISTD = 0x4A30;
    private static final int SPRM_T_DEF_TABLE = 0xD608;
    private static final int SPRM_T_DEF_TABLE10 = 0xD606;
    private static final int SPRM_P_CHG_TABS = 0xC615;

    public ArrayList<SinglePropertyModifier> grpprl = new ArrayList<SinglePropertyModifier>();

    public PropertyExceptions()
    {
    }

    /** Reads the modifiers one after another until the bytes run out. */
    public PropertyExceptions(byte[] bytes)
    {
        if (bytes == null)
            return;
        int pos = 0;
        // Each pass needs a 2-byte opcode; a single trailing byte is ignored.
        while (pos + 2 <= bytes.length)
        {
            int opCode = (bytes[pos] & 0xFF) | ((bytes[pos + 1] & 0xFF) << 8);
            pos += 2;
            int size = SinglePropertyModifier.getOperandSize(opCode);
            if (size == 255)
            {
                if (opCode == SPRM_T_DEF_TABLE || opCode == SPRM_T_DEF_TABLE10)
                {
                    if (pos + 2 > bytes.length)
                        break;
                    // The stored size is one more than the operand used, so a stored 21 gives 20
                    // operand bytes. A stored 0 gives -1, which ends parsing.
                    size = ((bytes[pos] & 0xFF) | ((bytes[pos + 1] & 0xFF) << 8)) - 1;
                    pos += 2;
                }
                else if (opCode == SPRM_P_CHG_TABS && pos < bytes.length && (bytes[pos] & 0xFF) == 255)
                {
                    // the size byte is 255: the operand is a delete list and an add list
                    size = chgTabsSize(bytes, pos + 1);
                    // Only the 255 marker is skipped; the operand starts at itbdDelMax.
                    pos += 1;
                }
                else
                {
                    if (pos >= bytes.length)
                        break;
                    // Other variable operands have a one-byte size prefix, which is not kept in
                    // the arguments.
                    size = bytes[pos] & 0xFF;
                    pos += 1;
                }
            }
            if (size < 0)
                break;
            // A truncated last operand is cut to the bytes that remain.
            size = Math.min(size, bytes.length - pos);
            byte[] args = new byte[size];
            System.arraycopy(bytes, pos, args, 0, size);
            pos += size;
            // Runs before the modifier is added to grpprl.
            if (opCode == SPRM_C_ISTD)
                foundCharacerStyle();
            grpprl.add(new SinglePropertyModifier(opCode, args));
        }
    }

    /** Called when a modifier sets the character style; character exceptions note it. */
    protected void foundCharacerStyle()
    {
    }

    /**
     * Deletions take 4 bytes each and additions 3. For example, itbdDelMax 2 and itbdAddMax 1 give
     * 1+8+1+3 = 13. If the add count lies past the end, the rest of the bytes are used.
     */
    private static int chgTabsSize(byte[] bytes, int pos)
    {
        if (pos >= bytes.length)
            return 0;
        int itbdDelMax = bytes[pos] & 0xFF;
        int p = pos + 1 + itbdDelMax * 4;
        if (p >= bytes.length)
            return bytes.length - pos;
        int itbdAddMax = bytes[p] & 0xFF;
        return 1 + itbdDelMax * 4 + 1 + itbdAddMax * 3;
    }
}
