package com.ibm.dv.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ji.res.jiMessagesCryptLoader;
import ji.res.jiMsg;
import ji.res.jiRepository;
import ji.server.util.jiServerUtil;
import ji.streamer.servlet.jiServerModuleServlet;

/**
 * The platform's start behind the licence check, over the built web app's folder: the service is
 * built as create() builds it, its init refuses at the licence check, and the steps of init that
 * follow the check run one by one, as the module servlet's init runs them. Requests below
 * /ji/v1files/ reach the file module through its proxy, requests to /ji/platform the module
 * that their op names; upload ops go to the platform's own service, as web.xml maps it.
 */
public class PlatformStartIT
{
	private static Server server;
	private static String base;
	private static ViewOnePlatformService platform;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new Server(0);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath("/ji");
		handler.setResourceBase(new File("target/ji").getAbsolutePath());
		ServletHolder modules = new ServletHolder(new HttpServlet()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, java.io.IOException
			{
				String op = req.getParameter("op");
				if (op != null && op.startsWith("upload."))
				{
					((HttpServlet) platform).service((ServletRequest) req, resp);
				}
				else
				{
					platform.getServletProxyFor(op == null ? ViewOnePlatformService.FILE : op).service(req, resp);
				}
			}
		});
		handler.addServlet(modules, "/v1files/*");
		handler.addServlet(modules, "/platform");
		server.setHandler(handler);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ji/";
		ServletContext context = handler.getServletContext();
		context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("ji-start").toFile());
		ServletConfig config = new ServletConfig()
		{
			public String getServletName()
			{
				return "platform";
			}

			public ServletContext getServletContext()
			{
				return context;
			}

			public String getInitParameter(String name)
			{
				return null;
			}

			public Enumeration<String> getInitParameterNames()
			{
				return Collections.emptyEnumeration();
			}
		};

		Constructor<ViewOnePlatformService> create = ViewOnePlatformService.class.getDeclaredConstructor(String.class);
		create.setAccessible(true);
		platform = create.newInstance("PlatformStartIT");
		try
		{
			platform.init(config);
			fail("started without a licence");
		}
		catch (ServletException refused)
		{
			assertTrue(String.valueOf(refused.getCause()), String.valueOf(refused.getCause()).contains("No valid license"));
		}
		// behind the check: the rest of the module servlet's init
		String id = platform.getParentId();
		jiServerModuleServlet.initServer(context, "WEB-INF/lib", id);
		jiMsg.setLoader(new jiMessagesCryptLoader());
		jiRepository.initRepository(id);
		assertNull(jiServerUtil.isResourceJarVersionError(id));
		platform.initSubParameters(config);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void modulesAreRegisteredAndFilesServed() throws Exception
	{
		assertTrue(platform.isReady());
		for (String op : new String[] { "tile", "file", "com", "resource", "standalone_print", "docbuilder" })
		{
			assertNotNull(op, platform.getServletProxyFor(op));
		}

		File folder = new File("target/ji/v1files");
		folder.mkdirs();
		Files.write(new File(folder, "hello.txt").toPath(), "hello".getBytes("US-ASCII"));
		HttpURLConnection c = (HttpURLConnection) new URL(base + "v1files/hello.txt").openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("hello", read(c.getInputStream()));
		c = (HttpURLConnection) new URL(base + "v1files/missing.txt").openConnection();
		assertEquals(404, c.getResponseCode());
	}

	@Test
	public void printAndBurnSpecsWithoutADocumentAreRefused() throws Exception
	{
		String spec = "<burnspec version=\"1.2\"><documentConfig codebase=\"" + URLEncoder.encode(base, "UTF-8")
				+ "\"></documentConfig></burnspec>";
		for (String op : new String[] { ViewOnePlatformService.STANDALONE_PRINT, ViewOnePlatformService.STANDALONE_REDACTION })
		{
			HttpURLConnection c = (HttpURLConnection) new URL(base + "platform?op=" + op + "&cl=p").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			c.getOutputStream().write(spec.getBytes("UTF-8"));
			assertEquals(op, 200, c.getResponseCode());
			assertEquals(op, "Error: Invalid document ID specified", URLDecoder.decode(c.getHeaderField("X-Error"), "UTF-8"));
			assertEquals(op, "", read(c.getInputStream()));
		}
	}

	@Test
	public void ticketedUploadsComeBackByteForByte() throws Exception
	{
		CookieHandler.setDefault(new CookieManager());
		HttpURLConnection c = post("localuploadticket&count=2", null, null, false);
		Matcher tickets = Pattern.compile("name=\"docId\"\r\n(?:.+\r\n)*\r\n(\\w+)").matcher(read(c.getInputStream()));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[][] files = { "plain text, uploaded with a ticket\n".getBytes("US-ASCII"), png.toByteArray() };
		for (int i = 0; i < files.length; i++)
		{
			assertTrue(tickets.find());
			String ticket = tickets.group(1);
			long start = System.currentTimeMillis();
			c = post("localupload&docId=" + ticket, i == 0 ? "text/plain" : "image/png", files[i], i == 1);
			String answer = read(c.getInputStream());
			assertTrue(answer, answer.contains("\r\n\r\n" + ticket + "\r\n"));
			assertTrue(System.currentTimeMillis() - start + " ms", System.currentTimeMillis() - start < 10000);
			c = (HttpURLConnection) new URL(base + "platform?op=upload.getdocwithticket&docId=" + ticket).openConnection();
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			c.getInputStream().transferTo(back);
			assertArrayEquals(files[i], back.toByteArray());
		}
		c = (HttpURLConnection) new URL(base + "platform?op=upload.getdocwithticket&docId=0123").openConnection();
		assertEquals(404, c.getResponseCode());
	}

	/** An upload request; with a file, a multipart body holding the file, and a clienttype field beside it if asked. */
	private static HttpURLConnection post(String op, String type, byte[] file, boolean field) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(base + "platform?op=upload." + op + "&clienttype=multipart/form-data").openConnection();
		c.setDoOutput(true);
		if (file != null)
		{
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
			c.getOutputStream().write(((field ? "--part\r\nContent-Disposition: form-data; name=\"clienttype\"\r\n\r\nmultipart/form-data\r\n" : "")
					+ "--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload\"\r\nContent-Type: " + type + "\r\n\r\n")
					.getBytes("US-ASCII"));
			c.getOutputStream().write(file);
			c.getOutputStream().write("\r\n--part--\r\n".getBytes("US-ASCII"));
		}
		assertEquals(200, c.getResponseCode());
		return c;
	}

	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		return buf.toString("UTF-8");
	}
}
