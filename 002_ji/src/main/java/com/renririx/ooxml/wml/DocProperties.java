/*
 * Holds document metadata, either read from a package's core and extended property parts or set
 * field by field after the no-argument constructor. The reading constructor takes author, title,
 * subject, creation and modification times and keywords from docProps/core.xml, then the company
 * from docProps/app.xml, each as the text of a direct child of that part's root. A field stays
 * null when its element or part is missing.
 */
package com.renririx.ooxml.wml;

import com.renririx.opc.PackageReader;
import com.renririx.xml.XmlElement;

import java.io.InputStream;

/**
 * Holds the document properties.
 * 
 *
 */

public class DocProperties {
	
	private String author;
    private String title;
    private String subject;
    private String creation_time;
    private String modification_time;
    private String company;
    private String keywords;

	
	public DocProperties() {
		
	}
    /**
     * Reads and holds the data from core.xml and app.xml under docProps
     * @param opcReader
     */
    public DocProperties(PackageReader opcReader) {
    	
    	// The Dublin Core namespace holds creator, title and subject, the dcterms namespace holds
    	// the two times, the core-properties namespace holds keywords, and the extended-properties
    	// namespace holds the company.
    	final String dcNamespace   = "http://purl.org/dc/elements/1.1/";
    	final String dctNamespace  = "http://purl.org/dc/terms/";
    	final String corNamespace  = "http://schemas.openxmlformats.org/package/2006/metadata/core-properties";
    	final String xdtNamespace  = "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties";
    	
    	
    	InputStream coreInput = opcReader.getInputStream("docProps/core.xml");
		// Without a core part the constructor returns with every field null, and app.xml is not
		// read, so company stays null as well.
		if (coreInput == null)
			return;
		XmlElement root = XmlElement.getRootElement(coreInput);
		if (root == null)
			return;
		
		// The creator element supplies the author value.
		author 			   = ReadValueFromSingleTag(root, dcNamespace, "creator"); 
		title  			   = ReadValueFromSingleTag(root, dcNamespace, "title"); 
		subject 		   = ReadValueFromSingleTag(root, dcNamespace, "subject");
		creation_time 	   = ReadValueFromSingleTag(root, dctNamespace, "created");
		modification_time  = ReadValueFromSingleTag(root, dctNamespace, "modified");
		keywords 		   = ReadValueFromSingleTag(root, corNamespace, "keywords");
		
		coreInput = opcReader.getInputStream("docProps/app.xml");
		// A missing app part leaves only company null; the core values already read are kept.
		if (coreInput == null)
			return;
		root = XmlElement.getRootElement(coreInput);
		if (root == null)
			return;
		
		company = ReadValueFromSingleTag(root, xdtNamespace, "Company");
		
		
    }
    
    /**
     * This function takes the element, namespace and tag to return the text from the element
     * @param root
     * @param namespace
     * @param tag
     * @return
     */
    private String ReadValueFromSingleTag(XmlElement root, String namespace, String tag ) {
    	
    	// Only a direct child of the root is looked up; null is returned when the element is
    	// absent.
    	XmlElement eleDoc = root.getChild(namespace, tag);
    	if ( eleDoc != null) {
    		return eleDoc.getText(true);
    	}
    	return null;
    }
    
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setCreation_time(String creation_time) {
		this.creation_time = creation_time;
	}
	public void setModification_time(String modification_time) {
		this.modification_time = modification_time;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	
	public String getAuthor() {
		return author;
	}
	public String getTitle() {
		return title;
	}
	public String getSubject() {
		return subject;
	}
	public String getCreation_time() {
		return creation_time;
	}
	public String getModification_time() {
		return modification_time;
	}
	public String getCompany() {
		return company;
	}
	public String getKeywords() {
		return keywords;
	}
    
    
}
