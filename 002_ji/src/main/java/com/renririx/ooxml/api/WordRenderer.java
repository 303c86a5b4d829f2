/*
 * Opens a Word document, either the XML package form or the older structured-storage form, and
 * lays it out into pages. Each open call starts a parser thread that writes block content into a
 * BlockContentPipe, while the calling thread reads that same pipe through DocumentProcessor, so
 * parsing and pagination overlap. The parser thread closes the pipe when it stops, and afterwards
 * the caller interrupts and joins it. Both open paths wrap their work in docOpenStart and
 * docOpenEnd on the status manager and return a status code.
 */
package com.renririx.ooxml.api;

import com.renririx.font.api.InvalidFontException;
import com.renririx.ooxml.common.BlockContentPipe;
import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.filters.office2003.quickparserDoc.QuickParserDoc;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.filters.office2003.wordMappers.DocumentMapper;
import com.renririx.ooxml.layoutengine.DocumentProcessor;
import com.renririx.ooxml.packages.WordPackage;
import com.renririx.ooxml.wml.Body;
import com.renririx.ooxml.wml.FirstPassInfo;
import com.renririx.structuredstorage.reader.StructuredStorageReader;
import com.renririx.util.Profiler;
import com.renririx.util.api.MultiFormatImageDecoder;

import java.io.InputStream;

public class WordRenderer extends OfficeRenderer{

	/**
	 * Values for setTrackChangesMode, which passes its argument to the rendering context as given.
	 */
	public final static int TRACK_CHANGES_MODE_FINAL = 1;
	public final static int TRACK_CHANGES_MODE_FINAL_SHOWINGMARKUP = 2;
	
	/**
	 * The inherited rendering context is switched to word-processing mode before any document is
	 * opened.
	 */
	public WordRenderer(MultiFormatImageDecoder imageDecoder) {
		super(imageDecoder);
		renderingContext.setMode(RenderingContext.MODE_WML);
	}
	
    /**
     * Returns 512 for a null stream, 256 when parsing or pagination throws, 2048 for an invalid
     * font, and otherwise the renderer status that paginate reads back. A status of 256 or more is
     * also reported to the status manager as a pagination error, together with the page count so
     * far.
     */
    public int openDocx(InputStream ds) throws InterruptedException {
        renderingContext.getStatusManager().docOpenStart();
        int result = 0;
        WordParserThread wordPackageParser = null;
        // A null stream ends the call before the pagination listener is registered, but docOpenEnd
        // still pairs with the docOpenStart above.
        if (ds == null) {
            openError = true;
            renderingContext.getStatusManager().docOpenEnd();
            return 512;
        }
        renderingContext.getStatusManager().add(paginationListener);
        try {
            BlockContentPipe pipe = new BlockContentPipe();
            wordPackageParser = new DocxParserThread(ds, pipe, renderingContext);
            // The parser thread is started before paginate so that the pipe paginate reads from
            // has a writer.
            wordPackageParser.start();

            result = paginate(pipe);
            if (result >= 256) {
                renderingContext.getStatusManager().paginationError(this.getPageCount(), result);
            }
        } catch (EngineAbortException e) {
            openError = true;
            renderingContext.getLogger().log(2, e);
            throw new InterruptedException();
        } catch (InvalidFontException e) {
            // Setting paginationEnd here lets code that checks it stop waiting, even though
            // paginate did not finish.
            paginationEnd = true;
            result = 2048;
            renderingContext.getLogger().log(1, String.valueOf(result));
            renderingContext.getLogger().log(1, "Invalid font");
        } catch (Throwable e) {
            openError = true;
            result = 256;
            renderingContext.getLogger().log(5, String.valueOf(result));
            renderingContext.getLogger().log(2, e);
        } finally {
            // Runs on every path once the stream was non-null: the parser is interrupted in case
            // it is still writing, and the join limits the wait to ten seconds.
            if (wordPackageParser != null) {
                wordPackageParser.interrupt();
                wordPackageParser.join(10000L);
            }

            renderingContext.getStatusManager().docOpenEnd();
        }
        return result;
    }

