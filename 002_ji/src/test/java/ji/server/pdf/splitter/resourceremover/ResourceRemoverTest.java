package ji.server.pdf.splitter.resourceremover;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ji.logging.jiLogger;

import pdf.cos.COSArray;
import pdf.cos.COSDictionary;
import pdf.cos.COSName;
import pdf.cos.COSStream;
import pdf.io.RandomAccessBuffer;
import pdf.pdmodel.PDResources;
import pdf.splitter.optstream.OptStreamWalker;

/**
 * Pruning the resources of a split page to what its content stream uses.
 */
public class ResourceRemoverTest
{
	private static final jiLogger LOGGER = new jiLogger()
	{
		@Override
		public void log(String s)
		{
		}

		@Override
		public void log(String s, Throwable throwable)
		{
		}
	};

	private static COSDictionary category(COSDictionary resources, String category, String... names)
	{
		COSDictionary dict = new COSDictionary();
		for (String name : names)
		{
			COSDictionary entry = new COSDictionary();
			// A pattern entry is a shading pattern with an axial shading. The other categories get
			// empty dictionaries.
			if (category.equals("Pattern"))
			{
				COSDictionary shading = new COSDictionary();
				shading.setInt(COSName.getPDFName("ShadingType"), 2);
				shading.setItem(COSName.getPDFName("ColorSpace"), COSName.getPDFName("DeviceRGB"));
				entry.setInt(COSName.getPDFName("PatternType"), 2);
				entry.setItem(COSName.getPDFName("Shading"), shading);
			}
			dict.setItem(COSName.getPDFName(name), entry);
		}
		resources.setItem(COSName.getPDFName(category), dict);
		return dict;
	}

	private static List<String> names(COSDictionary dict)
	{
		List<String> names = new ArrayList<String>();
		for (COSName name : dict.keySet())
		{
			names.add(name.getName());
		}
		return names;
	}

	@Test
	public void keepsThePatternsAndPropertiesThatTheContentUses() throws Exception
	{
		COSDictionary resources = new COSDictionary();
		COSDictionary patterns = category(resources, "Pattern", "P0", "P1", "P9");
		COSDictionary properties = category(resources, "Properties", "MC0", "MC9");
		// [/Pattern /DeviceRGB] is an uncoloured pattern space, so scn takes three colour
		// components before the pattern name.
		COSArray uncolouredPattern = new COSArray();
		uncolouredPattern.add(COSName.getPDFName("Pattern"));
		uncolouredPattern.add(COSName.getPDFName("DeviceRGB"));
		COSDictionary colourSpaces = new COSDictionary();
		colourSpaces.setItem(COSName.getPDFName("CS0"), uncolouredPattern);
		resources.setItem(COSName.getPDFName("ColorSpace"), colourSpaces);

		// a coloured pattern, an uncoloured one (components before the name) and a layer
		String content = "/Pattern cs /P0 scn 0 0 10 10 re f\n"
				+ "/CS0 cs 1 0 0 /P1 scn 10 10 10 10 re f\n"
				+ "/OC /MC0 BDC 0 0 5 5 re f EMC\n";
		// The content is stored without any filter, so the walker reads it as written.
		COSStream stream = new COSStream(new RandomAccessBuffer());
		try (OutputStream os = stream.createUnfilteredStream())
		{
			os.write(content.getBytes(StandardCharsets.ISO_8859_1));
		}

		new ResourceRemover(new PDResources(resources), new OptStreamWalker(stream, 0), LOGGER).removeUnusedResources();

		// P9 and MC9 are named nowhere in the content. The test expects the kept keys in their
		// insertion order.
		assertEquals("[P0, P1]", names(patterns).toString());
		assertEquals("[MC0]", names(properties).toString());
	}
}
