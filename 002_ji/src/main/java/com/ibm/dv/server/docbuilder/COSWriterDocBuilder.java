/*
 * Writes a PDF body in stages on top of COSWriter: the document set by createCosDocument supplies
 * the Info dictionary, the catalog, and page resources one call at a time. Each writeBody call
 * queues its root object and then drains a first-in, first-out queue. Writing one object queues
 * the indirect dictionaries it refers to, so everything reachable is written. Object numbers come
 * from getObjectKey, which shares the writer's key table and the map filled by
 * createVirtualObject, so object headers and references agree. The header, xref and trailer steps
 * are left to the base class.
 */
package com.ibm.dv.server.docbuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pdf.cos.COSArray;
import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSDocument;
import pdf.cos.COSName;
import pdf.cos.COSNull;
import pdf.cos.COSObject;
import pdf.exceptions.COSVisitorException;
import pdf.pdmodel.PDDocument;
import pdf.persistence.util.COSObjectKey;
import pdf.splitter.VirtualCOSObject;
import pdf.writer.COSWriter;
import pdf.writer.COSWriterXRefEntry;

public class COSWriterDocBuilder extends COSWriter {

    // Map<COSBase,VirtualCOSObject> - holds rewritten references.
    private final Map<COSBase,VirtualCOSObject> rewrittenRefs = new HashMap<COSBase,VirtualCOSObject>();

    // The writer's own key table: every number given out here is looked up there as well.
    private final Map<COSBase,COSObjectKey> objectKeys = getObjectKeys();

    // Objects queued for writing, in order, and what has been queued or written already.
    private final LinkedList<COSBase> objectsToWrite = new LinkedList<COSBase>();
    private final Set<COSBase> objectsToWriteSet = new HashSet<COSBase>();
    /**
     * Holds the objects behind queued COSObject wrappers, so a dictionary reached once directly
     * and once through a wrapper is queued only once.
     */
    private final Set<COSBase> actualsAdded = new HashSet<COSBase>();
    private final Set<COSBase> writtenObjects = new HashSet<COSBase>();

    // The document being built, set by createCosDocument.
    private PDDocument document;
    
	public COSWriterDocBuilder(OutputStream outputStream) {
		super(outputStream);
	}

	/**
	 * Makes the given document the one whose info, catalog and pages this writer writes.
	 */
	public void createCosDocument(PDDocumentDocBuilder doc) throws COSVisitorException {
		// The writeBody methods dereference this field, so this must be called before any of them.
		this.document = doc;
	}

	/**
	 * Queues an object for writing, unless it (or the object it holds) is queued or written already.
	 */
	protected void addObjectToWrite(COSBase object) {
		COSBase actual = object;
		if (actual instanceof COSObject) {
			actual = ((COSObject) actual).getObject();
		}
		// The object itself is checked against the written and queued sets, and its unwrapped
		// target against actualsAdded; a wrapper and its target therefore count as one entry.
		if (writtenObjects.contains(object) || objectsToWriteSet.contains(object)
				|| (actual != null && actualsAdded.contains(actual))) {
			return;
		}
		objectsToWrite.add(object);
		objectsToWriteSet.add(object);
		if (actual != null) {
			actualsAdded.add(actual);
		}
	}

	@Override
	public void doWriteHeader(COSDocument doc) throws IOException {
		super.doWriteHeader(doc);
	}

	@Override
	public void doWriteXRef(COSDocument doc) throws IOException {
		super.doWriteXRef(doc);
	}

	@Override
	public void doWriteTrailer(COSDocument doc) throws IOException, COSVisitorException {
		super.doWriteTrailer(doc);
	}

	/**
	 * Writes one indirect object under the number getObjectKey gives it and records its offset for
	 * the cross-reference table.
	 */
	@Override
	public void doWriteObject(COSBase obj) throws COSVisitorException {
		try {
			// The object is marked before its body is visited, so a reference that leads back to
			// it while it is being written does not queue it again.
			writtenObjects.add(obj);
			COSObjectKey key = getObjectKey(obj);
			// The offset is taken before the "n g obj" header is written, so the cross-reference
			// entry points at the start of the object.
			addXRefEntry(new COSWriterXRefEntry(getStandardOutput().getPos(), obj, key));
			getStandardOutput().write(String.valueOf(key.getNumber()).getBytes("ISO-8859-1"));
			getStandardOutput().write(SPACE);
			getStandardOutput().write(String.valueOf(key.getGeneration()).getBytes("ISO-8859-1"));
			getStandardOutput().write(SPACE);
			getStandardOutput().write(OBJ);
			getStandardOutput().writeEOL();
			// Visiting the body goes through visitFromDictionary or visitFromArray for those
			// types. They queue nested dictionaries for later passes of the drain loop instead of
			// writing them here.
			obj.accept(this);
			getStandardOutput().writeEOL();
			getStandardOutput().write(ENDOBJ);
			getStandardOutput().writeEOL();
		} catch (IOException e) {
			throw new COSVisitorException(e);
		}
	}

