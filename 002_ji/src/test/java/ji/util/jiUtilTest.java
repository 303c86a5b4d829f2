package ji.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

public class jiUtilTest
{
	@Test
	public void bitCompressFillsEveryTargetByte()
	{
		// Bits pack most significant first: eight ones give 0xff, and 1,0,0,0,0,0,0,1 gives 0x81.
		byte[] source = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1 };
		byte[] target = new byte[2];
		jiUtil.bitCompress(source, target, 0, 0);
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0x81 }, target);
	}

	@Test
	public void retrieveHTTPDataReturnsTheBodyAfterTheHeaders() throws Exception
	{
		// Port 0 lets the system pick a free port.
		final ServerSocket server = new ServerSocket(0);
		Thread answer = new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = server.accept();
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes("US-ASCII"));
					// Ending the output marks the end of the response for the client.
					s.shutdownOutput();
					// The request is read until the client closes, so no unread data resets the link.
					InputStream in = s.getInputStream();
					while (in.read() != -1)
					{
					}
					s.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		// A daemon thread cannot keep the JVM alive if it hangs.
		answer.setDaemon(true);
		answer.start();
		try
		{
			byte[] body = jiUtil.retrieveHTTPData(new URL("http://127.0.0.1:" + server.getLocalPort() + "/a"), 5, null);
			assertArrayEquals("hello".getBytes("US-ASCII"), body);
		}
		finally
		{
			server.close();
			answer.join(5000);
		}
	}
}
