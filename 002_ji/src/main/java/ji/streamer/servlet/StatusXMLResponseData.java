package ji.streamer.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import ji.util.jiNameValue;
import ji.util.jiXMLUtil;

/**
 * Response indicating the status of a render/download service.<br>
 * The status type is written as the element name, with any attributes,
 * and the escaped message as its content.
 */
public class StatusXMLResponseData implements XMLResponseData{
	private StatusType status;
	private String message;
	private ArrayList<jiNameValue> attributeList;
	public StatusXMLResponseData (StatusType status, String message) {
		this.status = status;
		this.message = message;
	}

	public void addAttribute (String name, String value) {
		// List is created lazily; with no attributes the open tag has none.
		if (attributeList==null) {
			attributeList = new ArrayList<jiNameValue> ();
		}
		attributeList.add(new jiNameValue(name, value));
	}
	
	@Override
	public void writeResponse(PrintWriter out) throws IOException {
		out.print ('<');
		out.print (status.getTypeId());
		
		if (attributeList!= null &&
				!attributeList.isEmpty()) {
			// add an extra space before each attribute
			for (jiNameValue pair:attributeList) {
				out.print (' ');
				out.print (pair.getName());
				out.print('=');
				out.print('"');
				// Attribute values are written unescaped, unlike the message body.
				out.print (pair.getValue());
				out.print ('"');
			}
		}
		out.print (">\n");
		// The message is escaped, so markup in it appears as text.
		out.print (jiXMLUtil.escape(message));
		out.print ("\n</");
		out.print (status.getTypeId());
		out.print (">\n");
	}
	@Override
	public String toString () {
		return this.message;
	}
}
