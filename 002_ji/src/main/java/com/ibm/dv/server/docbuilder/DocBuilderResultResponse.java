package com.ibm.dv.server.docbuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import ji.streamer.servlet.XMLResponseData;

/**
 * Stringifies a list of DocBuilderResult's to XML.
 */
public class DocBuilderResultResponse implements XMLResponseData {
	/**
	 * Results are written in the order they were added.
	 */
	private ArrayList<DocBuilderResult> list = new ArrayList<DocBuilderResult>();
	
	/**
	 * Adds a result object to the list.
	 */
	public void addResult(DocBuilderResult result) {
		list.add(result);
	}
	
	/**
	 * Writes this XML response object to the writer.
	 */
	@Override
	public void writeResponse(PrintWriter writer) throws IOException {
		writer.print("<results>\n");
		
		Iterator<DocBuilderResult> it = list.iterator();
		while (it.hasNext()) {
			try {
				String xml = it.next().toXML();
				writer.print(xml);
				writer.print('\n');
			} catch (Exception e) {
				// Any failure building a result's XML becomes an IOException, which stops writing
				// partway through the list, after the opening results tag has been sent.
				throw new IOException(e);
			}
		}
		writer.print("</results>\n");	
	}
}
