package com.renririx.ooxml.pdf.api;

/**
 * Receives the pages of an office document as they are turned into PDF page bundles: each new
 * page, a page redone after forward references were resolved, and the end of the document.
 */
public interface PDFStreamingListener
{
    public void addPage(byte[] pageBytes);

    /**
     * Replaces the bytes of a page already given to addPage.
     */
    public void updatePage(int pageNumber, byte[] pageBytes);

    /**
     * No page follows this call.
     */
    public void end();
}
