/*
 * Turns each finished page into standalone byte chunks instead of one PDF file. The inherited
 * writer runs against a discarded in-memory stream, while add serializes the page's content stream
 * and page dictionary and records which resource object numbers the page uses. Objects written
 * through addToBody wait as pending bytes until the next addBaseObject call, which files them
 * together under that base object's number. getPageBundle then writes any page font that is new or
 * has gained glyphs, hands back the page plus every filed object, and empties the buffers, so it
 * belongs after each page's add.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * It generates byte[] of a page (page object, content stream, and other objects which are referenced in the page).
 * It is assumed that the user draws text and image with ZPdfContentByte, which turns into a string stored in content stream.
 * It keeps the linkage to images or other objects in the content stream.
 */
public class ZPdfPageStreamer extends PdfWriter {
	
	/**
	 * Handed out as the live map through getImageRefByIdMap; nothing in this class reads or fills
	 * it.
	 */
	protected HashMap imageRefById = new HashMap();
	
	/**
	 * Replaced by each add call, so it holds only the most recent page; getPageBundle reads its
	 * objectIds to pick fonts.
	 */
	protected ZPdfStreamedPage streamedPage;
	/**
	 * Maps an Integer object number to the ZPdfStreamedObjectList filed under it; a later
	 * addBaseObject with the same number replaces the entry, and getPageBundle empties the map.
	 */
	protected HashMap objects = new HashMap();
	/**
	 * ZPdfStreamedObject bytes from addToBody that wait for the next addBaseObject to claim them.
	 */
	protected ArrayList pendingObjects = new ArrayList();
	
	/**
	 * Font object number to its glyph count at the last write; unlike objects it survives
	 * getPageBundle, so a font is rewritten only when a later page grows it.
	 */
	protected HashMap fontGlyphCounts = new HashMap();
	
	/**
	 * Scratch buffer shared by every serialization here; each user resets it first and copies the
	 * bytes out with toByteArray before the next use.
	 */
	protected ByteArrayOutputStream bos = new ByteArrayOutputStream();
	/**
	 * One reference, set as PARENT in every page dictionary.
	 */
	protected PdfIndirectReference pageTreeRef;
	
	/**
	 * A suitable <code>PdfWriter</code>.
	 */
	protected ZPdfPageStreamer(final PdfDocument document) {
		// Nothing here reads back the stream handed to the base writer; page and object bytes are
		// captured through bos instead.
		super(document, new ByteArrayOutputStream());
		pdf = document;
		directContent = new ZPdfContentByte(this);
		directContentUnder = new ZPdfContentByte(this);
	}
	
	@Override
	public void open() {
		super.open();
		// Must come after super.open(), which prepares body; the reference reserved here becomes
		// the parent of every page added later.
		pageTreeRef = body.getPdfIndirectReference();
	}
	
	public static ZPdfPageStreamer getInstance(final com.lowagie.text.Document document) throws DocumentException {
		// compress is a static flag, so this turns on compression for every Document in the JVM,
		// not only this one.
		Document.compress = true;
		final PdfDocument pdf = new PdfDocument();
		document.addDocListener(pdf);
		final ZPdfPageStreamer writer = new ZPdfPageStreamer(pdf);
		pdf.addWriter(writer);
		return writer;
	}
	
