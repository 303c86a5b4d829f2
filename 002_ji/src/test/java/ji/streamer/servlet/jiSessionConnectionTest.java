package ji.streamer.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class jiSessionConnectionTest
{
	private ServerSocket server;
	/** The status line and headers sent back for each path. */
	private final Map<String, String> answers = new HashMap<String, String>();
	/** The Cookie header received for each path. */
	private final Map<String, String> sentCookies = new java.util.concurrent.ConcurrentHashMap<String, String>();

	@Before
	public void start() throws Exception
	{
		server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try
			{
				while (true)
				{
					try (Socket s = server.accept())
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
						String path = in.readLine().split(" ")[1];
						String line;
						while (!(line = in.readLine()).isEmpty())
						{
							if (line.regionMatches(true, 0, "Cookie:", 0, 7))
								sentCookies.put(path, line.substring(7).trim());
						}
						OutputStream out = s.getOutputStream();
						out.write((answers.get(path) + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						out.flush();
					}
				}
			}
			catch (Exception e)
			{
				// closed by stop
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@After
	public void stop() throws Exception
	{
		server.close();
	}

	private URL url(String path) throws Exception
	{
		return new URL("http://127.0.0.1:" + server.getLocalPort() + path);
	}

	private static String cookies(jiSessionConnection session)
	{
		Map<String, String> map = new TreeMap<String, String>();
		for (Cookie c : session.getCookies())
			map.put(c.getName(), c.getValue());
		return map.toString();
	}

	@Test
	public void theFinalResponsesCookieIsKeptForTheSession() throws Exception
	{
		answers.put("/page", "HTTP/1.1 200 OK\r\nSet-Cookie: session=s1; Path=/\r\n");
		jiSessionConnection session = new jiSessionConnection();
		session.connect(url("/page"));
		session.disconnect();
		assertEquals("{session=s1}", cookies(session));
	}

	@Test
	public void everyCookieOfARedirectIsKept() throws Exception
	{
		answers.put("/login", "HTTP/1.1 302 Found\r\nLocation: /home\r\nSet-Cookie: a=1; Path=/\r\nSet-Cookie: b=2; Path=/\r\n");
		answers.put("/home", "HTTP/1.1 200 OK\r\n");
		jiSessionConnection session = new jiSessionConnection();
		session.connect(url("/login"));
		session.disconnect();
		assertEquals("{a=1, b=2}", cookies(session));
	}

	@Test
	public void heldCookiesAreNotSentToAnotherHostOnARedirect() throws Exception
	{
		answers.put("/start", "HTTP/1.1 302 Found\r\nLocation: http://localhost:" + server.getLocalPort() + "/away\r\n");
		answers.put("/away", "HTTP/1.1 200 OK\r\n");
		jiSessionConnection session = new jiSessionConnection(new Cookie[] { new Cookie("session", "s1") });
		session.connect(url("/start"));
		session.disconnect();
		assertEquals("session=s1", sentCookies.get("/start"));
		assertNull(sentCookies.get("/away"));
	}
}
