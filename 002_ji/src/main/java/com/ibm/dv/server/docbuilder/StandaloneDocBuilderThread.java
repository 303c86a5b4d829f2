/*
 * Background worker that builds the outputs of one StandaloneDocBuilderRequest. runWorker first
 * resolves every document source named by the output models, splitting them into PDF sources
 * (cachedDocuments) and all others (documentsToConvert). It then checks prerequisites, builds the
 * annotation files for each output id, and builds and uploads each DOCUMENT output as a PDF
 * together with the annotation files of the same id. Progress, errors and the final outputs are
 * published through setState into a DocBuilderState stored under this thread's DocBuilderKey,
 * which the servlet reads. workerStateProvider.interruptIfRequired is called between steps so that
 * cancellation or timeout can stop the work.
 */
package com.ibm.dv.server.docbuilder;

import com.ibm.dv.docbuilder.OutputType;
import com.ibm.dv.docbuilder.model.DocumentSource;
import com.ibm.dv.server.docbuilder.exception.DocBuilderException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import ji.document.datasource.jiDefaultDocumentDataSource;
import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.io.jiFileRead;
import ji.io.jiIOUtil;
import ji.res.jiMsg;
import ji.server.conversion.OutputConversionFormat;
import ji.server.util.DocIdUtil;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.servlet.DocumentProgressWorkerThread;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.WorkerState;
import ji.streamer.servlet.WorkerThreadId;
import ji.streamer.servlet.documents.RenderInformationDelegate;
import ji.streamer.servlet.documents.RepositoryAccessException;
import ji.streamer.servlet.jiDefaultStreamerRequest;
import ji.streamer.splitter.jiSplitPageGenerationException;
import ji.util.jiViewerEnvironment;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

public class StandaloneDocBuilderThread extends DocumentProgressWorkerThread
{
    /**
     * Sources whose content type is not PDF; a single entry makes checkPrerequisites fail the
     * whole job.
     */
    private Map<DocumentSource, RenderInformation> documentsToConvert;

    /**
     * Annotation files keyed by output id; uploadAnnots fills the map, uploadDocuments attaches
     * the files to uploads and then deletes them.
     */
    private final Map<String, DocBuilderAnnotationFiles> annotationsFiles=new HashMap<String, DocBuilderAnnotationFiles>();

    protected final StandaloneDocBuilderRequest ajaxRequest;

    protected final WorkerThreadId id;

    /**
     * PDF sources with their render information; both the PDF builder and the annotations builder
     * read from this map.
     */
    protected Map<DocumentSource, RenderInformation> cachedDocuments;

    /**
     * Holds the PDF builder for the DOCUMENT output currently being built; it is replaced for each
     * one.
     */
    private PDFDocBuilder builder=null;

    public StandaloneDocBuilderThread(StandaloneDocBuilderServlet servlet2, StandaloneDocBuilderRequest ajaxRequest2, WorkerThreadId id)
    {
        super(servlet2, ajaxRequest2);
        this.ajaxRequest = ajaxRequest2;
        this.id = id;
        setCurrentState(WorkerState.NOT_STARTED, null, null);
    }

