package com.ibm.dv.server.uploader;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class UploaderFactoryTest
{
	@Test
	public void theDownloadUrlCarriesOnlyTheUploadTicketAsDocId() throws Exception
	{
		assertEquals("http://host:80/ctx/srv?op=upload.getdocwithticket&docId=T1",
				UploaderFactory.buildDownloadURL("T1", new URI("http://host:80/ctx/srv?op=x&v=1&docId=7")));
	}
}
