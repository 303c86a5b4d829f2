/*
 * Copies an uploaded document, and optionally its editable and auto-redact annotation files, into
 * the upload resource handler that the doc info manager creates for the stored ticket. Each
 * resource goes through writeFileToDisk, which pipes a stream into the output given for one
 * ResourceKey and then reports the outcome to that provider. Only the document write carries the
 * metadata, so the metadata is saved once the document is stored. After one call completes, the
 * done flag rejects further uploads, and getDownloadURL turns the ticket and document URI into a
 * retrieval URL.
 */
package com.ibm.dv.server.uploader;

import com.ibm.dv.server.docbuilder.DocBuilderAnnotationFiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import ji.io.jiFileRead;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.cache.UploadMetadataKey;
import ji.streamer.servlet.DocInfoManager;
import ji.streamer.servlet.UploadServletMetadata;

/**
 * Saves uploaded documents and their annotation files through the upload resource handler
 * that belongs to the upload ticket.
 */
public class DirectUploader implements Uploader  {
	
    public static final String UPLOAD_RESOURCE_KEY = "UPLOAD_RESOURCE_KEY";
	
	private static final long serialVersionUID = 1L;
	private final String uploadTicket;
	private final URI docUri;
	/**
	 * Set only at the end of a call that wrote everything. A call that throws leaves it false, so
	 * the check at the start does not block a later call.
	 */
	private boolean done;
	
	public DirectUploader(String ticket, URI docUri){
		this.uploadTicket = ticket;
		this.docUri = docUri;
	}

	@Override
	public String getUploadTicket(){
		return uploadTicket;
	}

	@Override
	public void upload(jiFileRead copyInFile, DocInfoManager docInfoManager,UploadServletMetadata metadata,
			jiLogger logger) throws IOException {
		// Passing null annotation files means only the document resource is written.
		upload(copyInFile,docInfoManager, metadata,null,logger);
	}

	@Override
	public void upload(jiFileRead copyInFile, DocInfoManager docInfoManager,
			UploadServletMetadata metadata, DocBuilderAnnotationFiles annotFiles,  jiLogger logger) throws IOException {
		
		if(done)
			throw new IllegalStateException("Upload already complete");
		
		if(docInfoManager == null)
			throw new IllegalStateException("docInfoManager is null");
		
		if(metadata == null)
			throw new IllegalStateException("UploadServletMetadata must be specified.");
		
		// The metadata check must come first because its user-upload flag is read here to create
		// the handler.
		ResourceHandler resourceHandler = docInfoManager.createUploadResourceHandler(uploadTicket,metadata.isUserUpload());
	
		InputStream docStream = null;
		try {
			docStream = copyInFile.createIndependentInputStream(0, null);
			writeFileToDisk(resourceHandler, ResourceKey.DOCUMENT, docStream, metadata, logger);
						
		} finally {
			jiIOUtil.closeQuietly(docStream);
		}
		
		if(annotFiles != null){
	
			//Write the baseline annotations to disk	
			InputStream annotStream = null;
			try {
		        annotStream = annotFiles.getAnnotationsFromFile(annotFiles.getEditableAnnotationsFile());
				// Annotation writes pass null metadata, so only the document write saves the
				// upload metadata.
				writeFileToDisk(resourceHandler, ResourceKey.ANNOTFILE, annotStream, null, logger);
					
			} finally {
		        jiIOUtil.closeQuietly(annotStream);
			}
		
			//Writes the autoredact annotations to disk
			InputStream arAnnotStream =  null;
			try {
				arAnnotStream = annotFiles.getAnnotationsFromFile(annotFiles.getAutoredactAnnotationsFile());
				writeFileToDisk(resourceHandler,ResourceKey.AUTOREDACTFILE,  arAnnotStream, null, logger);
					
			} finally {
		        jiIOUtil.closeQuietly(arAnnotStream);
			}
		}
		
		done = true;		
	}
	
	/**
	 * Returns a URL of the original document that can be used later to open the document.
	 * @return Document URL
	 */
	@Override
	public String getDownloadURL(){
	    return UploaderFactory.buildDownloadURL(this.uploadTicket, docUri);
	}
    
	/**
	 * When it returns, the result is true. If the provider or the copy throws, result is still
	 * false, so the finally blocks skip the metadata and finish the provider with true, meaning
	 * failed.
	 */
	private boolean writeFileToDisk(ResourceHandler resourceHandler,ResourceKey key, InputStream inputStream,
							UploadServletMetadata metadata, jiLogger logger) throws IOException{
		
		boolean result = false;
		OutputStreamProvider outputStreamProvider = resourceHandler.getOutputStreamProvider(key,logger);
		try{
			OutputStream outputStream = outputStreamProvider.get();
			// A null stream counts as success: nothing is copied, yet the metadata is still saved.
			if(outputStream == null){
				result = true;
			}else{
				try{
					jiIOUtil.pipe(inputStream, outputStream, 16384);
					// Closing here lets a failure while closing throw and count as a failed write;
					// the quiet close below only covers earlier exceptions.
					outputStream.close();
					result = true;
				}finally{
					jiIOUtil.closeQuietly(outputStream);
				}
			}
		}
		finally{
			try{	
				if(result && (metadata != null)){
					//presence of metadata indicates that processing is complete
		
					//save metadata to enable cleanup, if necessary
					resourceHandler.putMetaData(UploadMetadataKey.createUploadMetadataKey(uploadTicket), metadata,logger);
					
				}
			}finally{
				// Runs even if putMetaData throws, so the provider is finished on every path.
				outputStreamProvider.finished(!result);
			}
		}
		
		return result;
			
	}

}
