package ji.server.response;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Feedback lines written by the response server.
 */
public class jiDefaultResponseServerTest
{
	@Test(timeout = 10000)
	public void aLoggedMessageReachesTheClientWhenLoggingToClientIsOn()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		jiDefaultResponseServer server = new jiDefaultResponseServer(out);
		// Messages are expected at the client only after this is switched on.
		server.setLoggingToClient(true);
		server.log("started");
		assertTrue(new String(out.toByteArray(), StandardCharsets.UTF_8).contains("started"));
	}
}