	/**
	 * Returns a bundle which contains page, content stream and other objects referenced in the page and content stream.
	 * The page and content stream are recorded at the time add(page, contents) is called.
	 */
	public ZPdfStreamedPageBundle getPageBundle() {
		final ZPdfStreamedPageBundle ret = new ZPdfStreamedPageBundle();
		ret.streamedPage = streamedPage;
		
		final Collection fontDetails = documentFonts.values();
		for (final Iterator iterator = fontDetails.iterator();iterator.hasNext(); ) {
			final FontDetails details = (FontDetails) iterator.next();
			// The object number of the font is what add recorded from the page's Font resources,
			// which is how the check below matches fonts to the page.
			final int objectId = details.indirectReference.number;
			
			// only process objects referenced in this page
			if (!streamedPage.objectIds.contains(new Integer(objectId)))
				continue;
			
			// First use of a font: any entry filed under its number is dropped, writeFont files it
			// afresh, and the glyph count at that moment is stored.
			if (!fontGlyphCounts.containsKey(new Integer(objectId))) {
				objects.remove(new Integer(objectId));
				details.writeFont(this);
				
				final int glyphCount = details.longTag.size();
				fontGlyphCounts.put(new Integer(objectId), new Integer(glyphCount));
				continue;
			}
			
			final int glyphCount = details.longTag.size();
			final int prevCount = ((Integer) fontGlyphCounts.get(new Integer(objectId))).intValue();
			// Example: written earlier with 40 glyphs and still at 40, nothing is written and the
			// font stays out of this bundle; at 45 it is rewritten and 45 becomes the new mark.
			if (prevCount >= glyphCount) {
				continue;
			}
			
			fontGlyphCounts.remove(new Integer(objectId));
			objects.remove(new Integer(objectId));
			details.writeFont(this);
			fontGlyphCounts.put(new Integer(objectId), new Integer(glyphCount));
		}
		
		// Everything filed since the last bundle goes out, including objects this page does not
		// reference; a font written for an earlier page and not grown since is not repeated, so
		// consumers must keep earlier bundles' objects.
		final Object[] allObjects = objects.values().toArray();
		for (int i = 0;i < allObjects.length;i++) {
			ret.objects.add(allObjects[i]);
		}
		objects.clear();
		// Pending objects that no base object claimed are discarded here.
		pendingObjects.clear();
		
		return ret;
	}
	
	protected PdfIndirectReference add(final PdfPage page, final PdfContents cont) throws PdfException {
		// Replaces the previous page record, so getPageBundle has to run before the next page is
		// added or that page's record is lost.
		streamedPage = new ZPdfStreamedPage();
		try {
			// reserve one object number before the contents object
			body.getIndirectReferenceNumber();
			
			// contents object
			int contentsId;
			{
				bos.reset();
				// With next free number n, the reservation above skips n, the contents get n+1 and
				// the page gets n+2.
				contentsId = body.getIndirectReferenceNumber();
				final PdfIndirectObject indObj = new PdfIndirectObject(contentsId, cont, this);
				indObj.writeTo(bos);
				final byte[] b = bos.toByteArray();
				streamedPage.stream = new ZPdfStreamedObject(contentsId, b);
				// The page must hold the contents reference before it is serialized below, because
				// its bytes are fixed once written.
				page.put(PdfName.CONTENTS, indObj.getIndirectReference());
			}
			
			// page object
			{
				// Set before serialization so the page bytes carry the shared parent reference.
				page.put(PdfName.PARENT, pageTreeRef);
				bos.reset();
				final int pageId = body.getIndirectReferenceNumber();
				final PdfIndirectObject indObj = new PdfIndirectObject(pageId, page, this);
				indObj.writeTo(bos);
				final byte[] b = bos.toByteArray();
				streamedPage.page = new ZPdfStreamedObject(pageId, b);
			}
			
			// calculate object ids referenced in the page
			{
				// Requires a resources dictionary, and every entry in the four subdictionaries
				// below must be an indirect reference or the cast fails; numbers are added in key
				// order and duplicates are kept.
				final PdfDictionary dict = (PdfDictionary) page.get(PdfName.RESOURCES);
				PdfDictionary dict2;
				int count;
				
				// XObjects
				dict2 = (PdfDictionary) dict.get(PdfName.XOBJECT);
				if (dict2 != null) {
					final Object[] keys = dict2.getKeys().toArray();
					for (final Object key : keys) {
						final PdfName key2 = (PdfName) key;
						final PdfIndirectReference item = (PdfIndirectReference) dict2.get(key2);
						count = item.getNumber();
						streamedPage.objectIds.add(new Integer(count));
					}
				}
				
				// ExtGStates
				dict2 = (PdfDictionary) dict.get(PdfName.EXTGSTATE);
				if (dict2 != null) {
					final Object[] keys = dict2.getKeys().toArray();
					for (final Object key : keys) {
						final PdfName key2 = (PdfName) key;
						final PdfIndirectReference item = (PdfIndirectReference) dict2.get(key2);
						count = item.getNumber();
						streamedPage.objectIds.add(new Integer(count));
					}
				}
				
				// Patterns
				dict2 = (PdfDictionary) dict.get(PdfName.PATTERN);
				if (dict2 != null) {
					final Object[] keys = dict2.getKeys().toArray();
					for (final Object key : keys) {
						final PdfName key2 = (PdfName) key;
						final PdfIndirectReference item = (PdfIndirectReference) dict2.get(key2);
						count = item.getNumber();
						streamedPage.objectIds.add(new Integer(count));
					}
				}
				
				// Fonts
				dict2 = (PdfDictionary) dict.get(PdfName.FONT);
				if (dict2 != null) {
					final Object[] keys = dict2.getKeys().toArray();
					for (final Object key : keys) {
						final PdfName key2 = (PdfName) key;
						final PdfIndirectReference item = (PdfIndirectReference) dict2.get(key2);
						count = item.getNumber();
						streamedPage.objectIds.add(new Integer(count));
					}
				}
				
			}
			
			// Returns null rather than a page reference; the page exists only in streamedPage.
			return null;
		} catch (final IOException ioe) {
			throw new ExceptionConverter(ioe);
		}
	}
	
