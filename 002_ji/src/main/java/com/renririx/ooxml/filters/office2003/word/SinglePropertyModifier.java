package com.renririx.ooxml.filters.office2003.word;

/**
 * One property modifier (sprm) of a grpprl: its 16-bit operation code and its operand bytes.
 * The opcode's top three bits (spra) give the operand size; a variable-size operand is stored
 * without its size prefix.
 */
public class SinglePropertyModifier
{
    /** sprm kinds (sgc): paragraph, character, picture, section, table */
    public static final int SGC_PARAGRAPH = 1;
    public static final int SGC_CHARACTER = 2;
    public static final int SGC_PICTURE = 3;
    public static final int SGC_SECTION = 4;
    public static final int SGC_TABLE = 5;

    public int OpCode;
    public byte[] Arguments;

    public SinglePropertyModifier(int opCode, byte[] arguments)
    {
        // Kept as unsigned 16 bits even if a sign-extended value is passed.
        this.OpCode = opCode & 0xFFFF;
        this.Arguments = arguments;
    }

    /** The kind of property the sprm changes, one of the SGC_ constants. */
    public int getType()
    {
        // sgc is bits 10-12; 0x6A03 gives 2, character.
        return (OpCode >> 10) & 0x7;
    }

    /**
     * The operand size fixed by the opcode (1, 2, 3 or 4 bytes), or 255 when the operand
     * carries its own size.
     */
    public static int getOperandSize(int opCode)
    {
        // spra is bits 13-15; 6 marks a variable size. For example, 0x6A03 has spra 3, a 4-byte
        // operand.
        switch ((opCode >> 13) & 0x7)
        {
            case 0:
            case 1:
                return 1;
            case 2:
            case 4:
            case 5:
                return 2;
            case 3:
                return 4;
            case 7:
                return 3;
            default:
                return 255;
        }
    }
}
