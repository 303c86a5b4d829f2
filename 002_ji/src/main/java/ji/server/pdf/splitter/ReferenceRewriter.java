/*
 * Walks a PDF object graph breadth-first from one dictionary and replaces each indirect reference
 * found in its arrays and dictionaries with a VirtualCOSObject. The caller supplies the map of
 * rewritten references and can share it between instances, so a reference met again reuses its
 * virtual object and raises its use count. process seeds the queue with the parent and drains it;
 * accept sends each object to a visitFrom method, which queues dictionaries and reference targets
 * instead of recursing into them and ignores scalar values. getUsed reports the map's virtual
 * objects, and close empties the working sets.
 */
package ji.server.pdf.splitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ji.logging.jiLogger;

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
import pdf.persistence.util.COSObjectKey;
import pdf.splitter.VirtualCOSObject;

class ReferenceRewriter implements ICOSVisitor {
	private final jiLogger logger;
	private final String type;
	/**
	 * FIFO work queue: process and visitFromDocument take entries from index 0, and
	 * addObjectToProcess appends to the end.
	 */
	private final List objectsToTraverse = new ArrayList();
	/**
	 * Objects already handed to accept. They are marked before they are visited, so a cycle
	 * leading back to an object stops at addObjectToProcess.
	 */
	protected final Set traversedObjects = new HashSet();
	private final COSDictionary parent;
	/**
	 * Resolved targets of queued entries. This stops a second reference to an already queued
	 * dictionary from queueing it again.
	 */
	private final Set actualsAdded = new HashSet();
	/**
	 * Keyed by the original reference. Every instance that shares this map also shares the virtual
	 * objects and their use counts.
	 */
	private final Map<COSBase,VirtualCOSObject> rewrittenRefs;


	/**
	 * Builds keys from the object and generation numbers of every value in the shared map,
	 * including entries put there before this instance ran, so the result covers more than this
	 * walk when the map is shared.
	 */
	public Set<COSObjectKey> getUsed() {
		Set set = new HashSet();
		for (VirtualCOSObject v : rewrittenRefs.values())
			set.add(new COSObjectKey(v.getObjectNumber().longValue(), v.getGenerationNumber().longValue()));
		return set;
	}

	public ReferenceRewriter(jiLogger logger, String type,
							 COSDictionary parent, COSName name,
							 Map<COSBase,VirtualCOSObject> rewrittenRefs) {
		this.logger = logger;
		this.type = type;
		this.parent = parent;
		this.rewrittenRefs = rewrittenRefs;
	}

	/**
	 * Clears only the working sets; the shared rewrittenRefs map is left for the caller.
	 */
	public void close() {
		if (objectsToTraverse != null) objectsToTraverse.clear();
		if (traversedObjects != null) traversedObjects.clear();
		if (actualsAdded != null) actualsAdded.clear();
	}

	/**
	 * Any exception stops the walk and is only logged, so references visited before the failure
	 * stay rewritten and getUsed still reports them.
	 */
	public void process() {
		try {
			this.addObjectToProcess(this.parent);
			while (this.objectsToTraverse.size() > 0)
				this.doProcessObject((COSBase)this.objectsToTraverse.remove(0));
		}
		catch (Exception s) {
			logger.log("", s);
		}
	}

