package ji.net.multipart;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class jiFormDataTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void textFieldsAreRead() throws Exception
	{
		byte[] body = ("Content-Type: multipart/form-data; boundary=XyZ\r\n\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"op\"\r\n\r\nDocument.Upload\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"note\"\r\n\r\n100% sure\r\n--XyZ--\r\n")
				.getBytes(StandardCharsets.ISO_8859_1);
		jiMultipartReceiver receiver = new jiMultipartReceiver("jiFormDataTest", tmp.getRoot(), null);
		try
		{
			receiver.handleMultipartInput(new ByteArrayInputStream(body));
			jiFormData form = receiver.getFormData();
			Multipart[] note = form.getTextContent("note");
			assertEquals(1, note.length);
			assertEquals("100% sure", note[0].getContentAsString());
			assertEquals(0, form.getTextContent("missing").length);
			// a percent sign that starts no escape is kept as it is
			assertEquals("100% sure", form.getParameterValue("note"));
		}
		finally
		{
			receiver.close();
		}
	}
}
