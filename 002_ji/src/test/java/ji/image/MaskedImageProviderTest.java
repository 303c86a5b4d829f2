package ji.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MaskedImageProviderTest
{
	@Test
	public void paintsAStencilInItsGreyLevel()
	{
		// a black stencil pixel lets the mask colour through
		BufferedImage mask = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY);

		BufferedImage image = MaskedImageProvider.getStencilMaskedImage(mask, new byte[] { (byte) 0x80 }, null, null);

		assertEquals(0x808080, image.getRGB(0, 0) & 0xFFFFFF);
	}
}
