/*
 * Serves an uploaded document or its annotations through the HttpURLConnection interface, with no
 * network exchange for the document itself. The constructor reads the ticket, resourcetype and
 * doctype parameters from the URL. makeConnection, run by connect or lazily by getInputStream and
 * getContentLength, looks up the upload resource handler for the ticket. getInputStream then picks
 * one of four sources: editable annotations, pass-through auto-redact annotations, stored or
 * URL-fetched auto-redact annotations, or the document. Headers and the response code are built
 * from fields, and responseCode changes as errors or empty results occur.
 */
package com.ibm.dv.server.uploader.url;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ji.document.datasource.LocalDocumentSource;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.server.repository.AutoRedactionManager;
import ji.server.repository.RepositoryAnnotations;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.cache.UploadMetadataKey;
import ji.streamer.servlet.AnnotationsData;
import ji.streamer.servlet.DocInfoManager;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.documents.RepositoryAccessException;
import ji.util.ServiceException;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;

/**
 * Custom URLConnection that can return the InputStream of an uploaded document or annotiations.
 */
public class UploadUrlConnection extends HttpURLConnection {

	// This parameter is how we distinguish between
	// requests for original document and requests for annotations
	public static final String ANNOTATIONS_REQUEST_TYPE = "annotation";
	protected static final String AUTOREDACTANNOT_REQUEST_TYPE = "autoredactannotation";

    // this parameter is used as request for pass-through autoredact annotations.
    public static final String PASSTHROUGH_AUTOREDACTANNOT_REQUEST_TYPE = "passthroughautoredactannotations";
    
    protected static final String ANNOTATION_CONTENT_TYPE = "text/vnd.ibm.viewone-annotations+ant";
    protected static final String ANNOTATION_P8_CONTENT_TYPE = "text/vnd.ibm.viewone-annotations-p8+xml";
	protected static final String DOCUMENT_CONTENT_TYPE = "application/octet-stream";
	
	protected static final boolean RETURN_AUTOREDACTIONS = false;
	
	/**
	 * The constructor reads this parameter and the two that follow from the URL.
	 */
	public static final String TICKET_PARAM_NAME = "ticket";
    public static final String RESOURCETYPE_PARAM_NAME = "resourcetype";
    
    protected static final String DOCTYPE_PARAM_NAME = "doctype";
	
	private final DocInfoManager docInfoManager;

	
	private final Map<String,Serializable> contextData;
	private final String uploadTicket;
	
	private final String contentType;
	
	private final String resourceType;
	
	private final String docType;
	
	/**
	 * The stream most recently handed out. getInputStream closes it before opening another, and
	 * each wrapper's close sets it back to null.
	 */
	private InputStream is;

	/**
	 * Null until makeConnection finds a handler for the ticket; after that, later calls reuse it.
	 */
	private ResourceHandler resourceHandler;
	/**
	 * Starts at 200 and is reset to 200 by each getInputStream. It becomes 404 when no handler
	 * exists, 500 when auto-redact metadata or its original URI is missing, and 204 when the
	 * auto-redaction manager returns no annotations.
	 */
	private int responseCode;
	private final jiLogger logger;
	
	/**
	 * Creates a connection that reads the uploaded document or annotations identified
	 * by the ticket, resource type and document type parameters of the URL.
	 * @param url
	 * @param docInfoManager
	 * @param contextData
	 * @param logger
	 */
	public UploadUrlConnection(URL url, DocInfoManager docInfoManager,Map<String,Serializable> contextData, jiLogger logger) {
		super(url);
		this.docInfoManager = docInfoManager;
		this.logger = logger;
		this.contextData = contextData;
		// The ticket and type parameters must be parsed before parseContentType, because it reads
		// resourceType and docType.
		this.uploadTicket = parseUploadTicket();
		this.resourceType = parseResourceType();
		this.docType = parseDocumentType();
		this.contentType = parseContentType();
		this.responseCode = HttpURLConnection.HTTP_OK;
	}
	
