/*
 * Builds an output PDF that starts as an empty catalog and receives pages at explicit zero-based
 * positions. Gaps below a requested position are padded with filler pages, and fillerPagesExists
 * reports whether any filler is still present. Each added page's Parent points at a virtual object
 * that the given writer created for the Pages dictionary. The constructor also registers the new
 * document with that writer.
 */
package com.ibm.dv.server.docbuilder;

import java.io.IOException;

import pdf.cos.COSArray;
import pdf.cos.COSDictionary;
import pdf.cos.COSDocument;
import pdf.cos.COSInteger;
import pdf.cos.COSName;
import pdf.exceptions.COSVisitorException;
import pdf.io.RandomAccess;
import pdf.pdmodel.PDDocument;
import pdf.pdmodel.PDFillerPage;
import pdf.pdmodel.PDPage;
import pdf.pdmodel.PDPageNode;
import pdf.pdmodel.common.COSArrayList;
import pdf.splitter.VirtualCOSObject;

/**
 * Extends the {@link PDDocument} class to use slightly different pages node construction
 */
public class PDDocumentDocBuilder extends PDDocument {

    final COSWriterDocBuilder writer;
    /**
     * Created once in the constructor and shared as the Parent entry of every page added.
     */
    final VirtualCOSObject catalogPagesArrayVirtualObject;

    public PDDocumentDocBuilder(RandomAccess ras, COSWriterDocBuilder outputWriterInUse) throws IOException {
        super(newCOSDocument(ras));
        this.writer = outputWriterInUse;
        this.catalogPagesArrayVirtualObject = writer.createVirtualObject(getDocumentCatalog().getPages().getDictionary());

        try {
            // COSVisitorException is wrapped so that the constructor only declares IOException.
            writer.createCosDocument(this);
        } catch (COSVisitorException e) {
            throw new IOException(e);
        }
    }

    /**
     * A new empty document (catalog and an empty pages node) whose streams use the given scratch
     * file.
     */
    private static COSDocument newCOSDocument(RandomAccess ras) {
        // The skeleton is trailer, then a Root catalog with version 1.4, then a Pages node with an
        // empty Kids array and Count 0.
        COSDocument doc = new COSDocument(ras);
        COSDictionary trailer = new COSDictionary();
        doc.setTrailer(trailer);
        COSDictionary root = new COSDictionary();
        trailer.setItem(COSName.ROOT, root);
        root.setItem(COSName.TYPE, COSName.CATALOG);
        root.setItem(COSName.VERSION, COSName.getPDFName("1.4"));
        COSDictionary pages = new COSDictionary();
        root.setItem(COSName.PAGES, pages);
        pages.setItem(COSName.TYPE, COSName.PAGES);
        pages.setItem(COSName.KIDS, new COSArray());
        pages.setItem(COSName.COUNT, COSInteger.ZERO);
        return doc;
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    public void addPage(PDPage page, int pageNumber) {
        // Parent is set to the shared virtual object rather than to the Pages dictionary itself.
        page.getCOSDictionary().setItem(COSName.PARENT, catalogPagesArrayVirtualObject);
        PDPageNode pageNode = this.getDocumentCatalog().getPages();

        @SuppressWarnings("unchecked")
        COSArrayList kids = (COSArrayList) pageNode.getKids();
        int kidsCount = kids.size();
        // Example: with 2 kids and pageNumber 4, fillers are added at indexes 2, 3 and 4, and the
        // page then replaces index 4. If pageNumber is below the count, the entry already at that
        // index is replaced.
        if (pageNumber >= kidsCount) {
            // pad with filler pages up to the requested position
            for (int i = kidsCount; i <= pageNumber; i++) {
                kids.add(new PDFillerPage());
            }
        }
        kids.set(pageNumber, page);

        // Count is refreshed after every addition, so it includes the fillers too.
        pageNode.updateCount();
    }

    public boolean fillerPagesExists() {
    	COSDictionary pagesDict = (COSDictionary) this.getDocumentCatalog().getCOSDictionary().getDictionaryObject(COSName.PAGES);
        // The check is handed to PDPageNodeDocBuilder, built over the Pages dictionary read from
        // the catalog.
        PDPageNodeDocBuilder pageNode = new PDPageNodeDocBuilder(pagesDict);
        return pageNode.fillerPagesExists();
    }
}
