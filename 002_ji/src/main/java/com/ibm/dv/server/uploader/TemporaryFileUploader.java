/*
 * Copies an uploaded document into a temporary file created at construction from the delegate key,
 * and keeps the metadata of the last call for getMetadata. The annotation files argument is not
 * read. Both getUploadTicket and getDownloadURL return null, so callers reach the content only
 * through getFile.
 */
package com.ibm.dv.server.uploader;

import com.ibm.dv.server.docbuilder.DocBuilderAnnotationFiles;

import java.io.IOException;
import java.io.InputStream;

import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.logging.jiLogger;
import ji.streamer.servlet.DocInfoManager;
import ji.streamer.servlet.UploadServletMetadata;

public class TemporaryFileUploader implements Uploader{
	
	private static final long serialVersionUID = 1L;
	private final jiFile file;
	private UploadServletMetadata metadata;
	
	public TemporaryFileUploader(String delegateKey) throws IOException {
        file = jiFileUtils.createTemporaryFile(delegateKey, "redact.tmp", 100<<10, false);
	}

	@Override
	public void upload(jiFileRead copyInFile, DocInfoManager docInfoManager,UploadServletMetadata metadata,jiLogger logger) throws IOException {
		upload(copyInFile, docInfoManager, metadata, null,logger);
	}

	@Override
	public void upload(jiFileRead copyInFile, DocInfoManager docInfoManager,UploadServletMetadata metadata,DocBuilderAnnotationFiles annotFiles,jiLogger logger) throws IOException {
		// The field is assigned before the null check, so a call with null metadata replaces any
		// earlier value before it throws.
		this.metadata = metadata;
		if(this.metadata == null){
			throw new IOException("UploadServletMetadata must be specified.");
		}
		InputStream in = copyInFile.createIndependentInputStream(0, null);
		try {
			jiIOUtil.pipe(in, file, 16384);
		}finally{
			// Both the input stream and the temporary file are closed whether or not the copy
			// succeeds.
			in.close();
			file.close();
		}
	}

	@Override
	public String getUploadTicket() {
		return null;
	}

	public jiFileRead getFile(){
		return file;
	}

	@Override
	public String getDownloadURL() {
		return null;
	}
	
	public UploadServletMetadata getMetadata(){
		return metadata;
	}
}
