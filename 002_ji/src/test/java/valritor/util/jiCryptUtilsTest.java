package valritor.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class jiCryptUtilsTest
{
	@Test
	public void pipeAcceptsHeaderWithoutChecksum() throws Exception
	{
		// a 16 byte header, too short to hold a checksum, then plain data
		byte[] file = new byte[19];
		// The 16 at offset 3 gives the header length, so data starts at byte 16.
		file[3] = 16;
		file[16] = 'a';
		file[17] = 'b';
		file[18] = 'c';
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new jiCryptUtils.UncryptPipeOutputStream(new ByteArrayInputStream(file), "plain.zip").pipe(out, 1024);
		// Without a checksum the data after the header is passed on as it is.
		assertEquals("abc", out.toString("US-ASCII"));
	}
}
