package pdf.splitter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pdf.cos.COSArray;
import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSDocument;
import pdf.cos.COSInteger;
import pdf.cos.COSName;
import pdf.exceptions.COSVisitorException;
import pdf.io.RandomAccess;
import pdf.pdmodel.PDDocument;
import pdf.pdmodel.PDPage;
import pdf.pdmodel.PDPageNode;

/**
 * An empty document, on a scratch file, into which single pages of another document are taken
 * over (their objects are shared, not copied) and written with a COSWriterPartial.
 */
public class PartialPDDocument extends PDDocument
{
    /**
     * @param scratchFile scratch storage for the streams of the document.
     */
    public PartialPDDocument(RandomAccess scratchFile)
    {
        // Built in a static method because the document must exist before the super constructor
        // runs.
        super(createDocument(scratchFile));
    }

    private static PartialCOSDocument createDocument(RandomAccess scratchFile)
    {
        PartialCOSDocument doc = new PartialCOSDocument(scratchFile);
        COSDictionary trailer = new COSDictionary();
        doc.setTrailer(trailer);
        COSDictionary root = new COSDictionary();
        trailer.setItem(COSName.ROOT, root);
        root.setItem(COSName.TYPE, COSName.CATALOG);
        root.setItem(COSName.VERSION, COSName.getPDFName("1.4"));
        COSDictionary pages = new COSDictionary();
        root.setItem(COSName.PAGES, pages);
        pages.setItem(COSName.TYPE, COSName.PAGES);
        // The page tree starts with no kids and Count 0. assignPage and save bring Count back in
        // step with Kids.
        pages.setItem(COSName.KIDS, new COSArray());
        pages.setItem(COSName.COUNT, COSInteger.ZERO);
        return doc;
    }

    @Override
    public PartialCOSDocument getDocument()
    {
        return (PartialCOSDocument)super.getDocument();
    }

    /**
     * Makes the page a page of this document. The page keeps its objects, so the caller must set
     * its parent back when the page is to stay in its original document.
     *
     * @param page the page of another document.
     */
    public void assignPage(PDPage page)
    {
        PDPageNode root = getDocumentCatalog().getPages();
        // The page is added to Kids before updateCount, so the new count includes it.
        root.getKids().add(page);
        // From here on the page's Parent points into this document, not its original one.
        page.setParent(root);
        root.updateCount();
    }

    /**
     * Writes the document with the given writer.
     */
    public void save(COSWriterPartial writer) throws IOException, COSVisitorException
    {
        // Count is recomputed before writing, since Kids may have changed without assignPage.
        getDocumentCatalog().getPages().updateCount();
        writer.write(this);
    }

    /**
     * Writes the document as a complete PDF, resolving any virtual objects.
     */
    @Override
    public void save(OutputStream output) throws IOException, COSVisitorException
    {
        COSWriterPartial writer = new COSWriterPartial(output, false, true, null);
        try
        {
            save(writer);
        }
        finally
        {
            // Closed in finally, so the writer is released even when writing fails.
            writer.close();
        }
    }

    /**
     * The COSDocument of a partial document. Its objects are made in memory rather than parsed, so
     * they are found by walking the document from its trailer.
     */
    public static class PartialCOSDocument extends COSDocument
    {
        public PartialCOSDocument(RandomAccess scratchFile)
        {
            super(scratchFile);
        }

        /**
         * Finds the dictionaries that the document holds under the given key, e.g. all resource
         * dictionaries for COSName.RESOURCES, walking the whole object graph from the trailer.
         *
         * @param key the dictionary key.
         * @return the dictionaries found, each once.
         */
        public List<COSDictionary> getObjectsByTypeInt(COSName key)
        {
            List<COSDictionary> found = new ArrayList<COSDictionary>();
            // Identity maps track objects by reference, not by equal content. Each object is
            // walked once, so reference cycles end.
            Map<COSBase, Boolean> seen = new IdentityHashMap<COSBase, Boolean>();
            Map<COSBase, Boolean> added = new IdentityHashMap<COSBase, Boolean>();
            // Breadth-first, so the dictionaries come out in order of distance from the trailer.
            LinkedList<COSBase> queue = new LinkedList<COSBase>();
            queue.add(getTrailer());
            while (!queue.isEmpty())
            {
                // Resolved before the seen check, so an object reached through several references
                // or virtual objects is walked only once.
                COSBase next = ResourceUtil.resolve(queue.removeFirst());
                if (next == null || seen.put(next, Boolean.TRUE) != null)
                {
                    continue;
                }
                if (next instanceof COSDictionary)
                {
                    COSDictionary dict = (COSDictionary)next;
                    for (COSName name : dict.keySet())
                    {
                        COSBase value = ResourceUtil.resolve(dict.getItem(name));
                        if (value == null)
                        {
                            continue;
                        }
                        // Kept apart from seen: a dictionary under the key is reported once, even
                        // when it was already walked through another key or is reached again.
                        if (name.equals(key) && value instanceof COSDictionary && added.put(value, Boolean.TRUE) == null)
                        {
                            found.add((COSDictionary)value);
                        }
                        // parents lead back up the page tree into other documents' pages
                        if (!COSName.PARENT.equals(name))
                        {
                            queue.add(value);
                        }
                    }
                }
                else if (next instanceof COSArray)
                {
                    // Elements are queued as they are and resolved when taken from the queue.
                    for (COSBase value : (COSArray)next)
                    {
                        queue.add(value);
                    }
                }
            }
            return found;
        }
    }
}
