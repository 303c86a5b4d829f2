package com.renririx.ooxml.packages;

import com.renririx.opc.ContentTypeManager;
import com.renririx.opc.PackageReader;
import com.renririx.opc.RelationshipManager;

import java.io.InputStream;

public class OfficePackage {
	protected ContentTypeManager cm; // top level content types
	protected PackageReader pr;
    protected RelationshipManager rm; // top level relationships manager
    
	/**
	 * Initialize package
	 * @param in stream of the zip container
	 * @return true if open was successful
	 */
	public boolean open(InputStream in) {
		
		// A null stream fails the open before any reader or manager is created, so cm, pr and rm
		// stay unset.
		if (in == null) return false;
		
        pr = new PackageReader(in);
        
        if (pr == null) return false;
        
        // Content types and the top level relationships both read from pr, so the reader has to
        // exist first.
        cm = new ContentTypeManager(pr);
        
        // load top level relationships
        rm = new RelationshipManager(pr,"_rels/.rels");
        
		return true;
	}
	
	/**
	 * Subclasses use this as the main part name; the default points at the WordprocessingML
	 * document part.
	 */
	protected String getStartPart() { 
		return "word/document.xml"; 
	}
	
	protected String getStartPartNameSpace() { 
		return ""; 
	}	

}
