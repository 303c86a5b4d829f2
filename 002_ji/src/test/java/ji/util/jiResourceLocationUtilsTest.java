package ji.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class jiResourceLocationUtilsTest
{
	@Test
	public void unixFileUrlKeepsRootSlash()
	{
		// A file URL with one slash must keep the leading slash of the absolute path.
		assertEquals("/opt/doc.tif", jiResourceLocationUtils.getFullFilePath("file:/opt/doc.tif"));
	}
}
