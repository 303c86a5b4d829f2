package ji.streamer.servlet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class WorkerServletTest
{
	@Test
	public void aStatusRequestWithoutAWorkerIdIsAnsweredWithAnError() throws Exception
	{
		// a request with no headers, parameters or attributes
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final ServletOutputStream out = new ServletOutputStream()
		{
			@Override
			public void write(int b)
			{
				body.write(b);
			}

			@Override
			public boolean isReady()
			{
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener)
			{
			}
		};
		// Only getOutputStream answers; a call to any response method with a primitive return type
		// would throw NullPointerException.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("getOutputStream") ? out : null);

		new StandalonePrintWorkerServlet().doUpdateStatus(request, response, null);
		String xml = new String(body.toByteArray(), StandardCharsets.UTF_8);
		// The error element must be written and the working element must not.
		assertTrue(xml, xml.contains("<error>") && !xml.contains("<working>"));
	}
}
