/*
 * Runs long document jobs for a servlet on a shared thread pool and reports their progress to the
 * client as XML. A request's sub_op parameter selects start, status or cancel. Start creates a
 * worker id, builds an uploader, hands both to the subclass's startWorkerThread and then answers
 * with a first status; status and cancel find the id again through the request, the session or the
 * servlet context. Running workers are tracked in the static THREADS map, keyed by id string,
 * while their task runs; once a worker has left the map, its status is read from the metadata kept
 * by the resource handler. init creates the pool before any work can be submitted, and destroy
 * shuts the pool down and clears the map. Image stamps for PDF output are fetched by running the
 * tile servlet in process with fake request and response objects.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.LicenseProvider;
import com.ibm.dv.server.ViewOnePlatformService;
import com.ibm.dv.server.uploader.Uploader;
import com.ibm.dv.server.uploader.UploaderFactory;
import com.ibm.dv.servlet.FakeHttpServletRequest;
import com.ibm.dv.servlet.FakeHttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.io.Entitlement;
import ji.net.jiInvalidClientRequestException;
import ji.printer.annotations.ImageStampAnnotationForPdf;
import ji.res.jiMsg;
import ji.server.control.ViewOneInternalUploadServlet;
import ji.server.control.jiHostedServletProxy;
import ji.server.protocol.daejaservlet.Handler;
import ji.server.util.jiLanguageUtil;
import ji.server.util.jiPropertyUtil;
import ji.streamer.cache.DocumentProcessingMetadataKey;
import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.client.DocumentRequest;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.streamer.splitter.StandaloneToolkitDefaults;
import ji.streamer.splitter.jiSplitPageGenerationException;
import ji.util.ServiceException;
import ji.util.jiException;
import ji.util.jiStringUtil;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import valritor.util.jiExtensionUtil;
import valritor.res.jiMsgConstants;

/**
 * Subclasses supply the pool name, the worker start, the finish step, message ids, the download
 * name and type, and the share of progress given to queuing; this class owns the pool, the sub_op
 * dispatch and every XML reply.
 */
public abstract class WorkerServlet extends jiAbstractHTMLViewerServlet implements WorkerThreadController, ImageStampAnnotationForPdf
{

    private static final long serialVersionUID = 1L;
    protected static final String PARAMNAME_SUBOP = "sub_op";
    protected static final String SUBOP_STATUS = "status";
    protected static final String SUBOP_CANCEL = "cancel";
    protected static final String SUBOP_START = "start";
    protected static final String SUBOP_DEFAULT = SUBOP_START;

    public static final String DOWNLOAD_URL = "download_url_";

    /**
     * Static, so one map is shared by every instance of every subclass loaded with this class.
     * submit adds an entry, and the task's finally block, expireThread or destroyWorkerPool
     * removes it, so a missing entry means the worker is not running here.
     */
    public static final ConcurrentMap<String, RunningThreadInfo> THREADS = new ConcurrentHashMap<String, RunningThreadInfo>();
    /**
     * Created lazily by getResourceHandler, and only while RESOURCEHANDLER_LOCKOBJECT is held, so
     * concurrent first calls build it only once.
     */
    private ResourceHandler resourceHandler;
    private final Object RESOURCEHANDLER_LOCKOBJECT = new Object();
     
    /**
     * Null until initThreads runs, so getWorkerPool and submit depend on init having been called
     * first.
     */
    private ThreadPoolExecutor EXEC;
    /**
     * Used as both core and maximum size, so the pool grows to 500 threads and extra tasks wait in
     * QUEUE instead of creating more threads.
     */
    private static final int MAX_CONVERSION_THREADS = 500 ; //max concurrent requests set to this
    /**
     * Unbounded, so when all 500 threads are busy new workers queue here rather than being
     * rejected for lack of room.
     */
    private final BlockingQueue<Runnable> QUEUE = new LinkedBlockingQueue<Runnable>();
     
    /**
     * Default of 3 * 60 * 60 * 1000 = 10,800,000 ms, which is three hours. initSubParameters may
     * replace it, and initThreads passes the value current at that time to the expiry thread.
     */
    protected long internalThreadTimeout = 3 * 60 * 60 * 1000;
     
    /**
     * Wraps the default factory so that pool threads are daemons with readable names made of the
     * servlet name, the subclass's pool name and a running count.
     */
    private final ThreadFactory THREAD_FACTORY = new ThreadFactory()
    {
        private final ThreadFactory parent = Executors.defaultThreadFactory();
        // Starts at 1 and grows by one per new thread, so the first thread of pool "x" in servlet
        // "s" is named "s-x1".
        private int i = 1;
        @Override
        public Thread newThread(Runnable r)
        {
            final Thread t = parent.newThread(r);
            // Daemon threads do not keep the JVM alive if the pool is still running at shutdown.
            t.setDaemon(true);
            t.setName(WorkerServlet.this.getServletName() + "-" + getWorkerPoolName() + i++);
            return t;
        }
    };

    /**
     * Read from configuration in initSubParameters, default false; this class only exposes it
     * through useNewWorkerCode().
     */
    private boolean useNewWorkerCode;