    /**
     * The index i tracks the iterator position so that obj.set(i, ...) replaces the element
     * currently being visited.
     */
    public Object visitFromArray(COSArray obj) throws COSVisitorException {
        int i = 0;
        for (Iterator vit = obj.iterator(); vit.hasNext(); i++) {
            COSBase next = (COSBase)vit.next();
            if (next instanceof COSDictionary)
                addObjectToProcess(next);
            else if (next instanceof COSObject) {
				COSBase pbo = next;
				// A reference that is already virtual is skipped completely, and its target is not
				// traversed again.
				if (pbo instanceof VirtualCOSObject) {
					continue;
				}
				if (rewrittenRefs != null) {
					VirtualCOSObject virt = rewrittenRefs.get(pbo);
					if (virt == null) {
						// The first time a reference is seen, a virtual object with its object and
						// generation numbers, narrowed to int, replaces it in the array and is
						// registered in the shared map.
						VirtualCOSObject v = new VirtualCOSObject(pbo, (int)((COSObject)pbo).getObjectNumber().longValue(),
																  (int)((COSObject)pbo).getGenerationNumber().longValue(),
																  type);
						obj.set(i, v);
						rewrittenRefs.put(pbo, v);
					}
					else {
						// A later sighting of the same reference adds one use: with three array
						// slots pointing at one object, the count is raised twice after creation.
						virt.setUseCount(virt.getUseCount() + 1);
						obj.set(i, virt);
					}
				}
                // next is still the original reference here, so the walk continues through its
                // real target even after the array slot has been replaced.
                COSObject co = (COSObject)next;
                COSBase base = co.getObject();
                // Dictionary targets and unresolved targets go through the queue and its duplicate
                // checks; any other target, such as an array, is visited straight away.
                if ((base instanceof COSDictionary) || (base == null))
                    addObjectToProcess(next);
                else
                    base.accept(this);
            }
            else if (next == null)
                COSNull.NULL.accept(this);
            else
                next.accept(this);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public Object visitFromDictionary(COSDictionary obj)
            throws COSVisitorException
        {
            List values = obj.keyList();
            Iterator valueIter = values.iterator();
            do
            {
                if(!valueIter.hasNext())
                    break;
                COSName key = (COSName)valueIter.next();
                COSBase value = obj.getItem(key);
                if(value != null) {
                    if(value != null)
                        key.accept(this);
                    if(value instanceof COSDictionary)
                        addObjectToProcess(value);
                    else if(value instanceof COSObject) {
						if (value instanceof VirtualCOSObject) {
							continue;
						}
						if (rewrittenRefs != null) {
							VirtualCOSObject virt = rewrittenRefs.get(value);
							if (virt == null) {
								try {
									createVirtualObject(key, value, obj);
								}
								catch (IOException io) {
									throw new COSVisitorException(io);
								}
							}
							else {
								virt.setUseCount(virt.getUseCount() + 1);
								obj.setItem(key, virt);
							}
						}
                        COSObject co = (COSObject)value;
                        COSBase base = co.getObject();
                        // A reference whose resolved object is itself a reference is also wrapped,
                        // and the wrapper is stored under the same key.
                        if (base != null && base instanceof COSObject){
                        	try {
                        		if (value instanceof VirtualCOSObject) {
									VirtualCOSObject virt = (VirtualCOSObject)value;
                        			virt.setUseCount(virt.getUseCount() + 1);
								}
								else {
									obj.setItem(key, createVirtualObject(key, base, obj));
								}
	                        }
	                        catch (IOException io) {
	                        	throw new COSVisitorException(io);
	                        }
                        }
                        if ((base instanceof COSDictionary) || (base == null))
                            addObjectToProcess(value);
                        else
                            base.accept(this);
                    } else {
                        value.accept(this);
                    }
                }
            } while(true);
            return null;
        }

	/**
	 * base must be a COSObject, or the casts fail. The new virtual object is stored in obj under
	 * key and registered in the shared map under base.
	 */
	protected VirtualCOSObject createVirtualObject(COSName key, COSBase base, COSDictionary obj) throws IOException {
		VirtualCOSObject v = new VirtualCOSObject(base, (int)((COSObject)base).getObjectNumber().longValue(),
												  (int)((COSObject)base).getGenerationNumber().longValue(), type);
		obj.setItem(key, v);
		rewrittenRefs.put(base, v);
		return v;
	}

    public Object visitFromBoolean(COSBoolean obj) throws COSVisitorException {
        return null;
    }

    public Object visitFromFloat(COSFloat obj) throws COSVisitorException {
        return null;
    }

    public Object visitFromInt(COSInteger obj) throws COSVisitorException {
        return null;
    }

    public Object visitFromName(COSName obj) throws COSVisitorException {
        return null;
    }

    public Object visitFromNull(COSNull obj) throws COSVisitorException {
        return null;
    }

    /**
     * Only the stream's dictionary entries are walked; the stream data is left untouched.
     */
    public Object visitFromStream(COSStream obj) throws COSVisitorException {
        return visitFromDictionary(obj);
    }

    public Object visitFromString(COSString obj) throws COSVisitorException {
        return null;
    }

    /**
     * Seeds the queue with the trailer's Root and Info dictionaries when present, then drains it
     * just as process does.
     */
    public Object visitFromDocument(COSDocument obj) throws COSVisitorException {
        COSDictionary trailer = obj.getTrailer();
        COSDictionary root = (COSDictionary)trailer.getDictionaryObject(COSName.ROOT);
        COSDictionary info = (COSDictionary)trailer.getDictionaryObject(COSName.getPDFName("Info"));
        if(root != null)
            addObjectToProcess(root);
        if(info != null)
            addObjectToProcess(info);
        while(objectsToTraverse.size() > 0)
            doProcessObject((COSBase)objectsToTraverse.remove(0));
        return null;
    }

    public void addObjectToProcess(COSBase obj)
    {
        COSBase actual = obj;
        if(actual instanceof COSObject)
            actual = ((COSObject)actual).getObject();
        // An unresolved reference has a null target, which is never recorded in actualsAdded, so
        // such a reference can still be queued once it is neither queued nor traversed itself.
        if(!traversedObjects.contains(obj) && !objectsToTraverse.contains(obj) && !actualsAdded.contains(actual))
        {
            objectsToTraverse.add(obj);
            if(actual != null)
                actualsAdded.add(actual);
        }
    }

    public void doProcessObject(COSBase obj)
        throws COSVisitorException
    {
        if(obj != null)
        {
            // Marking happens before accept, so a reference back to obj found during its own visit
            // is not queued again.
            traversedObjects.add(obj);
            obj.accept(this);
        }
    }

}
