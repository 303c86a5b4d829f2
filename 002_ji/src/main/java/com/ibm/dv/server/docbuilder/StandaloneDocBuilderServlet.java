/*
 * Runs document-building jobs inside the worker-servlet framework. getViewONERequest parses each
 * HTTP request into a StandaloneDocBuilderRequest, and doStartWork checks the licence and attaches
 * an uploader to every requested output before handing over to the base class. startWorkerThread
 * then submits a StandaloneDocBuilderThread. That thread stores a DocBuilderState under a
 * DocBuilderKey for its thread id in the resource handler; finishWork reads that state back to
 * build the list of download URLs, and expireThread deletes it.
 */
package com.ibm.dv.server.docbuilder;

import com.ibm.dv.docbuilder.OutputType;
import com.ibm.dv.server.uploader.Uploader;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.jiDocumentDataSource;
import ji.io.Entitlement;
import ji.net.jiInvalidClientRequestException;
import ji.server.control.ViewOneInternalUploadServlet;
import ji.server.request.PayLoadSizeException;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.TicketedDocRetrieverFilter;
import ji.streamer.servlet.UnredactedDocRetrieverFilter;
import ji.streamer.servlet.ViewONERenderCreationRequest;
import ji.streamer.servlet.WorkerServlet;
import ji.streamer.servlet.WorkerThreadId;
import ji.streamer.servlet.XMLResponseData;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

