/*
 * Groups the server-side steps for printing a rendered document. It gets a pooled document for the
 * request, applies annotation and enhancement settings to that pool item, hands the toolkit to a
 * print thread, and writes output to a temporary file. getSplittableDoc must run first, because it
 * fills the poolItem field that the setters use. releaseResources returns the pool item, then
 * closes and deletes the temporary file that openOutputStream created.
 */
package ji.printer;

import java.io.IOException;
import java.io.OutputStream;

import ji.document.jiDocumentConfig;
import ji.image.jiPrintThread12;
import ji.io.jiFile;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.io.jiOutputStreamWrapper;
import ji.net.jiInvalidClientRequestException;
import ji.server.util.jiPropertyUtil;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.client.RequestType;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.WorkerServlet;
import ji.streamer.splitter.TileStreamerToolkitPoolItem;
import ji.streamer.splitter.jiSplittableDocPoolItemCriteria;
import ji.streamer.splitter.jiSplittableDocument;
import ji.streamer.splitter.jiToolkitWrapper;
import ji.toolkit.jiToolkit;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class RenderedPrintHelper {

    private RenderInformation renderInfo;
    private ResourceHandler resourceHandler;
    private jiViewONERequest ajaxRequest;
    private WorkerServlet servlet;

    /**
     * Set by getSplittableDoc and returned to the servlet's pool by releaseResources.
     */
    private TileStreamerToolkitPoolItem poolItem;
    /**
     * Created by openOutputStream; null until that method runs.
     */
    private jiFile printTemp;

    public RenderedPrintHelper(RenderInformation renderInfo, ResourceHandler resourceHandler, jiViewONERequest ajaxRequest, WorkerServlet servlet) {
        this.renderInfo = renderInfo;
        this.resourceHandler = resourceHandler;
        this.ajaxRequest = ajaxRequest;
        this.servlet = servlet;
    }

    public jiSplittableDocument getSplittableDoc() throws jiInvalidClientRequestException, Exception {
        // The fourth criteria flag is true only for split-page requests that also ask for the page
        // count.
        jiSplittableDocPoolItemCriteria criteria = new jiSplittableDocPoolItemCriteria(renderInfo, resourceHandler, false, ajaxRequest.getRequestType() == RequestType.REQUEST_SPLIT_PAGE_WITH_PAGECOUNT, ajaxRequest.getRenderHash(), ajaxRequest.getDocumentDataSource());
        poolItem = (TileStreamerToolkitPoolItem) servlet.getDocPoolItem(criteria, null);
        if (poolItem != null) {
            log("Got poolItem");
        } else {
            log("Failed to get poolItem");
        }
        // The print resolution comes from the VectorDocumentPrintDpi property and defaults to 300.
        int dpi = jiPropertyUtil.getInt(servlet.getConfigurationProperties(), "VectorDocumentPrintDpi", 300, null, 50, null);
        return poolItem.getDocument(servlet.getLicense(this.ajaxRequest), this.ajaxRequest.getDocumentConfig(), dpi, false, renderInfo, null, this.ajaxRequest.getLanguage());
    }

    public void setAnnotations(String annotationString, String creator, boolean visible) throws Exception {
        // An empty annotation string clears the pool item's annotations instead.
        if (!jiBaseUtil.isEmpty(annotationString)) {
            poolItem.setAnnotationsString(annotationString, ajaxRequest.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_ENCODING), creator, visible);
        } else {
            poolItem.setAnnotations((String) null, null, null, false);
        }
    }

    public void setVisualProperties(int hitechMode, boolean invert) {
        // A mode of -1 turns enhancement off; any other value turns it on with that mode.
        if (hitechMode == -1) {
            poolItem.setEnhanceStateAndMode(false, 0);
        } else {
            poolItem.setEnhanceStateAndMode(true, hitechMode);
        }
        poolItem.setInvert(invert);
    }

    public jiToolkit getToolKit(jiSplittableDocument doc) throws Exception {
        // Only toolkit-wrapped documents can print; any other document type is rejected.
        if (doc instanceof jiToolkitWrapper) {
            jiToolkitWrapper toolKitWrapper = (jiToolkitWrapper) doc;
            return toolKitWrapper.getToolkit();
        } else {
            throw new Exception("Invalid document type");
        }
    }

    public void printUsingThread(jiToolkit tk, jiPrintThread12 thread, 
            boolean reverse, boolean[] printCancelled, boolean keepWithDialogOpen
    ) {
        tk.printUsingSuppliedPrinter(reverse, printCancelled, keepWithDialogOpen, thread);
    }

    private void log(String message) {
        // Messages reach the servlet log only when print tracing is enabled.
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
            servlet.log(message);
        }
    }

    public void releaseResources() {
        if(servlet != null && poolItem != null){
            servlet.returnToPool(poolItem);
        }
        // The temporary file is closed before it is deleted; a failed delete is logged rather than
        // thrown.
        if (printTemp != null) {
            jiIOUtil.closeQuietly(printTemp);
            try {
                printTemp.delete(servlet.getParentId());
            } catch (IOException ex) {
                jiLogManager.handleException(servlet.getParentId(), ex);
            }

        }
    }

    public jiFile getOutputFile() {
        return printTemp;
    }

    public OutputStream openOutputStream(String contentType) throws IOException {
        // 10 * 1024 = 10240 is passed as the length argument when the file is created.
        long length = 10 * 1024;
        printTemp = jiFileUtils.createTemporaryFile(servlet.getParentId(), contentType, length, false);
        if (printTemp != null) {
            log("Created temporary file");
        } else {
            log("Failed to create temporary file");
        }
        return new jiOutputStreamWrapper(printTemp);
    }
}
