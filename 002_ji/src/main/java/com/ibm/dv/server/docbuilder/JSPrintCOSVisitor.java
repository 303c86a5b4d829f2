/*
 * Searches a PDF's COS object graph for a JavaScript print trigger: any string containing
 * "this.print". The search starts from the trailer's Root and Info dictionaries and works through
 * a FIFO queue. Dictionaries, and indirect references to dictionaries or to unresolved objects,
 * are queued; other values are visited recursively in place. The first matching COSString is
 * returned up the visitor chain, and null means none was found. The queue and visited set persist
 * in the instance, so each instance suits one document.
 */
package com.ibm.dv.server.docbuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pdf.cos.COSArray;
import pdf.cos.COSBase;
import pdf.cos.COSBoolean;
import pdf.cos.COSDictionary;
import pdf.cos.COSDocument;
import pdf.cos.COSFloat;
import pdf.cos.COSInteger;
import pdf.cos.COSName;
import pdf.cos.COSNull;
import pdf.cos.COSObject;
import pdf.cos.COSStream;
import pdf.cos.COSString;
import pdf.cos.ICOSVisitor;
import pdf.exceptions.COSVisitorException;

/**
 * A COS visitor used only to find the existence of JS print triggers.
 */
public class JSPrintCOSVisitor implements ICOSVisitor {
    
    /**
     * Work queue of objects still to visit; entries are removed from the front, which gives
     * breadth-first order.
     */
    private List<COSBase> objectsToTraverse = new ArrayList<COSBase>();
    /**
     * Objects already taken from the queue, checked so that cycles in the object graph are not
     * queued again.
     */
    private Set<COSBase> traversedObjects = new HashSet<COSBase>();
    
    public Object visitFromArray(COSArray array) throws COSVisitorException {
        Iterator<?> iter = array.iterator();
        while(iter.hasNext()){
            COSBase cos = (COSBase)iter.next();
            // An indirect reference to a dictionary, or to an object that resolves to null, is
            // deferred to the queue; other indirect objects are resolved and searched in place.
            boolean isNewIndirectObject = cos instanceof COSObject && (((COSObject)cos).getObject() instanceof COSDictionary || ((COSObject)cos).getObject() == null);
            if(isNewIndirectObject){
                addObjectToWrite(cos);
                continue;
            }
            else if(cos instanceof COSObject){
                cos = ((COSObject)cos).getObject();
            }
            // The first non-null result, a matching string, ends the loop and is passed straight
            // up to the caller.
            Object result = cos.accept(this);
            if(result != null){
                return result;
            }
        }
        return null;
    }

    public Object visitFromDictionary(COSDictionary dictionary) throws COSVisitorException {
        Iterator<?> iter = dictionary.keyList().iterator();
        
        while(iter.hasNext()){
            COSName key = (COSName)iter.next();
            COSBase value = dictionary.getItem(key);
            if(value != null){
                if(value instanceof COSDictionary){
                    // Direct dictionary values are queued rather than visited in place, which
                    // keeps recursion shallow for nested dictionaries.
                    addObjectToWrite(value); 
                }
                else if(value instanceof COSObject){
                   boolean isNewIndirectObject = ((COSObject)value).getObject() instanceof COSDictionary || ((COSObject)value).getObject() == null;
                    if(isNewIndirectObject){
                        addObjectToWrite(value);
                        continue;
                    }
                    else{
                        value = ((COSObject)value).getObject();
                    }
                    // A resolved non-dictionary indirect value is searched in place, and a match
                    // stops the key loop at once.
                    Object result = value.accept(this);
                    if(result != null){
                        return result;
                    }
                }
                else{
                    Object result = value.accept(this);
                    if(result != null){
                        return result;
                    }
                }
            }
        }
        return null;
    }

    public Object visitFromDocument(COSDocument document) throws COSVisitorException {
       COSDictionary trailer = document.getTrailer();
        // getDictionaryObject resolves indirect references, so both Root and Info arrive as the
        // actual dictionaries.
        COSDictionary root = (COSDictionary)trailer.getDictionaryObject(COSName.ROOT);
        COSDictionary info = (COSDictionary)trailer.getDictionaryObject(COSName.getPDFName("Info"));
        if(root != null){
            addObjectToWrite(root);
        }
        if(info != null){
            addObjectToWrite(info);
        }
        // The loop runs until the queue is empty or a match is returned, so a document without a
        // trigger is fully walked before null comes back.
        while(objectsToTraverse.size() > 0){
            COSBase next = objectsToTraverse.remove(0);
            Object result = traverseObject(next);
            if(result != null){
                return result;
            }
        }
        return null;
    }

    public Object visitFromFloat(COSFloat real) throws COSVisitorException {
        return null;
    }

    public Object visitFromName(COSName name) throws COSVisitorException {
        return null;
    }

    public Object visitFromNull(COSNull jsonnull) throws COSVisitorException {
        return null;
    }

    public Object visitFromStream(COSStream stream) throws COSVisitorException {
        // A stream is searched only through its dictionary entries.
        return visitFromDictionary(stream);
    }

    public Object visitFromString(COSString string) throws COSVisitorException {
        String str = string.getString();
        // For example, a string holding "this.print({bUI: true});" matches and is returned, while
        // "print()" alone does not match.
        if(str != null && str.contains("this.print")){
            return string;
        }
        return null;
    }

    public void addObjectToWrite(COSBase object) {
        COSBase realObject = object;
        if(object instanceof COSObject){
            realObject = ((COSObject)object).getObject();
        }
        // The check uses the object as passed, so an indirect reference and the dictionary it
        // points to count as separate entries.
        if(!traversedObjects.contains(object) && !objectsToTraverse.contains(object)){
            objectsToTraverse.add(object);
        }
    }

    public Object visitFromBoolean(COSBoolean jsonboolean) throws COSVisitorException {
        return null;
    }

    public Object visitFromInt(COSInteger integer) throws COSVisitorException {
        return null;
    }

    public Object traverseObject(COSBase object) throws COSVisitorException {
        // The object is marked visited before its contents are searched, so references back to it
        // found during the search are not queued.
        traversedObjects.add(object);
        return object.accept(this);
    }

}
