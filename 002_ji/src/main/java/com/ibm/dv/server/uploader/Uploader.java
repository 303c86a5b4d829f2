package com.ibm.dv.server.uploader;

import com.ibm.dv.server.docbuilder.DocBuilderAnnotationFiles;

import java.io.IOException;
import java.io.Serializable;

import ji.io.jiFileRead;
import ji.logging.jiLogger;
import ji.streamer.servlet.DocInfoManager;
import ji.streamer.servlet.UploadServletMetadata;

/**
 * Responsible for uploading files from the client to servers.
 * Sub-classes of Uploaders will copy the files to different locations.
 * Implementations of Uploaders are controlled by the UploaderFactory.
 */
public interface Uploader extends Serializable {
	
	/**
	 * Upload document to server without annotations files.
	 * 
	 * @param file document file to upload
	 * @param docInfoManager associated doc info manager
	 * @param metadata associated metadata file
	 * @throws IOException exception on failure
	 */
	public void upload(jiFileRead file, DocInfoManager docInfoManager,UploadServletMetadata metadata, jiLogger logger)throws IOException;

	/**
	 * Upload document to server with annotations files.
	 * 
	 * @param file document file to upload
	 * @param docInfoManager associated doc info manager
	 * @param metadata associated metadata file
	 * @param annotFiles annotations files
	 * @throws IOException exception on failure
	 */
	public void upload(jiFileRead file, DocInfoManager docInfoManager,UploadServletMetadata metadata,DocBuilderAnnotationFiles annotFiles, jiLogger logger)throws IOException;
	
	/**
	 * Get the ticket for this uploaded document.
	 * 
	 * @return ticket string
	 */
	public String getUploadTicket();
	
	/**
	 * Returns a URL of the original document that can be used later to open the document.
	 * 
	 * @return document URL
	 */
	public String getDownloadURL();

}