	/**
	 * Matching lowercases the values first. For example, doctype=AutoRedactAnnotation or
	 * resourcetype=Annotation gives the annotation content type, and a URL with neither gives
	 * application/octet-stream.
	 */
	private String parseContentType(){
		
		String result;
		if(AUTOREDACTANNOT_REQUEST_TYPE.equals(jiUtilSimple.toLowerCase(docType)) ||
				ANNOTATIONS_REQUEST_TYPE.equals(jiUtilSimple.toLowerCase(resourceType)) ||
				PASSTHROUGH_AUTOREDACTANNOT_REQUEST_TYPE.equals(jiUtilSimple.toLowerCase(docType))){
			result = ANNOTATION_CONTENT_TYPE;
		}else{
			result = DOCUMENT_CONTENT_TYPE;
		}
		return result;
	}

	

	@Override
	public long getLastModified() {
		// Looks the handler up directly instead of through makeConnection, so a missing handler
		// gives 0 rather than an exception. Otherwise the time comes from the metadata saved under
		// the ticket's upload metadata key.
		ResourceHandler resourceHandler = docInfoManager.getUploadResourceHandler(uploadTicket);
		if(resourceHandler == null)
			return 0L;
		
		return resourceHandler.getMetaData(UploadMetadataKey.createUploadMetadataKey(uploadTicket),null).getLastModified();
	}
	
	private String parseUploadTicket() {
		return jiURLParameterUtil.getParameter(this.url.toString(), TICKET_PARAM_NAME);
	}
	
	private String parseDocumentType(){
		return jiURLParameterUtil.getParameter(this.url.toString(), DOCTYPE_PARAM_NAME);
	}
	
	private String parseResourceType(){
		return jiURLParameterUtil.getParameter(this.url.toString(), RESOURCETYPE_PARAM_NAME);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

		// Reset on each call so that an error code from an earlier call does not persist.
		responseCode = HttpURLConnection.HTTP_OK;
		
		//Close the input stream if the user hasn't:
		if(is!=null){
			jiIOUtil.closeQuietly(is);
		}
		
		// makeConnection throws with 404 when the ticket has no handler, so the branches below
		// never run with a null handler.
		if(resourceHandler == null){
			makeConnection();
		}
		    
		// resourcetype is tested before doctype, so a URL carrying resourcetype=annotation gets
		// the editable annotations whatever its doctype is.
		if(ANNOTATIONS_REQUEST_TYPE.equalsIgnoreCase(this.resourceType)){	
			
			is = new FilterInputStream(retrieveAnnotationsFromDocSource(resourceHandler)){

				@Override
				public void close() throws IOException {
					try{
						super.close();
					}finally{
						is = null;
						// The wrapper's close clears is and releases the handler's ANNOTFILE
						// source.
						resourceHandler.releaseDocumentSource(ResourceKey.ANNOTFILE);
					}
				}
			};
		}else if (PASSTHROUGH_AUTOREDACTANNOT_REQUEST_TYPE.equalsIgnoreCase(docType)){
		    
            // Pass-through annotations are fetched using the original document URI kept in the
            // upload metadata. If either the metadata or the URI is missing, the code sets 500 and
            // throws.
            UploadServletMetadata metadata = resourceHandler.getMetaData(
                    UploadMetadataKey.createUploadMetadataKey(uploadTicket), null);
            
            if (metadata == null) {
                responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                throw new IOException("Failed to read the pass-through auto-redact annotations.");
            } else if (metadata.getOrignalDocumentURI() == null) {
                responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                throw new IOException("Failed to read the pass-through auto-redact annotations.");
            }
            
            is = getAnnotationInputStream(metadata, true);
            
        }else if (AUTOREDACTANNOT_REQUEST_TYPE.equalsIgnoreCase(docType)){

			// An auto-redact file stored at upload time is used first. Only when the handler has
			// none are the annotations fetched through the metadata, as in the pass-through branch
			// but with passThrough false.
			LocalDocumentSource source = resourceHandler.getDocumentSource(ResourceKey.AUTOREDACTFILE);
			if(source != null){
				
				is = new FilterInputStream(source.getInputStream()){

					@Override
					public void close() throws IOException {
						try{
							super.close();
						}finally{
							is = null;
							resourceHandler.releaseDocumentSource(ResourceKey.AUTOREDACTFILE);
						}
					}
				};
			} else {
			    
                UploadServletMetadata metadata = resourceHandler.getMetaData(
                        UploadMetadataKey.createUploadMetadataKey(uploadTicket), null);
                
                if (metadata == null) {
                    responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    throw new IOException("Failed to read the auto-redact annotations.");
                } else if (metadata.getOrignalDocumentURI() == null) {
                    responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    throw new IOException("Failed to read the auto-redact annotations.");
                }
                
                is = getAnnotationInputStream(metadata, false);
			}
						
		}else{	
			
			is = resourceHandler.getDocumentSource(ResourceKey.DOCUMENT).getInputStream();
			is = new FilterInputStream(is){

				@Override
				public void close() throws IOException {
					try{
						super.close();
					}finally{
						is = null;
						// Each wrapper releases the same ResourceKey it read from, so closing the
						// returned stream is what frees the handler's document source.
						resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
					}
				}
			};
		}
		
		// The returned stream is also kept in is, and the next getInputStream call closes it if it
		// is still open.
		return is;
	} // end getInputStream()

	
	
