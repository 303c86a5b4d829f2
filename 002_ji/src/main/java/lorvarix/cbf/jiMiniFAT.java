/*
 * Mini FAT variant of jiFAT that overrides how a sector index becomes a byte address.
 */
package lorvarix.cbf;

public class jiMiniFAT extends jiFAT
{
	
	public jiMiniFAT(final byte[] fatData, final int shift)
	{
		super(fatData, shift, "jiMiniFAT");
	}
	
	@Override
	protected long getSectAddress(long fatSectAddress)
	{
		// With sectorShift 6, index 3 gives 3 << 6 = 192.
		return fatSectAddress << sectorShift;
		
	}
	
}
