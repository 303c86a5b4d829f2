/*
 * Reads a code point's property bits from a trie that is shared with the impl package's
 * UCharacterProperty singleton, and gives the type as the low five bits of those properties.
 */
package ji.bidi;

import com.renririx.icu.impl.Trie2_16;

public class UCharacterProperty {
	public static final UCharacterProperty INSTANCE = new UCharacterProperty();
	
	/**
	 * This refers to the same trie object as the impl singleton, so lookups in both classes read
	 * the same data.
	 */
	public Trie2_16 m_trie_ = com.renririx.icu.impl.UCharacterProperty.INSTANCE.m_trie_;

	public static final int             TYPE_MASK=0x0000001f;    
	private static final int LEAD_SURROGATE_SHIFT_ = 10;
	private static final int SURROGATE_OFFSET_ = 0x10000 - (0xd800 << LEAD_SURROGATE_SHIFT_) - 0xdc00;
	    
	    // Combines a lead and a trail surrogate into a code point.
	    public static int getRawSupplementary(char lead, char trail) {
	        // Example: lead 0xD83D and trail 0xDE00 give ((0x3D) << 10) + 0x200 + 0x10000 =
	        // 0x1F600, because the offset removes the 0xD800 and 0xDC00 bases.
	        return (lead << LEAD_SURROGATE_SHIFT_) + trail + SURROGATE_OFFSET_;
	    }
	    
	    public int getType(int c) {
	    	// TYPE_MASK 0x1f keeps only bits 0 to 4, so the type is always in 0..31.
	    	return getProperty(c) & TYPE_MASK; 
	    }
	    public final int getProperty(int c) {
	    	return m_trie_.get(c);
	    }

}