    /**
     * Follows the same flow as openDocx but parses the older binary format, and returns the
     * pagination status directly without reporting codes of 256 or more as pagination errors.
     */
    public int openDoc(InputStream ds) throws InterruptedException {

        renderingContext.getStatusManager().docOpenStart();
        WordParserThread wordPackageParser = null;
        if (ds == null) {
            openError = true;
            renderingContext.getStatusManager().docOpenEnd();
            return 512;
        }
        renderingContext.getStatusManager().add(paginationListener);
        try {
            BlockContentPipe pipe = new BlockContentPipe();
            wordPackageParser = new DocParserThread(ds, pipe, renderingContext);
            wordPackageParser.start();
            return paginate(pipe);
        } catch (EngineAbortException e) {
            openError = true;
            renderingContext.getLogger().log(2, e);
            throw new InterruptedException();
        } catch (InvalidFontException e) {
            paginationEnd = true;
            int result = 2048;
            renderingContext.getLogger().log(1, String.valueOf(result));
            renderingContext.getLogger().log(1, "Invalid font");
            return result;
        } catch (Throwable err) {
            renderingContext.getLogger().log(2, err);
            openError = true;

            int result = 256;
            renderingContext.getLogger().log(5, String.valueOf(result));
            return result;
        } finally {
            if (wordPackageParser != null) {
                wordPackageParser.interrupt();
                wordPackageParser.join(10000L);
            }

            renderingContext.getStatusManager().docOpenEnd();
        }
    }

    /**
     * Runs the layout on the calling thread and returns the document's renderer status. Exceptions
     * from process are logged, and the flag, notifications and page updates below still follow.
     */
    private int paginate(BlockContentPipe pipe) {
        DocumentProcessor documentProsessor = new DocumentProcessor(pipe,document, renderingContext);
        try {
            documentProsessor.process();
        } catch (Exception e) {
            renderingContext.getLogger().log(2, e);
        }
        // Setting the flag and notifying under the paginationEvent monitor wakes any thread
        // waiting on it for pagination to end.
        synchronized (paginationEvent) {
            paginationEnd = true;
            paginationEvent.notifyAll();
        }
        // Page updates recorded in renderUpdateList go to the status manager in list order, only
        // after pagination has ended.
        for (int i = 0; i < renderUpdateList.size(); i++) {
            int pageNumber = renderUpdateList.get(i);
            renderingContext.getStatusManager().pageUpdate(pageNumber);
        }

        return document.getRendererStatus().getStatus();
    }
	
	//Tracking Chanages
    public void setTrackChangesMode(int trackChangesMode)
    {
        this.renderingContext.setTrackChangesMode(trackChangesMode);
    }

	@Override
	public int openDocument(InputStream ds,boolean isOpenXmlDocument) throws InterruptedException {
        if (isOpenXmlDocument) {
            return openDocx(ds);
        } else {
            return openDoc(ds);
        }
    }
	
    /**
     * Holds the stream, pipe and context for the two parser threads; it defines no run of its own.
     */
    public class WordParserThread extends Thread {

        protected InputStream is;
        protected BlockContentPipe pipe;
        protected RenderingContext renderingContext;

        WordParserThread(InputStream is, BlockContentPipe pipe, RenderingContext renderingContext) {
            this.is = is;
            this.pipe = pipe;
            this.renderingContext = renderingContext;
        }
    }

    public class DocxParserThread extends WordParserThread {

        DocxParserThread(InputStream is, BlockContentPipe pipe, RenderingContext renderingContext) {
            super(is, pipe, renderingContext);
        }

        @Override
        public void run() {

            try {
                WordPackage wordPackage = new WordPackage();
                wordPackage.open(is, pipe, renderingContext);
            } catch (Exception e) {
                renderingContext.getLogger().log(5, e);
            } finally {
                // Closing the pipe in finally tells the reader that no more content will come,
                // even when opening the package failed.
                pipe.close();
            }
        }
    }

    public class DocParserThread extends WordParserThread {

        WordDocument wordDocument = null;

        DocParserThread(InputStream is, BlockContentPipe pipe, RenderingContext renderingContext) {
            super(is, pipe, renderingContext);
        }

        @Override
        public void run() {

            try {
                StructuredStorageReader ssr = new StructuredStorageReader(is);
                WordDocument worddoc = new WordDocument(ssr, renderingContext);
                if (worddoc.FIB.fEncrypted) // can't parse an encrypted word 97-2003 file
                {
                    // Returning here still runs the finally below, so an encrypted file yields a
                    // closed, empty pipe rather than an error code.
                    return;
                }
                Profiler p = new Profiler();
                p.start();
                QuickParserDoc pd = new QuickParserDoc(worddoc);
                p.end();
                FirstPassInfo pInfo = pd.getFirstPassInfo();
                Body wp = new Body(pipe, pInfo, worddoc.getContext());
                // The quick first pass reads the same WordDocument, so resetFirstPapx is called
                // and cp is set back to 0 before DocumentMapper walks the main story.
                worddoc.resetFirstPapx();
                DocumentMapper dm = new DocumentMapper(worddoc, wp);
                worddoc.cp = 0;
                dm.getMainStory();
                worddoc.Dispose();
            } catch (Exception e) {
                renderingContext.getLogger().log(5, e);
            } finally {
                pipe.close();
            }
        }
    }
}