	    /**
	     * Encodes the fetched annotation text as UTF-8 and wraps a ServiceException in an
	     * IOException, so getInputStream only throws IOException.
	     */
	    private InputStream getAnnotationInputStream(UploadServletMetadata upMetadata, boolean passThrough) throws IOException {
	        try {
	            String rbrAnnot = getRBRAnnotations(upMetadata, passThrough);
	            
	            is = new ByteArrayInputStream(rbrAnnot.getBytes("UTF-8"));
	        } catch (ServiceException e) {
	            throw new IOException(e);
	        }
	        return is;
	    }
	
	
	/**
	 * Gets auto-redact or pass-through auto-redact annotations.
	 * @param upMetadata UploadServletMetadata object containing connection information.
	 * @param passThrough true if getting pass-through auto-redact annotations.
	 * @return auto-redact or pass-through redact annotations.
	 * @throws IOException
	 */
    private String getRBRAnnotations(UploadServletMetadata upMetadata, boolean passThrough) throws IOException, ServiceException {
        
        // Stays empty when the manager returns no annotations, so the caller gets an empty stream
        // with response code 204.
        String result = "";
        
        // Tracing is checked only when a logger exists, since every trace call below writes to it.
        boolean doTrace =  logger != null ? jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) : false;
        
        // When auto-redaction is not set for the document, nothing is fetched. The literal [EMPTY]
        // is returned and the response code is left unchanged.
        if (upMetadata.isAutoRedactionAnnotationsSetForDocument()) {
            
            AutoRedactionManager arm = 
                docInfoManager.getRepositoryDocumentManager().getAutoRedactionManager();
            
            URL url;
            // The passThrough flag only chooses which URL the manager builds; both kinds use the
            // context data and the original document URI.
            if (passThrough) {
                url = arm.createPassThroughAutoRedactionURL(contextData, upMetadata.getOrignalDocumentURI(), logger);
                if (doTrace)
                    logger.log("Retrieving pass-through auto-redaction from within uploadUrlConnection using URL: " + url.toExternalForm());
            } else {
                url = arm.createAutoRedactionURL(contextData, upMetadata.getOrignalDocumentURI(), logger);
                if (doTrace)
                    logger.log("Retrieving auto-redaction from within uploadUrlConnection using URL: " + url.toExternalForm());
            }
           
            RepositoryAnnotations arAnnotations = arm.readAutoRedactAnnotationsFromURL(url);
            if (arAnnotations != null){
                result = arAnnotations.getContent();
            }else{
                if(doTrace){
                    logger.log("UploadUrlConnection: No Content response for annotation request: " + url);
                }
                responseCode = HttpURLConnection.HTTP_NO_CONTENT;
            }
        }else{
            if(doTrace){
                logger.log("Auto-redaction was disabled internally for this document, return empty annotation");
            }
            result = "[EMPTY]";
        }
       
