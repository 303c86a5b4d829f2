package ji.document.datasource;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import ji.io.jiFileRead;
import ji.io.jiFileImpl;
import ji.io.jiFileUtils;

/**
 * Opening documents through a source named by a file path, here a file held in memory.
 */
public class FileLocalDocumentSourceTest
{
	@Test
	public void aMemoryFileIsOpenedThroughItsSource() throws Exception
	{
		String name = "V!RFFileLocalDocumentSourceTest.txt";
		jiFileImpl written = new jiFileImpl(name, true, false, 0, null, false, false, true);
		try
		{
			written.write(new byte[] { 1, 2, 3 });
			written.close();
			jiFileRead opened = written.getDocumentSource().getJIFile(false, true, 0, null, false, false, false);
			byte[] read = new byte[3];
			opened.read(read, 0, 3);
			opened.close();
			assertArrayEquals(new byte[] { 1, 2, 3 }, read);
		}
		finally
		{
			jiFileUtils.removeElement(name, null);
		}
	}
}