public class StandaloneDocBuilderServlet extends WorkerServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    protected String getWorkerPoolName()
    {
        return "doc-builder-pool-";
    }

    @Override
    protected String getServerLicenseName()
    {
        return "Standalone DocBuilder Service";
    }

    @Override
    protected jiViewONERequest getViewONERequest(HttpServletRequest req, HttpServletResponse resp) throws jiInvalidClientRequestException, PayLoadSizeException
    {
        // Payload-size failures are rethrown unchanged so the caller can still tell them apart.
        // Other invalid-request errors are logged together with the request URI and query string,
        // then wrapped. Any other exception goes to the log manager before being wrapped in the
        // same invalid-request type.
        try
        {
            StandaloneDocBuilderRequest ajaxCombinationRequest = new StandaloneDocBuilderRequest(req, resp, this, this);
            // The request's trace flag follows the TRACE_DOC_BUILDER trace parameter, as returned
            // by isTraceModule.
            ajaxCombinationRequest.setTraceModule(isTraceModule());
            return ajaxCombinationRequest;
        }
        catch (PayLoadSizeException e)
        {
            throw e;
        }
        catch (jiInvalidClientRequestException e)
        {
            logError("Invalid client request: " + e.getMessage());
            logError("Request URI: " + req.getRequestURI() + "?" + req.getQueryString());
            throw new jiInvalidClientRequestException("When parsing request for DocBuilder", e);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(getParentId(), e);
            throw new jiInvalidClientRequestException("When parsing request for DocBuilder", e);
        }
    }

    @Override
    protected boolean hasClientConfigError(HttpServletRequest req, HttpServletResponse resp, ViewONERenderCreationRequest ajaxCreationRequest) throws ServletException, IOException
    {
        // This service performs no client configuration check, so returning false lets every
        // request continue.
        return false;
    }

    @Override
    protected void startWorkerThread(HttpServletRequest req, ViewONERenderCreationRequest ajaxCreationRequest, WorkerThreadId threadIdObj, Uploader uploader)
    {
        // The cast relies on the creation request having been built by getViewONERequest, which
        // always produces a StandaloneDocBuilderRequest.
        StandaloneDocBuilderThread.startNewThread(this, (StandaloneDocBuilderRequest) ajaxCreationRequest, threadIdObj);
    }

    @Override
    protected double getQueuingPercentDone()
    {
        // A fixed 5 percent is reported while a job is still waiting in the queue.
        return 5.0;
    }

    @Override
    public String getDownloadFilename(WorkerThreadId threadId)
    {
        return null;
    }

    @Override
    public String getDownloadContentType(WorkerThreadId threadId)
    {
        return null;
    }

    @Override
    protected int getMessageId(MessagesIdentifers id)
    {
        // Maps the framework's message identifiers to message constants; the two preparing stages
        // and completion reuse the print messages, and any unmapped identifier yields -1.
        switch (id)
        {
        case START_FAILED:
            return jiMsgConstants.docBuilderFailedStart;
        case WAITING_QUEUE:
            return jiMsgConstants.docBuilderWaitingQueue;
        case PREPARING_FILE:
            return jiMsgConstants.printPreparingFile;
        case PREPARING_PAGEN:
            return jiMsgConstants.printPreparingPages;
        case PREPARATION_COMPLETE:
            return jiMsgConstants.printPreparationComplete;
        case ABORTED:
            return jiMsgConstants.docBuilderAborted;
        case TIMEOUT:
            return jiMsgConstants.internalProcessTimeout;
        default:
            return -1;
        }
    }

    @Override
    public String getSessionIdBaseName()
    {
        return "DocBuilderThreadId_";
    }

    @Override
    protected XMLResponseData finishWork(WorkerThreadId threadId) throws IOException
    {
        // Works in two passes over the output views. The first pass collects the upload download
        // URL of every DOCUMENT output, keyed by output id. The second pass gives each output a
        // result URL. For example, outputs "a" DOCUMENT with URL u and "a" ANNOTATIONS get u and
        // u&resourcetype=annotation respectively. An ANNOTATIONS output whose id has no DOCUMENT
        // output gets no URL and is left out.
        Map<String, String> downloadUrlsMapByExportId = new HashMap<String, String>();
        DocBuilderState docBuilderState=getResourceHandler().getMetaData(new DocBuilderKey(threadId), this);
        List<DocBuilderViewInfo> outputViewInfos = docBuilderState.getOutputViews();
        // The worker thread passes output views to the stored state only when it reaches FINISHED,
        // so null here means there is no finished result to report.
        if(outputViewInfos==null)
            return null;
        else
        {
            DocBuilderResultResponse response=new DocBuilderResultResponse();
            for(DocBuilderViewInfo outputViewInfo: outputViewInfos)
            {
                if(OutputType.DOCUMENT==outputViewInfo.getContentType())
                {
                    downloadUrlsMapByExportId.put(outputViewInfo.getId(),outputViewInfo.getUploader().getDownloadURL());
                }
            }
            
            boolean atLeastOne=false;
            for(DocBuilderViewInfo outputViewInfo: outputViewInfos)
            {
                String exportUrl=null;
                DocBuilderResult result=new DocBuilderResult(outputViewInfo);
                String documentExportUrl=downloadUrlsMapByExportId.get(outputViewInfo.getId());
                if(OutputType.DOCUMENT==outputViewInfo.getContentType())
                {
                    if(!jiUtil.isEmpty(documentExportUrl))
                    {
                        exportUrl=documentExportUrl;
                    }    
                }
                else
                {
                    if(!jiUtil.isEmpty(documentExportUrl))
                    {
                        exportUrl=documentExportUrl + '&' + "resourcetype" + '=' + "annotation";
                    }
                }
                if(!jiUtil.isEmpty(exportUrl))
                {
                    result.setUrl(exportUrl);
                    response.addResult(result);
                    atLeastOne=true;
                }
            }
            
            // When no output received a URL, the method answers null, exactly as when there are no
            // output views at all.
            if(atLeastOne)
            {
                return response;
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * A request the entitlement validator rejects is wrapped in an IOException. A missing
     * entitlement, or one limited to legacy features, is refused with its own IOException.
     */
    private void checkDocumentBuilderAvailable(ViewONERenderCreationRequest request) throws IOException
    {
        Entitlement entitlement = null;
        
        try
        {
            entitlement = getParentServlet().getEntitlementValidator().getLicense(request);
        }
        catch (jiInvalidClientRequestException e)
        {
            // TODO better custom Exception
            throw new IOException(e);
        }
        if (entitlement == null || entitlement.isLegacyFeatures())
        {
            // TODO better custom Exception
            throw new IOException("Document builder module is not licensed.");
        }
    }
    
    @Override
    protected void doStartWork(HttpServletRequest request, HttpServletResponse response, ViewONERenderCreationRequest creationRequest, WorkerThreadId threadIdObj)
            throws Exception
    {

        // The licence is checked before any uploader is created, so an unlicensed request never
        // touches the upload servlet.
        checkDocumentBuilderAvailable(creationRequest);

        List<DocBuilderViewInfo> outputs = ((StandaloneDocBuilderRequest)creationRequest).getOutputs();
        ViewOneInternalUploadServlet uploadServlet = getUploadServlet(getParentServlet());
        // Without an upload servlet the outputs get no uploader; the worker thread still builds
        // each document but skips its upload.
        if (uploadServlet != null)
        {
            for (DocBuilderViewInfo output : outputs)
            {
                output.createUploader(uploadServlet, request, creationRequest, this.getServletContext(), getParentId(), urltoExternalRemapper, this, response);
            }
        }
        
        super.doStartWork(request, response, creationRequest, threadIdObj);
    }

    @Override
    protected Uploader createUploader(HttpServletRequest req, HttpServletResponse resp, ViewONERenderCreationRequest ajaxRequest)
    {
        // Uploaders are created per output in doStartWork, so there is no single request-level
        // uploader here.
        return null;
    }

    @Override
    public boolean isTraceModule()
    {
        return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DOC_BUILDER);
    }
    
    @Override
    public void expireThread(WorkerThreadId thredId) throws IOException
    {
        super.expireThread(thredId);
        // After the base expiry, the DocBuilderState stored for this thread id is removed so
        // finishWork can no longer find it.
        getResourceHandler().remove(new DocBuilderKey(thredId));
    }
    
    @Override
    public DocInfoRetrieverBase.DocRetrieverFilter createDocRetrievalFilter(jiDocumentDataSource dataSource)
    {
        try
        {
            // Only the first document source decides which filter is used: a ticketed URI gets the
            // ticketed filter, and anything else gets the unredacted one. Any failure is logged
            // and null is returned.
            if(TicketedDocRetrieverFilter.isTicketedUri(dataSource.getDocumentSource().get(0)))
                return new TicketedDocRetrieverFilter(getClass());
            else
                return new UnredactedDocRetrieverFilter(getClass());
        }
        catch (Exception e)
        {
            logError("Failed to create a document retriever filter: ", e);
            return null;
        }
    }
}
