/*
 * Collects pre-serialized PDF page and resource objects and writes them out as one standalone PDF
 * file. Pages are kept in order and resource object lists are kept by base id. assemble writes the
 * header, the chosen pages, every resource list those pages refer to, a page tree and a catalog,
 * then the cross-reference table and trailer. The output stream, offset table and highest id are
 * reset by each assemble call, while pages and resources persist between calls.
 */
package com.lowagie.text.pdf;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class ZPdfAssember {

	protected ArrayList pages = new ArrayList();
	/**
	 * Keyed by the list's base id; a later bundle with the same base id replaces the earlier list.
	 */
	protected HashMap objects = new HashMap();
	
	protected OutputStreamCounter os;

    private final byte[] HEADER = getISOBytes("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
    
    /**
     * Maps object id to byte offset, kept sorted so the cross-reference table lists ids in
     * ascending order.
     */
    private TreeMap xrefs;
    private int maxId;
    
    public void addPage(ZPdfStreamedPageBundle bundle) {
    	this.pages.add(bundle.streamedPage);
    	processResources(bundle);
    }

    public void updatePage(int pageNum1, ZPdfStreamedPageBundle bundle) {
    	// pageNum1 is one-based; a number outside 1..size is ignored, and the bundle's resources
    	// are then not recorded either.
    	if (pageNum1 < 1 || this.pages.size() < pageNum1)
    		return;
    	int pageNum0 = (pageNum1 - 1);
    	this.pages.set(pageNum0, bundle.streamedPage);
    	processResources(bundle);
    }

    protected void processResources(ZPdfStreamedPageBundle bundle) {
    	if (bundle.objects != null) {
        	for (int i=0; i<bundle.objects.size(); i++) {
        		ZPdfStreamedObjectList list = (ZPdfStreamedObjectList)bundle.objects.get(i);
        		// Lists with a base id of zero or less, or with no objects, are skipped.
        		if (0 < list.baseId && list.objectList != null && 0 < list.objectList.size())
        			this.objects.put(new Integer(list.baseId), list);
        	}
    	}
    }

    public void assemble(OutputStream out) throws IOException {
    	assemble(1, this.pages.size(), out);
    }

    public void assemble(int pageNum, OutputStream out) throws IOException {
    	assemble(pageNum, pageNum, out);
    }

    public void assemble(int pageFrom1, int pageTill1, OutputStream out) throws IOException {
    	
    	// If the page numbers are invalid, abort.
    	if (pageFrom1 < 1 || this.pages.size() < pageFrom1)
    		return;
    	// An end past the last page is clamped, e.g. 2..9 on a five-page file writes pages 2 to 5.
    	// An end before the start writes no pages.
    	if (this.pages.size() < pageTill1)
    		pageTill1 = this.pages.size();
    	
    	// Turn to zero-based page numbers.
    	int pageFrom0 = (pageFrom1 - 1);
    	int pageTill0 = (pageTill1 - 1);
    	
        this.os = new OutputStreamCounter(new BufferedOutputStream(out));
        
        this.xrefs = new TreeMap();
        this.maxId = 0;

        // Write the header.
        os.write(HEADER);

        // Write page(s).
        ArrayList pageIds = new ArrayList();
        // A TreeSet, so a resource shared by several pages is written once, in ascending id order.
        TreeSet objectIds = new TreeSet();
        for (int i=pageFrom0; i<=pageTill0; i++) {
        	ZPdfStreamedPage streamedPage = (ZPdfStreamedPage)this.pages.get(i);
        	writeObject(streamedPage.stream);
        	writeObject(streamedPage.page);
        	pageIds.add(new Integer(streamedPage.page.id));
        	for (int k=0; k < streamedPage.objectIds.size(); k++)
        		objectIds.add(streamedPage.objectIds.get(k));
        }
        
        // Write the objects.
        Object[] requiredObjects = objectIds.toArray();
        for (int i=0; i<requiredObjects.length; i++) {
        	Integer key = (Integer)requiredObjects[i];
        	if (this.objects.containsKey(key)) {
        		ZPdfStreamedObjectList list = (ZPdfStreamedObjectList)this.objects.get(key);
        		for (int k=0; k<list.objectList.size(); k++) {
        			writeObject((ZPdfStreamedObject)list.objectList.get(k));
        		}
        	}
        }

        // Write page root object.
        int pageRootObjectNum = 1;
        String pageRootString = (pageRootObjectNum + " 0 obj\n");
        pageRootString += "<<";
        pageRootString += "/Count " + pageIds.size() + "/Type/Pages";
        String kidsString = "/Kids[";
        for (int i=0; i<pageIds.size(); i++) {
        	Integer pageIdI = (Integer)pageIds.get(i);
        	kidsString += (pageIdI.intValue() + " 0 R ");
        }
        kidsString += "]";
        pageRootString += kidsString;
        pageRootString += ">>";
        pageRootString += "\nendobj\n";
        writeObject(new ZPdfStreamedObject(pageRootObjectNum, getISOBytes(pageRootString)));

        // Write catalog root object.
        int catalogRootObjectNum = ++this.maxId;
        String catalogRootString = (catalogRootObjectNum + " 0 obj\n");
        catalogRootString += "<<";
        catalogRootString += "/Type/Catalog/Pages " + pageRootObjectNum + " 0 R";
        catalogRootString += ">>";
        catalogRootString += "\nendobj\n";
        writeObject(new ZPdfStreamedObject(catalogRootObjectNum, getISOBytes(catalogRootString)));

        // Write XREF table and trailer.
        int startXref = this.os.getCounter();
        writeCrossReferenceTable();
        // Size is the highest id plus 1, which covers gaps in the ids.
        writeTrailer(this.maxId+1, startXref, catalogRootObjectNum);
        this.os.flush();
    }

    protected void writeTrailer(int objectNumber, int offset, int rootId) throws IOException {
        os.write(getISOBytes("trailer\n"));
        os.write(getISOBytes("<<"));
        os.write(getISOBytes("/Root " + rootId + " 0 R/Size " + objectNumber));
        os.write(getISOBytes(">>"));
        os.write(getISOBytes("\n"));
        os.write(getISOBytes("startxref\n"));
        os.write(getISOBytes(offset + "" + "\n"));
        os.write(getISOBytes("%%EOF\n"));
    }
    

    protected void writeCrossReferenceTable() throws IOException {
        this.os.write(getISOBytes("xref\n"));
        this.os.write(getISOBytes("0 1\n"));
        // Object 0 is the head of the free list, as the PDF format requires.
        this.os.write(getISOBytes("0000000000 65535 f \n"));
        Object[] keySet = this.xrefs.keySet().toArray();
        for (int i=0; i<keySet.length; i++) {
        	Integer k = (Integer)keySet[i];
        	Integer v = (Integer)this.xrefs.get(k);
        	writeCrossReferenceEntry(k, v);
        }
    }
    
    protected void writeCrossReferenceEntry(int id, int pos) throws IOException {
        // Each object gets its own one-entry subsection, so gaps between ids need no free entries.
        this.os.write(getISOBytes(id + " 1\n"));
        StringBuffer off = new StringBuffer("0000000000").append(pos);
        // Keeps the last ten digits to zero-pad the offset, e.g. 1234 becomes 0000001234.
        off.delete(0, off.length() - 10);
        off.append(" 00000 n \n");
        this.os.write(getISOBytes(off.toString()));
    }
    
    protected void writeObject(ZPdfStreamedObject object) throws IOException {
        // The offset is taken before writing, so it points at the object's first byte.
        int offset = this.os.getCounter();
        this.os.write(object.bytes);
        this.xrefs.put(new Integer(object.id), new Integer(offset));
        if (this.maxId < object.id)
        	this.maxId = object.id;
    }

    protected byte[] getISOBytes(String text) {
        if (text == null)
            return null;
        int len = text.length();
        byte b[] = new byte[len];
        for (int k = 0; k < len; ++k)
            b[k] = (byte)text.charAt(k);
        return b;
    }
}