        return result;
    }

	


	@Override
	public String getContentType() {
		// Fixed at construction from the URL parameters, not from the stored content.
		return contentType;
	}

	@Override
	public int getResponseCode() throws IOException {
		// Reflects the last operation on this connection rather than a real HTTP exchange; it
		// stays 200 until connect or getInputStream changes it.
		return this.responseCode;
	}

	@Override
	public void disconnect() {
		// The connection holds nothing open itself; document sources are released when the
		// returned streams close.
		return;
	}

	@Override
	public void connect() throws IOException {
		makeConnection();
	}
	
	private void makeConnection() throws IOException{
		resourceHandler = this.docInfoManager.getUploadResourceHandler(uploadTicket);
		if(resourceHandler == null){
			// The 404 is stored before throwing so that getResponseCode reports it afterwards.
			responseCode = HttpURLConnection.HTTP_NOT_FOUND;
			throw new RepositoryAccessException(responseCode,"File not found", false);
			
		}else{
			responseCode = HttpURLConnection.HTTP_OK;
		}
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public int getContentLength() {
		// Measures the DOCUMENT source whatever the request type. It returns -1 when the handler
		// lookup or the length read throws IOException.
		int len = -1;	
		try {
			if(resourceHandler == null)
				makeConnection();
			// The long length is narrowed to int, so a length above Integer.MAX_VALUE does not
			// fit. The source is released right after measuring.
			len = (int)resourceHandler.getDocumentSource(ResourceKey.DOCUMENT).getLength();
			resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
		} catch (IOException e) {}
		return len;
	}

	@Override
	public String getHeaderField(String name){
		// Only Content-Length and Content-Type are answered, matched by exact case-sensitive name;
		// any other name gives null.
		if(name.equals("Content-Length")){
			return String.valueOf(this.getContentLength());
		}
		if(name.equals("Content-Type")){
			return contentType;
		}
		return null;
	}

	@Override
	public Map<String,List<String>> getHeaderFields(){
		// A new map is built on each call, so Content-Length is recomputed every time.
		Map<String,List<String>> headerFieldsMap = new HashMap<String,List<String>>();
		headerFieldsMap.put("Content-Length", Collections.singletonList(String.valueOf(this.getContentLength())));
		headerFieldsMap.put("Content-Type", Collections.singletonList(contentType));
		return headerFieldsMap;
	}
	
	@Override
	public String getHeaderField(int headerVal){
		String result = null;
		// Index 0 stands for the status line. Its value is always 200 and its key is empty,
		// whatever responseCode holds; every other index gives null.
		if(headerVal == 0){
			result = "200"; 
		}
		return result;
	}
	
	@Override
	public String getHeaderFieldKey(int headerVal){
		String result = null;
		if(headerVal == 0){
			result = ""; 
		}
		return result;
	}
	
	/**
	 * Parses the stored annotation file with AnnotationsData and returns only the editable
	 * annotations as an in-memory stream, encoded with the platform default charset. Because the
	 * bytes are copied, the stored file is closed and its source released before the method
	 * returns.
	 */
	public static InputStream retrieveAnnotationsFromDocSource(ResourceHandler resourceHandler)
	throws IOException{
		
		InputStream annotIn = null;
		InputStream initialAnnotIn = null;
		try{
			annotIn = resourceHandler.getDocumentSource(ResourceKey.ANNOTFILE).getInputStream();
			// The second stream passed here is always null, since nothing assigns initialAnnotIn.
			AnnotationsData docAnnots = new AnnotationsData(annotIn,initialAnnotIn);
			return new ByteArrayInputStream(docAnnots.getEditableAnnotations().getBytes());
			
		}finally{
			jiIOUtil.closeQuietly(annotIn);
			jiIOUtil.closeQuietly(initialAnnotIn);
			resourceHandler.releaseDocumentSource(ResourceKey.ANNOTFILE);
		}
	}

}
