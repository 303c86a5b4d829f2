package com.ibm.dv.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the built web app in Jetty on localhost without a licence file: the platform loads the
 * server through its class loader as far as the licence check, and then answers every request
 * with the server's own licence error.
 */
public class PlatformNoLicenceIT
{
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new Server(0);
		WebAppContext context = new WebAppContext();
		context.setWar("target/ji.war");
		context.setContextPath("/ji");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ji/";
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void platformRefusesWithTheLicenceError() throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(base + "platform?op=serverenv").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		try (OutputStream out = c.getOutputStream())
		{
			out.write("--b0undary\r\nContent-Disposition: form-data; name=\"op\"\r\n\r\nserverenv\r\n--b0undary--\r\n".getBytes("US-ASCII"));
		}
		assertEquals(503, c.getResponseCode());
		String body = read(c.getErrorStream());
		assertTrue(body, body.contains("No valid license on server"));
		assertFalse(body, body.contains("could not load"));
		assertFalse(body, body.contains("NullPointerException"));
	}

	@Test
	public void fileAndStreamerPathsReachTheirPlatforms() throws Exception
	{
		for (String path : new String[] { "v1files/hello.txt", "streamer" })
		{
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			assertEquals(path, 503, c.getResponseCode());
			String body = read(c.getErrorStream());
			assertTrue(body, body.contains("No valid license on server"));
		}
	}

	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		return buf.toString("UTF-8");
	}
}