	/**
	 * Adds an object to the PDF body.
	 *
	 * @param object
	 * @return a <CODE>PdfIndirectObject</CODE>
	 * @throws IOException
	 */
	public PdfIndirectObject addBaseObject(final PdfObject object) throws IOException {
		// Draws a fresh number from body and files the object as a base object.
		return addBaseObject(object, body.getIndirectReferenceNumber());
	}
	
	public PdfIndirectObject addBaseObject(final PdfObject object, final int objectId) throws IOException {
		bos.reset();
		final PdfIndirectObject indObj = new PdfIndirectObject(objectId, object, this);
		indObj.writeTo(bos);
		final byte[] b = bos.toByteArray();
		
		// Drops any older list under this number, so a rewrite such as a grown font replaces it.
		objects.remove(new Integer(objectId));
		
		final ZPdfStreamedObjectList objectList = new ZPdfStreamedObjectList();
		objectList.baseId = objectId;
		
		final ZPdfStreamedObject streamedObject = new ZPdfStreamedObject(objectId, b);
		objectList.objectList.add(streamedObject);
		
		// Claims every pending object in arrival order; example: addToBody gives 10 and 11, then
		// addBaseObject under 5 files the list [5, 10, 11] with baseId 5.
		for (int i = 0;i < pendingObjects.size();i++) {
			objectList.objectList.add(pendingObjects.get(i));
		}
		pendingObjects.clear();
		
		objects.put(new Integer(objectId), objectList);
		
		return indObj;
	}
	
	/**
	 * Adds an object to the PDF body.
	 *
	 * @param object
	 * @return a <CODE>PdfIndirectObject</CODE>
	 * @throws IOException
	 */
	@Override
	public PdfIndirectObject addToBody(final PdfObject object) throws IOException {
		// Takes the next free number and queues the bytes as pending instead of filing them.
		return addToBody(object, body.getIndirectReferenceNumber());
	}
	
	/**
	 * Adds an object to the PDF body.
	 *
	 * @param object
	 * @param ref
	 * @return a <CODE>PdfIndirectObject</CODE>
	 * @throws IOException
	 */
	@Override
	public PdfIndirectObject addToBody(final PdfObject object, final com.lowagie.text.pdf.PdfIndirectReference ref) throws IOException {
		// An object with a caller-chosen reference is treated as a base object and claims the
		// pending queue, unlike the int overload below.
		return addBaseObject(object, ref.number);
	}
	