	/**
	 * Writes an indirect reference, numbered by getObjectKey so virtual objects resolve to their
	 * numbers.
	 */
	@Override
	public void writeReference(COSBase obj) throws COSVisitorException {
		try {
			// Both this method and doWriteObject take numbers from getObjectKey, which caches them
			// in the key table, so a reference prints the same number as the object it names.
			COSObjectKey key = getObjectKey(obj);
			getStandardOutput().write(String.valueOf(key.getNumber()).getBytes("ISO-8859-1"));
			getStandardOutput().write(SPACE);
			getStandardOutput().write(String.valueOf(key.getGeneration()).getBytes("ISO-8859-1"));
			getStandardOutput().write(SPACE);
			getStandardOutput().write(REFERENCE);
		} catch (IOException e) {
			throw new COSVisitorException(e);
		}
	}

	public void writeBodyInfo() throws IOException
    {
        // Info is read from the trailer of the underlying COS document; when it is absent nothing
        // new is queued, but anything already queued is still written below.
        COSDictionary info = (COSDictionary)document.getDocument().getTrailer().getDictionaryObject(
                COSName.getPDFName( "Info" ));

        if(info != null )
        {
            addObjectToWrite(info);
        }
        // The size is checked on every pass because each doWriteObject can queue more objects.
        // Objects leave from the front, so they are written in the order they were queued.
        for (COSBase objectToWrite = null; objectsToWrite.size() > 0;) {
            objectToWrite = objectsToWrite.remove(0);
            try {
                doWriteObject(objectToWrite);
            } catch (COSVisitorException ex) {
                throw new IOException(ex);
            }
        }
    }

    public void writeBodyEncrypt() throws IOException
    {
        // An encrypted source document makes this step fail with an IOException.
        if(document.getDocument().isEncrypted())
        {
        	throw new IOException("Encrypted PDF output is not supprted.");
        }
    }

	public void writeBodyCatalog() throws IOException {
        // The catalog goes through the same dedup and drain as the Info dictionary, so objects
        // already written for Info are not written again.
        COSDictionary catalog = document.getDocumentCatalog().getCOSDictionary();
        if (catalog != null) {
            addObjectToWrite(catalog);
        }
        for (COSBase objectToWrite = null; objectsToWrite.size() > 0; ) {
            objectToWrite = objectsToWrite.remove(0);
            try {
                doWriteObject(objectToWrite);
            } catch (COSVisitorException ex) {
                throw new IOException(ex);
            }
        }
    }
    
    public void writeBodyPage(COSBase pageResource) throws IOException {
        // A resource already queued or written is skipped by addObjectToWrite, so calling this
        // twice for one page writes it only once.
        addObjectToWrite(pageResource);
        for (COSBase objectToWrite = null; objectsToWrite.size() > 0; ) {
            objectToWrite = objectsToWrite.remove(0);
            try {
                doWriteObject(objectToWrite);
            } catch (COSVisitorException ex) {
                throw new IOException(ex);
            }
        }
    }
    
	// Map of references in case differ from default
	// rewrittenRefs = [COSBase -> VirtualCOSObject] 
	public COSObjectKey getObjectKey(COSBase value) {
    	// Resolution order: a VirtualCOSObject uses its own numbers. Any other value is looked up
    	// in the key table by its unwrapped target, then by itself, then in rewrittenRefs, and
    	// only then takes the next counter value.
    	COSObjectKey key = null;
    	COSBase newValue = value;
    	VirtualCOSObject vco = rewrittenRefs.get(value);

	    if (value instanceof VirtualCOSObject)
	    {
	        // A virtual object keeps the numbers it carries; only the all-zero pair is replaced
	        // with the next counter value.
	        key = new COSObjectKey(((VirtualCOSObject)value).getObjectNumber().longValue(), ((VirtualCOSObject)value).getGenerationNumber().longValue());
	        // a virtual object without a number gets the next free one
	        if( key.getNumber() == 0 && key.getGeneration() == 0 )
	        {
	            setNumber( getNumber() + 1 );
	            key = new COSObjectKey( getNumber(), 0 );
	        }
	    }
	    else
	    {
	    	
	        // The wrapped object is tried first, so a wrapper and its target resolve to the same
	        // number.
	        if (newValue instanceof COSObject)
	        {
	            newValue = ((COSObject)value).getObject();
	        }
	        if (newValue != null)
	        {
	            key = objectKeys.get( newValue );
	        }
	        if (key == null)
	        {
	            key = objectKeys.get( value );
	        }

	        if (key == null)
	        {
	        	vco = rewrittenRefs.get(value);
	            if (vco != null)
	            {
	            	key = new COSObjectKey( vco.getObjectNumber().longValue(), vco.getGenerationNumber().longValue() );

	            	if( key.getNumber() == 0 && key.getGeneration() == 0 )
	            	{
	            		// The VirtualCOSObject is not properly initialized with unique numbers
	            		// So just adjust and overwrite the key.
	            		setNumber( getNumber() + 1 );
	            		key = new COSObjectKey( getNumber(), 0 );
	            	}
	            }
	            else
	            {
	                // Example: with the counter at 5, a dictionary seen for the first time gets
	                // key 6 0, and the counter becomes 6.
	                setNumber( getNumber() + 1 );
	                key = new COSObjectKey( getNumber(), 0 );
	            }
	            // The key is cached under the value and, when present, its wrapped object, so
	            // later lookups through either return this same key.
	            objectKeys.put( value, key );
	            if( newValue != null)
	            {
	                objectKeys.put( newValue, key );
	            }
	        }
	    }
	    return key;
	}