    @Override
    public DocInfoRetrieverBase.DocRetrieverFilter createDocRetrievalFilter(jiDocumentDataSource docSource)
    {
        return super.createDocRetrievalFilter(docSource); // derived classes should override if they need.
    }

     
    /**
     * Starts the expiry thread on each call, but builds the pool only once; a second call returns
     * at the null check and keeps the existing pool.
     */
    protected final void initThreads()
    {
        ResponseTimeExpiryThread.startInstance("ResponseTimeExpiryThread", internalThreadTimeout, parentId);
       
        if(EXEC != null)
        {
            return;
        }
        // Idle threads are kept for 30 seconds, and allowCoreThreadTimeOut applies this to core
        // threads too, so an idle pool shrinks back to zero threads.
        EXEC = new ThreadPoolExecutor(MAX_CONVERSION_THREADS, MAX_CONVERSION_THREADS,30, TimeUnit.SECONDS, QUEUE, THREAD_FACTORY);
        EXEC.allowCoreThreadTimeOut(true);
    }

    /**
     * Returns the worker pool for this servlet.
     * The servlet name will be used as a prefix for the thread name.
     * @return The thread pool.
     */
    protected final ThreadPoolExecutor getWorkerPool()
    {
        return EXEC;
    }

    /**
     * Destroys the worker pool for this servlet. Called when the servlet's destroy method is called.
     * @throws InterruptedException The operation was interrupted.
     */
    protected final void destroyWorkerPool() throws InterruptedException
    {
        // Shutdown lets queued and running tasks finish but accepts no new ones; the wait is
        // capped at 20,000 ms, after which the method goes on whether or not the tasks have ended.
        if(EXEC != null)
        {
            EXEC.shutdown();
            EXEC.awaitTermination(20000, TimeUnit.MILLISECONDS);
        }
        // Clears the whole static map, including entries that belong to other instances sharing
        // it.
        THREADS.clear();
    }
     