    @Override
    public void runWorker() throws TimeoutException, InterruptedException
    {
        try
        {
            setCurrentState(WorkerState.STARTED, null, null);
            jiDocumentConfig docConfig = ajaxRequest.getDocumentConfig();
            processDocumentSources(getSources(), docConfig, ajaxRequest.getRawConfig());
            // -1 means every prerequisite holds; any other value is a message id passed on to
            // setError.
            int error = checkPrerequisites();
            if (error == -1)
            {
                List<DocBuilderViewInfo> viewInfos=ajaxRequest.getOutputs();
                // Annotations are built first because uploadDocuments looks up annotationsFiles by
                // output id.
                uploadAnnots(viewInfos);
                uploadDocuments(viewInfos);
                // Output views are stored only on success, which is what later lets finishWork
                // build the download URLs.
                setState(WorkerState.FINISHED, null, ajaxRequest.getOutputs());
            }
            else
            {
                setError(error);
            }
        }
        catch (DocBuilderException e)
        {
            jiLogManager.handleException(servlet.getParentId(), e);
            // The message id carried by the exception is used when it has one; otherwise the
            // generic failed-start message is used.
            if (e.getMessageInt() != -1)
            {
                setError(e.getMessageInt());
            }
            else
            {
                jiLogManager.handleException(servlet.getParentId(), e);
                setError(jiMsgConstants.docBuilderFailedStart);
            }
        }
        catch (CancellationException | TimeoutException | InterruptedException e)
        {
            // Cancellation, timeout and interruption propagate to the caller instead of being
            // turned into an error state.
            throw e;
        }
        catch (RepositoryAccessException e)
        {
            jiLogManager.handleException(servlet.getParentId(), e);
            // A repository access failure is reported as DOCUMENT_NOT_FOUND with the not-found
            // message rather than as a generic error.
            setState(WorkerState.DOCUMENT_NOT_FOUND, jiMsg.strRes(jiMsgConstants.ioNotFound, servlet.getParentId()), null);
        }
        catch (Throwable e)
        {
            jiLogManager.handleException(servlet.getParentId(), e);
            setError(jiMsgConstants.docBuilderFailedStart);
        }
        finally
        {
            // The document source is released whether the run succeeded or failed. Failing to
            // obtain the resource handler becomes an error state, and failing to release is
            // ignored.
            ResourceHandler resHandler = null;
            try
            {
                resHandler = servlet.getResourceHandler();
            }
            catch (IOException e)
            {
                jiLogManager.handleException(servlet.getParentId(), e);
                setError(jiMsgConstants.docBuilderFailedStart);
            }
            if (null!=resHandler) try
            {
                resHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Returns the ANNOTATIONS output sharing viewId, or null when the request has none.
     */
    private DocBuilderViewInfo getAnnotationViewInfo(String viewId)
    {
        for(DocBuilderViewInfo viewInfo: ajaxRequest.getOutputs())
        {
            if(OutputType.ANNOTATIONS == viewInfo.getContentType() && viewInfo.getId().equals(viewId))
            {
                return viewInfo;
            }
        }
        return null;
    }

    private void uploadDocuments(List<DocBuilderViewInfo> viewInfos) throws DocBuilderException, IOException, InterruptedException, TimeoutException
    {
        try
        {
            for (DocBuilderViewInfo viewInfo : viewInfos)
            {
                workerStateProvider.interruptIfRequired();
                if (viewInfo.getContentType() == OutputType.DOCUMENT)
                {
                    jiFileRead temporaryFile = null;
                    workerStateProvider.interruptIfRequired();
                    try
                    {
                        // Builds the PDF from the output's model using only the PDF sources; build
                        // returns a temporary file.
                        builder = new PDFDocBuilder(viewInfo.getModel(), servlet.getParentId(), cachedDocuments, null,this,workerStateProvider);
                        temporaryFile = builder.build();
                        workerStateProvider.interruptIfRequired();
                        // An output without an uploader has its built file discarded by the
                        // finally block.
                        if (viewInfo.getUploader() != null)
                        {
                            URI realDownloadURL = URI.create(viewInfo.getUploader().getDownloadURL());
                            DocBuilderViewInfo annotationsViewInfo=getAnnotationViewInfo(viewInfo.getId());
                            // When the request has no ANNOTATIONS output for this id, the default
                            // annotation MIME type is used.
                            String annotationsMimeType=(null!=annotationsViewInfo)?annotationsViewInfo.getMimeType():"text/vnd.ibm.viewone-annotations+ant";
                            UploadServletMetadata metadata = new UploadServletMetadata(viewInfo.getUploader().getUploadTicket(), viewInfo.getLabel(), viewInfo.getMimeType(), realDownloadURL,
                                    null, annotationsMimeType, ajaxRequest.getRawConfig());
                            // uploadAnnots has already stored annotation files for every output
                            // id, so a DOCUMENT output always finds its own here.
                            viewInfo.getUploader().upload(temporaryFile, servlet.getDocInfos(), metadata,this.annotationsFiles.get(viewInfo.getId()),servlet);
                        }
                    }
                    finally
                    {
                        // The temporary PDF is closed and deleted whether or not the upload
                        // succeeded.
                        if (null != temporaryFile)
                        {
                            jiIOUtil.closeQuietly(temporaryFile);
                            temporaryFile.delete(servlet.getParentId());
                        }
                    }
                }
            }
        }
        finally
        {
            // Annotation files for every id are deleted only after all documents are processed,
            // including when one of them failed.
            if(null!=annotationsFiles)
            {
                for (String id : annotationsFiles.keySet())
                {
                    annotationsFiles.get(id).deleteAnnotationFiles(servlet.getParentId());
                }
            }
        }
    }

    private void uploadAnnots(List<DocBuilderViewInfo> viewInfos) throws IOException, InterruptedException, TimeoutException
    {
        // Ids already handled are skipped, so a DOCUMENT and an ANNOTATIONS output sharing an id
        // produce one set of annotation files.
        List<String> done=new ArrayList<String>();
        for (DocBuilderViewInfo viewInfo : viewInfos)
        {
            workerStateProvider.interruptIfRequired();
            if (!done.contains(viewInfo.getId()))
            {
                DocBuilderViewInfo annotViewInfo=getAnnotationViewInfo(viewInfo.getId());
                // When an id has only a DOCUMENT output, a temporary ANNOTATIONS view with the
                // default type and file name and the same model is used.
                if(annotViewInfo==null)
                {
                    annotViewInfo=new DocBuilderViewInfo(viewInfo.getId(), OutputType.ANNOTATIONS.name(),"text/vnd.ibm.viewone-annotations+ant","newAnnotations.ant");
                    annotViewInfo.setModel(viewInfo.getModel());
                }
                workerStateProvider.interruptIfRequired();
                AnnotationsBuilder builder= new AnnotationsBuilder(annotViewInfo,this.cachedDocuments,servlet,jiViewerEnvironment.getEnvironment(servlet.getParentId()).getTempFileCreator(),ajaxRequest);
                try
                {
                    DocBuilderAnnotationFiles generatedAnnots=builder.build();
                    annotationsFiles.put(viewInfo.getId(),generatedAnnots);
                    done.add(viewInfo.getId());
                }
                catch (Exception e)
                {
                    // Any build failure is wrapped in an IOException; the builder is closed either
                    // way.
                    throw new IOException(e);
                }
                finally
                {
                    builder.close();
                }
            }
        }
    }

    private int checkPrerequisites()
    {
        // Any non-PDF source fails the check, as does any PDF source whose access information
        // forbids copying; the two returned codes are message ids.
        if (!documentsToConvert.isEmpty())
            return 1941;
        for (DocumentSource source : cachedDocuments.keySet())
        {
            RenderInformation info = cachedDocuments.get(source);
            if (!info.getDocInfo().getDocumentAccessInfo().isCopyPermitted())
                return 1942;
        }
        return -1;
    }

    private void setError(int viewonemessageid)
    {
        setState(WorkerState.ERROR_OCCURRED, jiMsg.strRes(viewonemessageid, servlet.getParentId()), null);
    }

    @Override
    protected void setTimeoutState()
    {
        setState(WorkerState.TIMEOUT, null, null);
    }

    /**
     * Reads the stored state, or starts a new one if it is missing or unreadable, and sets the
     * outputs only when given. It stores the provider's state after updateToWorseState, not
     * necessarily worseState itself. The percentage is set to 0 for WAITING_FOR_DOCUMENT, to
     * getProgress() for STARTED, and to 100 for FINISHED or CANCELLED; any other state leaves it
     * as it was. Finally it publishes the state under the thread's key.
     */
    private void setState(WorkerState worseState, String strErrorMessage, List<DocBuilderViewInfo> viewInfos)
    {
        DocBuilderKey k = new DocBuilderKey(id);
        DocBuilderState s = null;
        try
        {
            s = servlet.getResourceHandler().getMetaData(k, servlet);
        }
        catch (IOException e)
        {
            jiLogManager.handleException(servlet.getParentId(), e);
        }
        if (s == null)
            s = new DocBuilderState();
        if (viewInfos != null)
            s.setOutputViews(viewInfos);
        workerStateProvider.updateToWorseState(worseState);
        s.setState(workerStateProvider.getState());
        if (strErrorMessage != null)
            s.setMessage(strErrorMessage);
        if (worseState == WorkerState.WAITING_FOR_DOCUMENT)
            s.setPercentComplete(0);
        else if (worseState == WorkerState.STARTED)
            s.setPercentComplete(getProgress());
        else if (worseState == WorkerState.FINISHED || worseState == WorkerState.CANCELLED)
            s.setPercentComplete(100.0);
        setCurrentState(null, s, k);
    }

    public Set<DocumentSource> getSources()
    {
        // Collects sources across all outputs; the set keeps a source shared by several models
        // only once, so it is fetched a single time.
        Set<DocumentSource> documentSources = new java.util.HashSet<DocumentSource>();
        for (DocBuilderViewInfo viewInfo : ajaxRequest.getOutputs())
        {
            documentSources.addAll(viewInfo.getModel().getDocumentSources());
        }
        return documentSources;
    }

    void processDocumentSources(Set<DocumentSource> documentURIs, jiDocumentConfig docConfig, Map<String, String> rawConfig) throws Exception
    {
        // Both maps are recreated on each call, so results from an earlier call are discarded.
        documentsToConvert = new HashMap<DocumentSource, RenderInformation>();
        cachedDocuments = new java.util.HashMap<DocumentSource, RenderInformation>();

        for (DocumentSource docURI : documentURIs)
        {
            workerStateProvider.interruptIfRequired();
            jiDocumentDataSource dataSource = toDocumentDataSource(docURI);

            String url = DocIdUtil.getExpectedSingleSource(DocIdUtil.getDocIdPrototypeAppliedValue(docConfig.getParentId(), dataSource, servlet));
            String renderHash = jiDefaultStreamerRequest.getRenderHash(docConfig, ajaxRequest.getClass());

            DocBuilderDocumentRequest synRequest = new DocBuilderDocumentRequest(renderHash,
                    dataSource, url, ajaxRequest.getCookies(), ajaxRequest.getHeaders(), ajaxRequest.getSessionMap(), docConfig, rawConfig, ajaxRequest.getLicenseType(),
                    ajaxRequest.getLanguage());
            RenderInformation info = servlet.getDocInfos().getRenderInfo(synRequest, servlet.createDocRetrievalFilter(dataSource));

            RenderInformationDelegate object = new RenderInformationDelegate(servlet, ajaxRequest, info);
            // A password-protected document aborts the whole run instead of being skipped.
            if (info.getDocInfo().getDocumentAccessInfo().isPasswordRequired())
            {
                throw new jiSplitPageGenerationException("Document is password protected.");
            }
            if (isSupportedDocument(object))
            {
                cachedDocuments.put(docURI, object);
            }
            else
            {
                workerStateProvider.interruptIfRequired();
                documentsToConvert.put(docURI, object);
            }
        }
    }

    private boolean isSupportedDocument(RenderInformation object)
    {
        String contentType = object.getDocInfo().getContentType();
        // Only PDF content is used directly, compared case-insensitively; anything else lands in
        // documentsToConvert.
        return ("application/pdf".equalsIgnoreCase(contentType));
    }

    private static jiDocumentDataSource toDocumentDataSource(DocumentSource docUri)
    {
        List<URI> documentLocations = docUri.getDocumentLocations();
        URI annotURI = docUri.getAnnotationLocation();
        // A single location gives a single-URI data source; otherwise the whole list is passed.
        if (documentLocations.size() == 1)
        {
            return new jiDefaultDocumentDataSource(annotURI, documentLocations.get(0));
        }
        return new jiDefaultDocumentDataSource(annotURI, documentLocations);
    }

    public WorkerThreadId getId()
    {
        return id;
    }

    public static void startNewThread(StandaloneDocBuilderServlet servlet, StandaloneDocBuilderRequest request, WorkerThreadId id)
    {
        servlet.submit(id, new StandaloneDocBuilderThread(servlet, request, id));
    }

    @Override
    public void cancel()
    {
        // Cancelling records CANCELLED, which setState marks as 100 percent complete.
        setState(WorkerState.CANCELLED, null, null);
    }

    /**
     * Lowercases render and compares it with each format's MIME type, returning the first match;
     * if nothing matches, it returns PDF.
     */
    public static OutputConversionFormat parseFormat(String render)
    {
        OutputConversionFormat[] values = OutputConversionFormat.values();
        for (OutputConversionFormat v : values)
        {
            String lowercase = render.toLowerCase(Locale.ENGLISH);
            if (v.getMimeType().equals(lowercase))
            {
                return v;
            }
        }
        return OutputConversionFormat.PDF;
    }

    @Override
    public void setProgress(int progressPageNo)
    {
        super.setProgress(progressPageNo);
        // Each progress update republishes STARTED so the stored percentage follows getProgress().
        setState(WorkerState.STARTED, null, null);
    }
}