	public VirtualCOSObject createVirtualObject(COSBase value) {
        // The counter moves on by two. At 5, the new object is numbered 6 and the counter is set
        // to 7, so the next fresh number from getObjectKey is 8.
        long newNum = getNumber()+1;
        setNumber(newNum+1);
        // Store newly created object as a virtual object
        // mapped to COSBase. It is used in method getObjectKey() 
        VirtualCOSObject object = new VirtualCOSObject(value,newNum, 0, null);
        // getObjectKey consults this mapping only when the value has no entry in the key table
        // yet.
        rewrittenRefs.put(value, object);
        return object;
	}

    /**
     * Writes an array; as in visitFromDictionary, indirect dictionaries are queued here and
     * referenced, and virtual objects are only referenced.
     */
    public Object visitFromArray(COSArray obj) throws COSVisitorException {
        try {
            // count drives line breaking: after every tenth element an end-of-line replaces the
            // separating space. For example, elements 10 and 20 end a line when more follow.
            int count = 0;
            getStandardOutput().write(ARRAY_OPEN);
            for (Iterator<COSBase> i = obj.iterator(); i.hasNext();) {
                COSBase current = i.next();
                // Virtual objects are always written as references, never inline.
                if (current instanceof VirtualCOSObject) {
                    writeReference(current);
                } else if (current instanceof COSDictionary) {
                    // A direct dictionary inside an array is written inline, whereas
                    // visitFromDictionary turns every dictionary value into a separate object.
                    if (current.isDirect()) {
                        visitFromDictionary((COSDictionary) current);
                    } else {
                        addObjectToWrite(current);
                        writeReference(current);
                    }
                } else if (current instanceof COSObject) {
                    COSBase subValue = ((COSObject) current).getObject();
                    // A wrapper around a dictionary, or around nothing, becomes a queued
                    // reference; any other wrapped value is written inline in place of a
                    // reference.
                    if (subValue instanceof COSDictionary || subValue == null) {
                        addObjectToWrite(current);
                        writeReference(current);
                    } else {
                        subValue.accept(this);
                    }
                } else if (current == null) {
                    // A null element is written as the PDF null object, which keeps the array's
                    // length.
                    COSNull.NULL.accept(this);
                } else {
                    current.accept(this);
                }
                count++;
                if (i.hasNext()) {
                    if (count % 10 == 0) {
                        getStandardOutput().writeEOL();
                    } else {
                        getStandardOutput().write(SPACE);
                    }
                }
            }
            getStandardOutput().write(ARRAY_CLOSE);
            getStandardOutput().writeEOL();
        } catch (IOException e) {
            throw new COSVisitorException(e);
        }
        return null;
    }

    public Object visitFromDictionary(COSDictionary obj) throws COSVisitorException {
        try {
            getStandardOutput().write(DICT_OPEN);
            getStandardOutput().writeEOL();
            // Keys are written in the order keyList returns them.
            for (COSName key : (List<COSName>) (List) obj.keyList()) {
                COSBase value = obj.getItem(key);
                // continue processing if the key does not have a value
                if(value == null) {
                    continue;
                }

                if (value != null) {
                    key.accept(this);
                    getStandardOutput().write(SPACE);
                }
                if (value != null) {
                    if (value instanceof VirtualCOSObject) {
                            writeReference(value);
                    } else if (value instanceof COSDictionary) {
                        // Every dictionary value, direct or not, is queued and written as its own
                        // numbered object, and only a reference appears here.
                        addObjectToWrite(value);
                        writeReference(value);
                    } else if( value instanceof COSObject) {
                        COSBase innerBase = ((COSObject)value).getObject();
                        if(innerBase instanceof COSDictionary || innerBase == null) {
                            addObjectToWrite(value);
                            writeReference(value);
                        }
                        else {
                        	innerBase.accept(this);
                        }
                    } else {
                        value.accept(this);
                    }
                }
                getStandardOutput().writeEOL();
            }
            getStandardOutput().write(DICT_CLOSE);
            getStandardOutput().writeEOL();

        } catch (IOException e) {
            throw new COSVisitorException(e);
        }
        return null;
    }

}