    /**
     * Wraps the worker in a task that runs it under a temporary thread name and removes its
     * THREADS entry when it ends, whether it finishes, fails or is cancelled. The entry itself is
     * added after the task is handed to the pool.
     */
    public final void submit(final WorkerThreadId id, final WorkerThread worker)
    {
        getWorkerPool().submit(new Runnable()
        {
            @Override
            public void run()
            {
                String orgName = Thread.currentThread().getName();
                // The name is the subclass's base name followed by the hash of the id string; the
                // original name is put back in finally because pool threads are reused for later
                // workers.
                Thread.currentThread().setName(getSessionIdBaseName()+ id.getId().hashCode()); //rename the thread while the worker runs
                try
                {
                    worker.run();
                }
                finally
                {
                    Thread.currentThread().setName(orgName);
                    //remove worker after completed or canceled

                    THREADS.remove(id.getId());					

                    //log msg
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
                    {
                        jiLogManager.logText(parentId, "Removed Thread with id :"+id);
                    }
                }
            }
        });
       
        // The entry pairs the id with the worker, so getWorkerThread and doCancelWork can reach a
        // running worker by its id string alone.
        RunningThreadInfo runThreadInfo = new RunningThreadInfo(id, worker);
         
        THREADS.put(id.getId(), runThreadInfo);


        //log msg
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME))
        {
            jiLogManager.logText(parentId, "Added Thread with id :"+id);
        }


    }

    /**
     * Returns null for an id that was never submitted here, or whose task has ended or been
     * expired; callers then fall back to the stored metadata.
     */
    public final WorkerThread getWorkerThread(WorkerThreadId id) 
    {
        RunningThreadInfo runThreadInfo = THREADS.get(id.getId());
        if(runThreadInfo != null) 
        {
            return runThreadInfo.getWorkerThread();
        }
        return null;
    }

    protected abstract String getWorkerPoolName();
    protected abstract void startWorkerThread(HttpServletRequest request, ViewONERenderCreationRequest viewoneRequest, final WorkerThreadId id, Uploader uploader) throws Exception;
     
    /**
     * Reads the state from the metadata stored under this id. Returns null both when no metadata
     * exists and when reading fails; the failure is logged.
     */
    public final WorkerState getWorkerState(WorkerThreadId id)
    {
        try
        {
            DocumentProcessingState metaData = getResourceHandler().getMetaData(new DocumentProcessingMetadataKey(id),this);
            if(metaData == null)
            {
                return null;
            }
            return metaData.getState();
        }
        catch (IOException e)
        {
            jiLogManager.handleException(parentId, e);
        }
       
        return null;
    }
     


    protected abstract double getQueuingPercentDone();

    /***
     * Returns the file name of the file that can be downloaded for this worker.
     * @param id The worker id.
     * @return The file name.
     * @throws IOException Error reading metadata or invalid file state.
     */
    public abstract String getDownloadFilename(WorkerThreadId id) throws IOException;

    /**
     * Returns the document content type of the file that can be downloaded for this worker.
     * @param id The worker id.
     * @return The document content type.
     * @throws IOException Error reading metadata or invalid file state.
     */
    public abstract String getDownloadContentType(WorkerThreadId id) throws IOException;
     
    public abstract String getSessionIdBaseName();


    /**
     * Returns the percent complete from the stored metadata, or null when reading the metadata
     * fails.
     */
    protected final Double getWorkerProgress(WorkerThreadId id)
    {
        try
        {
            return getResourceHandler().getMetaData(new DocumentProcessingMetadataKey(id),this).getPercentComplete();
        }
        catch (IOException e)
        {
            jiLogManager.handleException(parentId, e);
        }
       
        return null;
    }
    /**
     * Returns the message from the stored metadata, or null when reading the metadata fails.
     */
    protected final String getWorkerStatusMessage(WorkerThreadId id)
    {
        try
        {
            return getResourceHandler().getMetaData(new DocumentProcessingMetadataKey(id),this).getMessage();
        }
        catch (IOException e)
        {
            jiLogManager.handleException(parentId, e);
        }
       
        return null;
    }


    /**
     * Sends progress information to the client.
     * @param id The worker id.
     * @param request The client request.
     * @param response The client response.
     * @param viewoneRequest The render creation request.
     * @throws IOException An error occurred sending the progress information.
     */
    protected final void sendProgress(WorkerThreadId id, HttpServletRequest request, HttpServletResponse response, ViewONERenderCreationRequest viewoneRequest) throws IOException
    {
        // The language comes from the request headers and is used to localise every message below
        // except the timeout message.
        final String requestLanguage = jiLanguageUtil.getLanguage(request, null);//gets it from request header
         
        final WorkerState state;
        String statusMessage;
        Double percentDone = null;
         
        // A worker still in THREADS is asked directly for live state, progress and message;
        // otherwise the values come from the metadata that the worker left behind.
        WorkerThread workerThread = getWorkerThread(id);
       

        if(workerThread != null)
        {
            state = workerThread.getState();
            percentDone = workerThread.getProgress();   
            statusMessage = workerThread.getStatusMessage();
        }
        else
        {
            final WorkerState eState = getWorkerState(id);
            if(eState==null)
            {
                //no metadata is available for this worker
                state = WorkerState.NOT_VALID;  //any value other than NOT STARTED or STARTED
                statusMessage = null;
            }
            else
            {
                state = eState;
                percentDone = getWorkerProgress(id);
                statusMessage = getWorkerStatusMessage(id);
            }
        }
         
        // Missing progress counts as 0 so that the arithmetic in the STARTED case always has a
        // number.
        if(percentDone == null)
        {
            percentDone = 0d; //default is 0
        }
         
        double  fPercentDone;
        // Fraction of the bar left after queuing; if getQueuingPercentDone returns 10, this is
        // (100 - 10) / 100 = 0.9.
        double remainingPercentDone = (100d - getQueuingPercentDone())/100d;
       
        switch(state)
        {
            // A worker that has not started always reports 0 percent with the waiting-in-queue
            // message.
            case NOT_STARTED:	
                {
                    StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.WORKING, jiMsg.strRes(getMessageId(MessagesIdentifers.WAITING_QUEUE), requestLanguage, getParentId()));
                     
                    sendProgress( id,statusResponse, 0d,null,null, response);
                }
                break;
            // While waiting for the document the bar stands at the queuing share, e.g. 10 when
            // getQueuingPercentDone returns 10.
            case WAITING_FOR_DOCUMENT:
                {
                    StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.WORKING, jiMsg.strRes(getMessageId(MessagesIdentifers.PREPARING_FILE), requestLanguage, getParentId()));
                     
                    sendProgress( id,statusResponse,getQueuingPercentDone(),null,null, response);
                }
                break;
            case STARTED:
                {
                    String msg = statusMessage;
                    if(jiBaseUtil.isEmpty(msg))
                    {
                        msg = jiMsg.strRes(getMessageId(MessagesIdentifers.PREPARING_FILE), requestLanguage, getParentId());
                    }
                    // Scales worker progress into the part after queuing; with a queuing share of
                    // 10 and a worker at 50, the result is 10 + 0.9 * 50 = 55.
                    fPercentDone = getQueuingPercentDone() + (remainingPercentDone  * percentDone);  // percentDone is 0-100
                    StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.WORKING, msg);
                     
                    sendProgress( id,statusResponse, fPercentDone,null,null, response);
                }
                break;
            case FINISHED:
                {
                    String retMsg = null;
                    XMLResponseData statusResponse = null;
                    // finishWork decides the success of a finished job: a non-null result is sent
                    // with a complete status, and a null result turns the reply into an abort
                    // error.
                    XMLResponseData resultResponse = finishWork(id);
                     
                    if(resultResponse != null)
                    {	
                        retMsg = jiMsg.strRes(getMessageId(MessagesIdentifers.PREPARATION_COMPLETE), requestLanguage, getParentId());
                        statusResponse = new StatusXMLResponseData(StatusType.COMPLETE, retMsg);

                        // sendComplete uses this 0 for both page counts, so the reply carries
                        // numPagesProcessed and totalPagesToProcess of 0.
                        sendComplete( id,statusResponse, resultResponse, 0, response);
                    }
                    else
                    {
                        log("Process complete but failed to find response data. Returning abort message.");
                        retMsg = jiMsg.strRes(getMessageId(MessagesIdentifers.ABORTED), requestLanguage, getParentId());	
                        statusResponse = new StatusXMLResponseData(StatusType.ERROR, retMsg);

                        sendError( id,statusResponse,response);
                    }
                }
                break;
            case ERROR_USERINPUT_REQUIRED:
                // The status message is sent both as the error text and as the conversationId
                // attribute, with the percentage set to 100.
                StatusXMLResponseData responseData = new StatusXMLResponseData(StatusType.ERROR, statusMessage);
                responseData.addAttribute("conversationId", statusMessage);

                boolean error = true;
                sendMessage( id,responseData, error, 100d,null,null,null, response);
                break;
            case ERROR_OCCURRED:
                {
                    if(jiBaseUtil.isEmpty(statusMessage))
                    {
                        // A live worker may carry no message, so the stored metadata is checked
                        // before the generic abort text is used.
                        statusMessage = getResourceHandler().getMetaData(new DocumentProcessingMetadataKey(id),this).getMessage();
                    }
                    if(jiBaseUtil.isEmpty(statusMessage))
                    {
                        statusMessage = jiMsg.strRes(getMessageId(MessagesIdentifers.ABORTED), requestLanguage, getParentId());	
                        log("Error occurred but with no error message. Returning abort message.");
                    }

                    StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.ERROR, statusMessage);
                     
                    sendError( id,statusResponse,response);
                }
                break;
            case DOCUMENT_NOT_FOUND:
                {
                    log("Invalid worker status: " + state + ". Returning abort message.");
                    String retMsg = jiMsg.strRes(jiMsgConstants.ioNotFound, requestLanguage, getParentId());	
                    StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.ERROR, retMsg);
                     
                    sendError( id,statusResponse,response);
                }
                break;
            case OPERATION_NOT_SUPPORTED_FOR_DOCUMENT:
                {
                    String retMsg = jiMsg.strRes(jiMsgConstants.unsupportedOpForDocument, requestLanguage, getParentId());

                    //log msg
                    log("Unsupported operation for this document.");
                     
                    StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.ERROR, retMsg);
                     
                    sendError( id,statusResponse,response);
                }
                break;
            case CANCELLED:
                {
                    if(jiBaseUtil.isEmpty(statusMessage))
                    {
                        statusMessage= jiMsg.strRes(getMessageId(MessagesIdentifers.CANCELLED), requestLanguage, getParentId());	
                    }

                    StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.CANCELLED, statusMessage);
                     
                    // A null percentage leaves the percentage element out of the cancelled reply.
                    sendProgress( id,statusResponse, null, null,null, response);
                }
                break;
            case TIMEOUT:
                {		
                    if(jiBaseUtil.isEmpty(statusMessage))
                    {
                        statusMessage= jiMsg.strRes(getMessageId(MessagesIdentifers.TIMEOUT), getParentId());	

                        //log msg
                        log(statusMessage);
                    }
                    StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.ERROR, statusMessage);
                     
                    sendError( id,statusResponse,response);
                }
                break;
            // Covers NOT_VALID and any other state without its own case, replying with a generic
            // abort error.
            default:
                log("Invalid worker status: " + state + ". Returning abort message.");
                String retMsg = jiMsg.strRes(getMessageId(MessagesIdentifers.ABORTED), requestLanguage, getParentId());	
                StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.ERROR, retMsg);
                 
                sendError( id,statusResponse,response);
                break;
        }
    }

    /**
     * Performs operations required to finish a worker request. Returns the result response data, which is sent
     * along with the completion status.
     * 
     * @param id The worker id.
     * @return The result response data, or null if none is available.
     * @throws IOException An error occurred finishing the work.
     */
    protected abstract XMLResponseData finishWork(WorkerThreadId id) throws IOException;

    /**
     * Error replies carry only the status block; no percentage, page counts or result are written.
     */
    protected final void sendError(WorkerThreadId id, XMLResponseData statusResponse,HttpServletResponse resp) throws IOException
    {
        boolean error = true;

        sendMessage(id,statusResponse, error,null,null,null,null, resp);

    }
     

    /**
     * The single page count fills both the processed and the total element, and a null result
     * marks the reply as an error.
     */
    protected final void sendComplete(WorkerThreadId id, XMLResponseData statusResponse, XMLResponseData resultResponse,  Integer pagesProcessed, HttpServletResponse resp) throws IOException
    {
        boolean error = false;
        if ( resultResponse == null )
            error = true; 

        sendMessage(id,statusResponse, error,null,pagesProcessed,pagesProcessed,resultResponse, resp);
    }
     
    protected final void sendProgress(WorkerThreadId id,XMLResponseData statusResponse, Double percentDone,  Integer pagesProcessed, Integer totalPagestoProcess, HttpServletResponse resp) throws IOException
    {
        boolean error = false;

        sendMessage(id,statusResponse, error,percentDone,pagesProcessed,totalPagestoProcess,null, resp);
    }

    /**
     * Sends the status message to the client as XML.
     * @param id The worker id, or null if none is known.
     * @param statusResponse The status data.
     * @param error Whether the message reports an error.
     * @param percentDone The percentage done, or null.
     * @param pagesProcessed The number of pages processed, or null.
     * @param totalPagesToProcess The total number of pages to process, or null.
     * @param resultResponse The result data, or null.
     * @param resp The client response.
     * @throws IOException An error occurred writing the message.
     */
    protected final void sendMessage(WorkerThreadId id, XMLResponseData statusResponse, boolean error, Double percentDone, Integer pagesProcessed, Integer totalPagesToProcess, XMLResponseData resultResponse , HttpServletResponse resp) throws IOException
    {
        // These headers ask clients and proxies not to cache the reply, since each status request
        // must see the current state.
        resp.addHeader("Cache-Control", "no-cache no-store");
        resp.addHeader("Expires", "0");
        resp.setContentType("application/xml;charset=UTF-8");

         
        // The stream is wrapped in a UTF-8 writer to match the encoding given in the content type
        // and in the XML declaration.
        final OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(resp.getOutputStream()), "UTF-8");

        // Autoflush in PrintWriter acts only on println and similar calls, so the explicit flush
        // at the end is what pushes the buffered XML out.
        final PrintWriter pw = new PrintWriter(out, true);
        pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        pw.print("<workstatus");
        // The id attribute is written only when an id is known, e.g. not for doUpdateStatus
        // without an id or for handleException.
        if(id != null)
        {
            pw.print(" id=\"");		
        	pw.print(id.getId());
        	pw.print('"');
        }
        pw.print(">\n");
         
        if( statusResponse != null )
        {
            // The status block is written before the result block, so clients read the state
            // before any result data.
            statusResponse.writeResponse(pw);
        }

        if( resultResponse != null )
        {
            resultResponse.writeResponse(pw);
        }

         
        if(percentDone != null)
        {
            pw.print("<percentage>");
            pw.print(percentDone.toString());
            pw.print("</percentage>\n");
        }

        // The mime type element needs an id, because the type is looked up from the worker's
        // download type or file name; it is left out when that lookup gives null.
        if( id != null)
        {

            String mimeType = getContentType(id);
            if(mimeType != null)
            {
                pw.print("<mimeType>");
                pw.print(mimeType);
                pw.print("</mimeType>\n");
            }
        }
        if( pagesProcessed != null )
        {
            pw.print("<numPagesProcessed>");
            pw.print(pagesProcessed.toString());
            pw.print("</numPagesProcessed>\n");
        }

        if( totalPagesToProcess != null )
        {
            pw.print("<totalPagesToProcess>");
            pw.print(totalPagesToProcess.toString());
            pw.print("</totalPagesToProcess>\n");
        }

        pw.print("</workstatus>\n");
        // The writer is flushed but not closed, leaving the response stream open.
        pw.flush();
    }

    /**
     * Builds the defaults only once per servlet; it also writes the low memory support setting as
     * "true" into the caller's subProps map before using it.
     */
    @Override
    protected void initPoolItemDefaults(String parentEntityName,String instanceRoot,Map<String,String> subProps)
    {
        if (defaults==null)
        {
            subProps.put(jiDocumentConfig.LOW_MEM_SUPPORT.getName(),"true");			
            defaults= new StandaloneToolkitDefaults(instanceRoot,subProps,parentEntityName,tokenParsingTimeout,thumbSize,true,getTempFileCreator(subProps));
        }
    }

    /**
     * Looks up the worker id named by the "workerid" header or parameter of the request.
     * @param request The client request.
     * @param viewoneRequest The render creation request.
     * @return The worker id, or null if none was found.
     */
    protected final WorkerThreadId getWorkerId(HttpServletRequest request, ViewONERenderCreationRequest viewoneRequest)
    {
        // The header wins over the request parameter when both are present.
        String workerId = request.getHeader("workerid");
        if(workerId == null)
        {
            workerId = request.getParameter("workerid");
        }
        // neither the header nor the request parameters contain the key
        if (workerId==null) {
            return null;
        }
         
        // look in the session for the info
        HttpSession session = request.getSession();
        // getSession() creates a session when none exists, so this lookup can run for a fresh
        // session and simply find nothing.
        if(session != null)
        {
            WorkerThreadId id = (WorkerThreadId)session.getAttribute(workerId);
            if (id != null) {
                return id;
            }
        }

         
        //look in the servlet context for this info
        Object obj = getServletContext().getAttribute(workerId);
        if (obj!=null) 
        {
            return (WorkerThreadId)obj;
        }

        // we have not been handled before
        return null;
    }
     
    /**
     * @param msg The message identifier. Extending classes should give the corresponding message ids relevant to their functionality.
     * @return The message id.
     */
    protected abstract int getMessageId(MessagesIdentifers msg);
     
    protected abstract boolean hasClientConfigError(HttpServletRequest request, HttpServletResponse response, ViewONERenderCreationRequest viewoneRequest) throws ServletException, IOException;

    /**
     * Client configuration errors stop the request before any sub_op runs; an empty or missing
     * sub_op means start, and an unrecognised one writes no reply at all.
     */
    @Override
    protected final void handleRequestInternal(HttpServletRequest request, HttpServletResponse response, jiViewONERequest jiReq) throws jiInvalidClientRequestException, ServletException, ServiceException, IOException
    {		
        String language = jiLanguageUtil.getLanguage(request,null);
 
        ViewONERenderCreationRequest viewoneRequest = (ViewONERenderCreationRequest)jiReq;
         

        String subOp =  request.getParameter(PARAMNAME_SUBOP);

        if (hasClientConfigError(request, response, viewoneRequest)) 
        {
            return;
        }
         

        if(subOp == null || subOp.length() == 0)
        {
            subOp = SUBOP_DEFAULT;
        }

        //For these operations we assume the worker ID is set, or will be
        if(subOp.equals(SUBOP_START))
        {
            // The id is created before the license check so that even a failed start can reply
            // with an id in its error XML.
            WorkerThreadId id = initNewWorkerThreadId();

            //catch any exception here - log it and return back the error to client...
            try
            {
                // A license failure throws here and is reported through the catch below, like any
                // other failure during start.
                validateLicenseForRequest(getLicense(jiReq), getLicenseType(jiReq), jiReq);
                doStartWork(request, response, viewoneRequest, id);
            }
            catch(Throwable t)
            {
                logError("Error trying to start worker \""+getServerLicenseName()+"\": ",t);
                String retMsg = jiMsg.strRes(getMessageId(MessagesIdentifers.START_FAILED), language, getParentId());
                StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.ERROR, retMsg);				
                sendError(id, statusResponse, response);
            }
         
        }
        else if(SUBOP_STATUS.equals(subOp))
        {
            doUpdateStatus( request, response, viewoneRequest);
        }
        else if(SUBOP_CANCEL.equals(subOp))
        {
            doCancelWork( request, response, viewoneRequest);
        }

    }
    
    /**
     * initializes a untied worker id
     */
    public WorkerThreadId initNewWorkerThreadId()
    {
        // Each call makes a new id from this servlet and its session base name; it is not tied to
        // a session until startThreadAndSendProgress stores it.
        return new WorkerThreadIdImpl(this,getSessionIdBaseName());
    }
    /**
     * Writes only when module tracing is on, while logError always writes.
     */
    public final void logInfo(String msg)
    {
        if (isTraceModule())
        {
            log(msg);
        }
    }
    
    protected final void logError(String msg)
    {		
        log(msg);		
    }
    
    protected final void logError(String msg,Throwable t)
    {		
        log(msg,t);		
    }
    
    /**
     * Subclasses may override this to add steps before the worker starts; the default just logs
     * and starts.
     */
    protected void doStartWork(HttpServletRequest request, HttpServletResponse response, ViewONERenderCreationRequest viewoneRequest,WorkerThreadId id) throws Exception
    {
        logInfo("Start Work");
        startThreadAndSendProgress(request, response, viewoneRequest,id);
    }
    
    /**
     * Creates the uploader, lets the subclass start the worker, records the id in the session and
     * then writes the first status reply for it.
     */
    protected WorkerThreadId startThreadAndSendProgress(HttpServletRequest request, HttpServletResponse response, ViewONERenderCreationRequest viewoneRequest,final WorkerThreadId id) throws Exception
    {
        HttpSession session = request.getSession();
         
        //Create an uploader to handle the stream and pass it to the worker.
        final Uploader uploader = createUploader(request, response, viewoneRequest);
         
        startWorkerThread(request, viewoneRequest, id, uploader);

        if(session != null)
        {
            // Stored under its own id string, which is the key that getWorkerId later looks up
            // from the "workerid" header or parameter.
            session.setAttribute(id.getId(), id);
        }
         
         

        WorkerThread workerThread = getWorkerThread(id);
        // If the worker is not yet running, a short pause lets it move on, so the first reply is
        // more likely to show real progress.
        if(workerThread != null && (workerThread.getState() == WorkerState.NOT_STARTED || workerThread.getState() == WorkerState.WAITING_FOR_DOCUMENT))
        {
            jiUtil.sleep(50, 279, parentId); //give workers a chance to start
        }
         
        sendProgress(id,request,response,viewoneRequest);

        return id;
    }
     
    protected Uploader createUploader(HttpServletRequest request, HttpServletResponse response, ViewONERenderCreationRequest viewoneRequest) throws IOException
    { 
        // The upload servlet passed here may be null when the parent has no upload proxy or it is
        // of another type.
        Uploader uploader= UploaderFactory.createUploader(getUploadServlet(getParentServlet()), request, response, 
                viewoneRequest,getServletContext(),parentId,urltoExternalRemapper,this);
        return uploader;		
    }
     
    /**
     * Replies with the worker's current status, or with an abort error when the request names no
     * known worker.
     */
    public final void doUpdateStatus(HttpServletRequest request, HttpServletResponse response, ViewONERenderCreationRequest viewoneRequest) throws IOException, jiSplitPageGenerationException
    {

        WorkerThreadId id = getWorkerId( request,viewoneRequest);

        //No worker id was found for this request.
        if(id == null)
        {
            String language = jiLanguageUtil.getLanguage(request,null);

            String retMsg = jiMsg.strRes(getMessageId(MessagesIdentifers.ABORTED), language, getParentId());	
            // The status type is ERROR, matching the other abort replies.
            StatusXMLResponseData statusResponse = new StatusXMLResponseData(StatusType.ERROR, retMsg);
             
            // id is null on this path, so the error XML has no id attribute.
            sendError( id,statusResponse,response);
             
            jiLogManager.handleException(parentId, new Exception("Failed to find worker thread ID. Returning abort message."));
        }
        else
        {
            sendProgress( id,request,response,viewoneRequest);
        }
    }
     
    /**
     * Cancels a running worker and replies with its status; when there is no id or the worker has
     * already left THREADS, no reply is written.
     */
    public final void doCancelWork(HttpServletRequest request, HttpServletResponse response, ViewONERenderCreationRequest viewoneRequest) throws IOException
    {	
        WorkerThreadId id = getWorkerId( request,viewoneRequest);

        if(id != null)
        {
            //Cancel the worker and continue with updating status
            WorkerThread worker = getWorkerThread(id);

            if(worker !=null )
            {
                // The status is read right after cancel, so it shows whatever state the worker has
                // reached, not necessarily CANCELLED.
                worker.cancel();		

                sendProgress(id, request,response,viewoneRequest);
            }
        }

    }

 
    @Override
    public void initSubParameters(ServletConfig cnfg) throws Exception
    {
        super.initSubParameters(cnfg);

        useNewWorkerCode = getConfigurationProperties().getBooleanProperty("useNewWorkerCode", false);
        // Reads the timeout as a time value in milliseconds, defaulting to three hours (10,800,000
        // ms).
        this.internalThreadTimeout = jiPropertyUtil.getTime(getConfigurationProperties(), false, "internalThreadTimeout", 3 * 60 * 60 * 1000L, SizeUnitTime.MILLISECONDS, 0L, null);
    }

    public boolean useNewWorkerCode()
    {
        return useNewWorkerCode;
    }


    /**
     * Prefers the subclass's download content type, trimmed; when that is null or empty, the type
     * is derived from the download file name. On any exception the error is logged and the value
     * held at that point is returned.
     */
    public String getContentType(WorkerThreadId id)
    {
        String contentType = null;

        try
        {
             
            contentType = getDownloadContentType(id);
            if(contentType != null && contentType.length() !=0)
            {
                contentType = contentType.trim();
            }
            else 
            {
                contentType = getContentType(getDownloadFilename(id));
            }
             
        }
        catch(Exception t)
        {
            logError("Unable to get content type of the downloadable document", t);

        }	
        return contentType;
    }
     
     
    /**
     * Returns the mime type for the file.
     * @param fileName The file name.
     * @return The mime type.
     */
    public static String getContentType(String fileName)
    {
        String mimeType = null;
        if(!jiStringUtil.isEmpty(fileName))
        {
            String extension = jiExtensionUtil.getExtension(fileName);
            if(extension == null || extension.equalsIgnoreCase("pdf"))
            {
                mimeType = "application/pdf";
            }
            else
            {
                mimeType = "image/tiff";
            }
        }

        return mimeType;
    }

   /**
    * Returns null when the platform has no upload proxy or when the servlet behind the proxy is
    * not the internal upload servlet.
    */
   public static ViewOneInternalUploadServlet getUploadServlet(ViewOnePlatformService platformService)
    {
        jiHostedServletProxy proxy = platformService.getServletProxyFor("upload");
    	if (proxy==null)
    	{
    		return  null;
    	}
        HttpServlet servlet = Handler.getServlet(proxy.getName());
        if(!(servlet instanceof ViewOneInternalUploadServlet))
        {
            return null;
        }
        return (ViewOneInternalUploadServlet)servlet;
    }
    
    
    /**
     * Returns true once error XML in the request's language has been written; if writing fails,
     * both the write failure and the original exception are logged and false is returned.
     */
    @Override
    public boolean handleException(HttpServletResponse response,
                    jiViewONERequest request, jiException e) throws IOException {
        try
        {			
            sendError( null, new StatusXMLResponseData(StatusType.ERROR, e.getMessageWithLanguage(request.getLanguage())), response);

            return true;
            
        }
        catch (Exception e1) 
        {
            jiLogManager.handleException(getParentId(), e1);
        }
        jiLogManager.handleException(getParentId(), e);
        return false;
        
    }

    
    
 
    /**
     * The pool is created after the superclass has initialised the servlet.
     */
    @Override
    public void init(ServletConfig cnfg) throws ServletException
    {
        super.init(cnfg);
        initThreads();
    }

    /**
     * Pool shutdown failures are logged, not thrown, so super.destroy() is always reached.
     */
    @Override
    public void destroy()
    {		
        try
        {
            destroyWorkerPool();
        }
        catch (Throwable t)
        {
            jiLogManager.handleException(getParentId(), t);
        }
       
        super.destroy();
    }
     
     
    /**
     * Returns the resource handler that holds the worker metadata, creating it on first use.
     */
    public final ResourceHandler getResourceHandler() throws IOException
    {
         
        //We only need to initialize the resource handler once.
        synchronized(RESOURCEHANDLER_LOCKOBJECT)
        {
            if(resourceHandler == null)
            {
                resourceHandler = getDocInfos().getCache().getResourceHandler("S" + this.getClass().getName() + "SpecialWorkerMagicValue");
            }
            return resourceHandler;
        }
    }

    /**
     * Removes the worker with the given id from the running threads.
     * @param id The worker id.
     * @throws IOException
     */
    public void expireThread(WorkerThreadId id) throws IOException
    {
          THREADS.remove(id.getId());
    }
     
    /**
     * Generates the page info for the passed in page number.
     * 
     * @param renderInfo The document render information.
     * @param pageInfo The page info.
     * @param ddRequest The document data request.
     * @param pageNumber The page number to generate the page info for.
     * @return The page info.
     * @throws ServiceException An error occurred generating page info.
     */
    public jiPageInfo generatePageInfo(RenderInformation renderInfo, jiPageInfo pageInfo, DocumentRequest ddRequest, int pageNumber) throws ServiceException
    {
        return super.generatePageInfo(renderInfo, pageInfo, ddRequest, false, pageNumber, false);
    }
    /**
     * Validates the license for the request, except for print requests.
     */
    @Override
    protected void validateLicenseForRequest(Entitlement entitlement,LicenseProvider.LicenseType licEventType, LicensedClientRequest request) throws jiInvalidServerLicenseException, jiInvalidClientRequestException
    {
        // The empty branch lets PRINT pass without calling the superclass check; every other
        // license type goes to super.
        if (licEventType==LicenseProvider.BuiltinLicenseType.PRINT) {
            // print requests are not validated here
        }
        else
        {
            super.validateLicenseForRequest( entitlement, licEventType, request);
        }
    }
     
     
    /**
     * Retrieve the png image from the provided url location. Uses TileStreamer to do this.
     * 
     * @param url
     * @return InputStream of the image.
     * @throws IOException The image could not be retrieved.
     */
    @Override
    public InputStream getPngImage(String url) throws IOException
    {
        String errorMsg;

        // The tile proxy must lead to a TileStreamerServlet, because its request handler is called
        // below.
        HttpServlet servlet = getParentServlet().getServletProxyFor("tile").getServlet();
        TileStreamerServlet tileServlet = null;
         
        if(servlet instanceof TileStreamerServlet)
        {
            tileServlet = (TileStreamerServlet)servlet;
        }
        else
        {
            throw new IOException("Internal Error - Tile Operation does not go to Tile Servlet");
        }

        // Use Fake HTTP objects because TileStreamer doesn't have a renderTileToStream
        Map<String, List<String>> params = getAnnotResParams(url);
        Map<String, String> renderParams = new HashMap<String, String>();
        FakeHttpServletRequest httpRequest = new FakeHttpServletRequest(new URL(url), getServletContext(), null, params, renderParams, null);
        FakeHttpServletResponse httpResponse = new FakeHttpServletResponse();
         
        try
        {
            tileServlet.handleRequestInternal(httpRequest, httpResponse, tileServlet.getViewONERequest(httpRequest, httpResponse));
            // Only a 200 status counts as success; any other code is put into the error message,
            // e.g. "HTTP Error: 404".
            if(httpResponse.getResponseCode() == HttpServletResponse.SC_OK)
            {
                return new ByteArrayInputStream(httpResponse.getOutputBytes());
            }
             

            errorMsg = "Unable to retrieve the image stamp - HTTP Error: " + httpResponse.getResponseCode();
        }
        catch(Exception e)
        {
            // Exceptions from the tile servlet are caught and their message copied into the
            // IOException thrown below, so callers see one exception type.
            errorMsg = "Failed to retrieve image stamp: "+e.getMessage();
        }
        IOException jiE = new IOException(errorMsg);
        throw jiE;
    }
    
    /**
     * Each parameter maps to a one-element list, matching the multi-valued form that the fake
     * request expects.
     */
    private Map<String, List<String>> getAnnotResParams(String url)
    {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        List<String> opVals = new ArrayList<String>();
        opVals.add("tile");
        params.put("op", opVals);
        List<String> annotVals = new ArrayList<String>();
        annotVals.add("true");
        params.put("annotres", annotVals);
        List<String> urlParams = new ArrayList<String>();
        urlParams.add(url);
        params.put("originalDocURL", urlParams);

        return params;
    }
    /**
     * Identifies the messages whose ids sub-classes supply through getMessageId.
     */
    protected enum MessagesIdentifers
    {
        START_FAILED,
        PREPARATION_COMPLETE,
        WAITING_QUEUE,
        PREPARING_FILE,
        PREPARING_PAGEN,
        ABORTED,
        CANCELLED,
        TIMEOUT,

    }

}
