package com.ibm.dv.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The platform servlet without the server jar: it must still start and answer every request with
 * its own startup error.
 */
public class PlatformTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records the arguments of each call by method name. */
	private final Map<String, Object[]> calls = new HashMap<String, Object[]>();

	/**
	 * A stand-in answering by method name: a Map answer is looked up with the first argument, a
	 * File answer is the folder that getRealPath resolves in; anything else is returned as it is.
	 */
	@SuppressWarnings("unchecked")
	private <T> T fake(Class<T> type, Map<String, Object> answers)
	{
		// Each call overwrites the arguments recorded for its method name, so only the last call
		// of each method can be checked.
		return (T) Proxy.newProxyInstance(PlatformTest.class.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			calls.put(method.getName(), args);
			Object answer = answers.get(method.getName());
			if (answer instanceof Map)
			{
				// A Map answer is keyed by the first argument.
				// getAttribute("javax.servlet.context.tempdir") gives the container folder and
				// every other attribute gives null.
				answer = ((Map<?, ?>) answer).get(args[0]);
			}
			else if (answer instanceof File)
			{
				// getRealPath resolves its argument inside the given folder, so the servlet reads
				// the webapp folder built in the test.
				answer = new File((File) answer, (String) args[0]).getPath();
			}
			// A proxy that returns null for a primitive boolean throws NullPointerException, so
			// unanswered boolean methods answer false.
			if (answer == null && method.getReturnType() == boolean.class)
			{
				return Boolean.FALSE;
			}
			return answer;
		});
	}

	@Test
	public void requestIsAnsweredWithStartupErrorWhenServerCannotBeLoaded() throws Exception
	{
		// an expanded web application whose configuration names an empty resource folder
		File webapp = tmp.newFolder("webapp");
		new File(webapp, "WEB-INF").mkdir();
		Properties props = new Properties();
		props.setProperty("resourcePath", tmp.newFolder("resources").getAbsolutePath());
		props.setProperty("workingPath", tmp.newFolder("work").getAbsolutePath());
		// The file name matches the servlet name "platformtest" set below.
		try (OutputStream out = new FileOutputStream(new File(webapp, "WEB-INF/platformtest.properties")))
		{
			props.store(out, null);
		}
		Map<String, Object> contextAnswers = new HashMap<String, Object>();
		contextAnswers.put("getAttribute", Collections.singletonMap("javax.servlet.context.tempdir", tmp.newFolder("container")));
		contextAnswers.put("getRealPath", webapp);
		ServletContext context = fake(ServletContext.class, contextAnswers);

		Map<String, String> params = new HashMap<String, String>(); // no init parameters
		Map<String, Object> configAnswers = new HashMap<String, Object>();
		configAnswers.put("getServletName", "platformtest");
		configAnswers.put("getServletContext", context);
		configAnswers.put("getInitParameter", params);
		// The one enumeration is handed out on every call. That works only because the map is
		// empty, so it is empty however often it is read.
		configAnswers.put("getInitParameterNames", Collections.enumeration(params.keySet()));
		ServletConfig config = fake(ServletConfig.class, configAnswers);

		Platform platform = new Platform();
		platform.init(config);
		assertFalse(platform.isPlatformAvailable());

		StringWriter body = new StringWriter();
		Map<String, Object> responseAnswers = new HashMap<String, Object>();
		responseAnswers.put("getWriter", new PrintWriter(body));
		platform.service(fake(HttpServletRequest.class, new HashMap<String, Object>()), fake(HttpServletResponse.class, responseAnswers));

		// args[0] is a boxed Integer and is compared with the boxed constant. Only the last
		// setStatus call is recorded.
		assertEquals(HttpServletResponse.SC_SERVICE_UNAVAILABLE, calls.get("setStatus")[0]);
		assertTrue(body.toString(), body.toString().startsWith("platformtest is not available: startup error"));
		// the server's external jar is not on the class path: the answer names the class it missed
		assertTrue(body.toString(), body.toString().contains("could not load ClassNotFoundException: com.ibm.dv.external.jiv2"));
		platform.destroy();
	}
}