	public PdfIndirectObject addToBody(final PdfObject object, final int objectId) throws IOException {
		bos.reset();
		final PdfIndirectObject indObj = new PdfIndirectObject(objectId, object, this);
		indObj.writeTo(bos);
		final byte[] b = bos.toByteArray();
		
		final ZPdfStreamedObject streamedObject = new ZPdfStreamedObject(objectId, b);
		// Not filed in objects; it reaches a bundle only if a later addBaseObject claims it.
		pendingObjects.add(streamedObject);
		return indObj;
	}
	
	@Override
	PdfName addSimplePattern(final PdfPatternPainter painter) {
		PdfName name = (PdfName) documentPatterns.get(painter);
		// Only assigns a name on first sight; nothing is written until writeSimplePattern. With
		// patternNumber 3 a new painter becomes P3 and the counter moves to 4.
		if (name == null) {
			name = new PdfName("P" + patternNumber);
			patternNumber++;
			documentPatterns.put(painter, name);
		}
		return name;
	}
	
	PdfName writeSimplePattern(final PdfPatternPainter painter) {
		// Writes the pattern under the painter's own reference number and returns its name, or
		// returns null without writing when the painter was never registered by addSimplePattern.
		final PdfName name = (PdfName) documentPatterns.get(painter);
		try {
			if (name != null) {
				addBaseObject(painter.getPattern(compressionLevel), painter.getIndirectReference().number);
			}
			return name;
		} catch (final Exception e) {
			throw new ExceptionConverter(e);
		}
	}
	
	void addSimpleShadingPattern(final PdfShadingPattern shading) {
		// Each shading pattern is written once; its shading is added first as a pending object, so
		// the addBaseObject call that follows claims it into the pattern's list.
		if (!documentShadingPatterns.containsKey(shading)) {
			shading.setName(patternNumber);
			patternNumber++;
			documentShadingPatterns.put(shading, null);
			addSimpleShading(shading.getShading());
			shading.put(PdfName.SHADING, shading.getShadingReference());
			shading.put(PdfName.MATRIX, new PdfArray(shading.matrix));
			try {
				addBaseObject(shading, shading.getPatternReference().number);
			} catch (final IOException e) {
			}
		}
	}
	
	void addSimpleShading(final PdfShading shading) {
		if (!documentShadings.containsKey(shading)) {
			documentShadings.put(shading, null);
			// The name comes from the map size after insertion, so the first shading gets 1 and
			// the third gets 3.
			shading.setName(documentShadings.size());
			if (shading.bBox != null)
				shading.shading.put(PdfName.BBOX, new PdfArray(shading.bBox));
			if (shading.antiAlias)
				shading.shading.put(PdfName.ANTIALIAS, PdfBoolean.PDFTRUE);
			try {
				// Queued as pending; it joins the list of whatever base object is added next.
				addToBody(shading.shading, shading.getShadingReference().number);
			} catch (final IOException e) {
			}
		}
	}
	
	PdfObject[] addSimpleExtGState(final PdfDictionary gstate) {
		if (!documentExtGState.containsKey(gstate)) {
			try {
				final PdfIndirectObject obj = addBaseObject(gstate);
				// The name is built before insertion: with two states already stored, the new one
				// is GS3. Each state is its own base object under a fresh number.
				documentExtGState.put(gstate, new PdfObject[]{new PdfName("GS" + (documentExtGState.size() + 1)), obj.getIndirectReference()});
			} catch (final IOException e) {
			}
		}
		// A dictionary already in the map gets its stored name and reference back without being
		// written again.
		return (PdfObject[]) documentExtGState.get(gstate);
	}
	
	public HashMap getImageRefByIdMap() {
		// Returns the field itself, so callers see and change the same map.
		return imageRefById;
	}
}
