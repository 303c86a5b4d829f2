package ji.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class jiPropertyMapTest
{
	@Test
	public void savedValueWithAccentsLoadsBackTheSame() throws Exception
	{
		File file = File.createTempFile("jiPropertyMapTest", ".properties");
		try
		{
			jiPropertyMap saved = new jiCaseInsensitivePropertyMap();
			saved.setProperty("title", "Caf\u00e9 cr\u00e8me");
			saved.save(file);

			jiPropertyMap loaded = new jiCaseInsensitivePropertyMap();
			loaded.load(file);
			assertEquals("Caf\u00e9 cr\u00e8me", loaded.getProperty("title"));
		}
		finally
		{
			file.delete();
		}
	}
}
