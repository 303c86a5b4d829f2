package com.ibm.dv.server.uploader;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import ji.server.control.ViewOneInternalUploadServlet;

public class UploaderFactoryTest
{
	@Test
	public void theDownloadUrlCarriesOnlyTheUploadTicketAsDocId() throws Exception
	{
		assertEquals("http://host:80/ctx/srv?op=upload.getdocwithticket&docId=T1",
				UploaderFactory.buildDownloadURL("T1", new URI("http://host:80/ctx/srv?op=x&v=1&docId=7")));
	}

	@Test
	public void aSpaceInThePathInfoIsQuotedInTheDownloadUrl() throws Exception
	{
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "getScheme":
							return "http";
						case "getServerName":
							return "host";
						case "getServerPort":
							return 80;
						case "getContextPath":
							return "/ctx";
						case "getServletPath":
							return "/srv";
						case "getPathInfo":
							return "/my doc.pdf";
						case "getQueryString":
							return "op=x&name=a%20b";
						default:
							return null;
					}
				});
		ViewOneInternalUploadServlet servlet = new ViewOneInternalUploadServlet()
		{
			@Override
			public String getUploadTicket(HttpServletRequest req, HttpServletResponse resp)
			{
				return "T1";
			}
		};
		assertEquals("http://host:80/ctx/srv/my%20doc.pdf?name=a%20b&op=upload.getdocwithticket&docId=T1",
				UploaderFactory.createUploader(servlet, request, null, null, null, "test", null, null).getDownloadURL());
	}
}
