package com.ibm.dv.server.docbuilder;

import com.ibm.dv.docbuilder.DocModelResult;

import ji.util.jiMimeTypes;
import ji.util.jiXMLUtil;

import valritor.util.jiExtensionUtil;

/**
 * A result that exposes its view info as XML for the response.
 */
public class DocBuilderResult extends DocModelResult {
	public DocBuilderResult(DocBuilderViewInfo viewInfo) {
		super(viewInfo);
	}

	/**
	 * Enforces that the file extension of the filename matches the mimeType of the result.
	 */
	public String getFilename() {
		String filename = info.getLabel();
		// When the label already has the extension for its MIME type it is left unchanged;
		// otherwise its extension is replaced, for example a label ending in .tif with a PDF MIME
		// type.
		String auFileExt    = jiMimeTypes.getFileExtension(info.getMimeType());
		String userFileExt  = jiExtensionUtil.getExtension(filename);
		boolean needFileExt = !auFileExt.equals(userFileExt);
		
		if (needFileExt){
			filename = jiExtensionUtil.changeFileExtension(filename, auFileExt);
		}
		return filename;
	}

	/**
	 * Generates XML representation for this result object.
	 * Escapes the XML element's text data.
	 */
	public String toXML(){
		StringBuilder sb = new StringBuilder();

		sb.append("<result>\n");
		sb.append("\t<type>").append(jiXMLUtil.escape(info.getContentType().getTypeId())).append("</type>\n");
		sb.append("\t<viewId>").append(jiXMLUtil.escape(getViewId())).append("</viewId>\n");
		sb.append("\t<url>").append(jiXMLUtil.escape(getUrl())).append("</url>\n");
		// Size is numeric, so it needs no escaping, unlike the text fields.
		sb.append("\t<size>").append(getSize()).append("</size>\n");
		sb.append("\t<name>").append(jiXMLUtil.escape(getFilename())).append("</name>\n");
		sb.append("\t<mimeType>").append(jiXMLUtil.escape(info.getMimeType())).append("</mimeType>\n");
		sb.append("</result>");
		return sb.toString();
	}

	/**
	 * toString yields the same XML, so logging a result prints the full element.
	 */
	@Override
	public String toString() {
		/*
		 * The result object's string is the XML representation.
		 */
		return this.toXML();
	}
}
