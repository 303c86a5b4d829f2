/*
 * Presents a parsed EML message to the filter layer. The constructor parses the top-level message
 * through jiEMLMessageData. fullyInitialize loads the full message, while addMessagePart sorts
 * parts into the chosen body and an attachment list, and then builds attachment descriptors from
 * that list. getMessage decodes the chosen body into a temporary file and returns it as a document
 * source; streamAttachment copies one attachment's byte range from the same messageFile. The
 * constructor and fullyInitialize leave messageFile at position 0, and streamAttachmentData seeks
 * to each part's start before reading.
 */
package lorvarix.filter.email.eml;

import com.ibm.dv.email.EmailContentType;

import lorvarix.filter.email.jiEmailImageHandlerImpl;
import lorvarix.filter.email.jiEmailMessage;
import lorvarix.filter.email.jiHTMLPlainTextStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilterContext;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.io.jiOutputStreamWrapper;
import ji.io.jiTemporaryFileCreatorImpl;
import ji.net.multipart.MultipartHeaders;
import ji.res.jiMsg;
import ji.util.jiBase64;
import ji.util.jiMimeTypes;
import ji.util.jiQuotedPrintable;
import ji.util.jiSuspendableFilterOutputStream;
import ji.util.jiURLFragmentUtil;
import ji.util.jiUtil;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;
import valritor.util.jiExtensionUtil;

public class jiEML 
	implements jiEmailMessage{
	
    private static final boolean DEBUG = false;

	/**
	 * Passed to every temporary output file that getMessage creates and set as that file's
	 * encrypted temp state.
	 */
	private static final boolean encryptedTemp = true;
	
    /**
     * States of attachmentStatus: NOT_SET makes isAttachmentAvailable look again on each call,
     * NO_ATTACHMENTS is set by fullyInitialize when no part was collected, and HAS_ATTACHMENTS is
     * cached once found.
     */
    private static final int NOT_SET = -1;
    private static final int NO_ATTACHMENTS = 0;
    private static final int HAS_ATTACHMENTS = 1;

    /**
     * Raw message file shared by header parsing, body extraction and attachment streaming, each of
     * which moves its position.
     */
    private jiFileRead messageFile;
    private jiEMLMessageData messageData;
    /**
     * Body part picked by addMessagePart, or by getMessage from a single text attachment; null
     * when the message has no body.
     */
    private jiEMLMessageData messageContent;
    /**
     * Attachment and related parts in the order addMessagePart received them; null when there are
     * none. Position i here is the index given to attachmentData[i] and used by streamAttachment.
     */
    private Vector<jiEMLMessageData> attachmentList;

    /**
     * Descriptors built from attachmentList by fullyInitialize; null before then, after close, or
     * when loading failed.
     */
    private jiAttachmentData[] attachmentData;

    private boolean validFile;

    private jiEmailImageHandlerImpl emailImageHandler;

    private jiFilterContext parent;
    String parentId;

    private String mimeType;

    /**
     * Path of the decoded body file written by getMessage, reused by later calls while the file
     * exists and deleted by close.
     */
    private String filename;

    private int attachmentStatus;

	private String externalId;

	/**
	 * Label set by getMessage from the body's MIME type; null until getMessage has run.
	 */
	private String format;

	private boolean fullyInitialized;


    /**
     * Parses the headers at once so isValidFile can be answered before fullyInitialize. Only a
     * null externalId throws; any other failure is logged and leaves validFile false. The file is
     * rewound to 0 before and after parsing.
     */
    public jiEML(jiFileRead file
			,
		jiFilterContext parent,
	    String parentId,
	    jiStatusListener listener, Object externalId)
			throws Exception {

        messageFile = file;

        this.validFile = false;
        this.parent = parent;
        this.parentId = parentId;
        mimeType = "text/html";
        messageContent = null;
		this.messageData = null;
        attachmentStatus = NOT_SET;
		this.fullyInitialized = false;

        if (externalId==null)
        	throw new Exception("ExternalId cannot be null");
        
        // Kept as a string because fullyInitialize builds the attachment URL from it.
        this.externalId = externalId .toString();

        Throwable ex =  null;

        try {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(parentId, "New EML object " + Thread.currentThread());
            }

            file.seek(0);
            messageData = new jiEMLMessageData(false, file, this, listener
        			,
        			parentId);
            attachmentStatus = NOT_SET;
            validFile = messageData.isValid();
        } catch (Exception e) {
            ex = e;
        } finally{
        	
		   if (ex!= null) {
	           jiLogManager.handleException(parentId, ex);	
	           validFile = false;
	       } 
		   
		   file.seek(0);
       }
    }

    public boolean isValidFile() {
        return validFile;
    }


	@Override
	public String getFormat() {
		return format;
	}
    @Override
    public void close() {
        try {
            this.attachmentData = null;
            if (filename != null) {
                jiFileUtils.delete(filename, parentId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getHeader(String s) {
        return messageData.getHeader(s);
    }

	/**
	 * Loads the whole message once; after a success, later calls return at once. On success each
	 * collected part becomes a jiAttachmentData with index i, the shared attachment URL, and a
	 * MIME type looked up from its filename extension. If anything throws, the finally block
	 * clears both lists so fullyInitialized stays false and a later call can retry; the file is
	 * still rewound and the closing progress event still sent.
	 */
	@Override
	public void fullyInitialize(Object fullyInitLock, jiStatusListener listener)
			throws Exception {
        if (fullyInitialized)
        	return;
        
        if (listener != null) {
			listener.statusChanged(new jiStatusEvent(this, jiStatusEvent.PROGRESS, "0"));
		}

        try {
            messageData.loadMessage( this, this.messageFile, listener);
            
            if (this.attachmentList == null) {
                this.attachmentStatus = NO_ATTACHMENTS;
            } else {
                this.attachmentData = new jiAttachmentData[this.attachmentList.size()];
                String ext = null;
                String attmtMimetype = null;

                // Every descriptor receives this same URL, built from externalId with the
                // attachment parameter placed at the end; the descriptors differ by index.
                String attachmentUrl =
                	jiURLFragmentUtil.reconstructURLWithParamAtEnd(externalId, jiDocumentConfig.ATTACHMENT_PARAMETER_NAME.getTypedDefault(),
                			".");

                for (int i=0; i< this.attachmentList.size(); i++) {

                	//Get the object from vector and cast to jiEMLMessageData
                	jiEMLMessageData attachment = this.attachmentList.elementAt(i);

                	// Get the file extension
                	ext = jiExtensionUtil.getExtension(attachment.getFilename());

                	// Get the mime type from the file extension
                	attmtMimetype = null;
                	// Without an extension the MIME type stays null, which getMessage later treats
                	// as not text.
                	if (ext!=null)
                		attmtMimetype = jiMimeTypes.getMimeType(ext);

                	String saveName = attachment.getFilename();
                	// The original filename is still passed separately, so only the save name is
                	// changed.
                	if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.MAKE_SAVE_NAME_SAFE))
						saveName =  jiUtil.getSafeFilename(saveName, parentId);
                	
                	attachmentData[i] = new jiAttachmentData(i,attachment.getContentId(),
                		attachmentUrl, attachment.getContentName(), attachment.getFilename(), saveName,
						attmtMimetype, ext, attachment.getInline(), parentId );

                	attachmentData[i].setShowExternal(true);
                }
            }
            this.fullyInitialized = true;
       } finally {
    	   if (!this.fullyInitialized) {
       		this.attachmentData= null;
       		this.attachmentList= null;
    	   }
           messageFile.seek(0);
           if (listener != null) {
                listener.statusChanged(new jiStatusEvent(this, jiStatusEvent.PROGRESS, "0"));
           }
       }
    }

    /**
     * Returns a trimmed copy of the descriptors, or null before fullyInitialize. With
     * externalOnly, only descriptors reporting isExternal are kept and each gets a 1-based
     * external index: e.g. if descriptors 0 and 2 are external, the logical index gives 1 and 2,
     * the position index gives 1 and 3. The index is set on the shared descriptor objects, so
     * earlier results see the change too.
     */
    @Override
    public jiAttachmentData[] getAttachmentData(boolean externalOnly)
            throws Exception {
    	    	
        int i = 0;
        int j = 0;

        jiAttachmentData[] attList = null;
        jiAttachmentData[] attData = null; // create a new array to remove null values


        if (attachmentData != null) {
            int length = this.attachmentData.length;
            attList = new jiAttachmentData[attachmentData.length];

            while (i < this.attachmentData.length) {
                if (externalOnly) {
                    if(attachmentData[i].isExternal()) {
                        jiAttachmentData attachmentInfo =
                                                this.attachmentData[i];
                        attList[j] = attachmentInfo;
                        
                        // Use the logical index when attachment annotations are on
                        // or the logical index is forced by configuration.
                        if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_ANNOTATIONS, 1)||
                        		jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_LOGICAL_INDEX)) {
                           attList[j].setExternalIndex(j+1);
                         } else {
                      	     attList[j].setExternalIndex(i+1);
                       }
                        
                        j++;
                    }
                } else {
                    attList[j++] = attachmentData[i];
                }
                i++;
            }

            // j counts the kept entries; copying the first j drops the unused null slots at the
            // end.
            if (j < attList.length) {
                attData = new jiAttachmentData[j];
                for (i=0; i<j; i++) {
                    attData[i] = attList[i];
                }
                attList = attData;
            }
        }

        return attList;
    }

    public String getFileTypeSignature() throws Exception {
        return null;
    }

    @Override
    public String getImagePath(String s) throws Exception {
        checkEmailImageHandler();
        return emailImageHandler.getImagePath(s);
    }

    /**
     * Creates the image handler on first use, initialised with this message and the parent and
     * parentId current at that moment; a later setCacheId does not re-initialise it.
     */
    private void checkEmailImageHandler()
            throws Exception {
        if (emailImageHandler == null) {
            emailImageHandler = new jiEmailImageHandlerImpl();
            this.emailImageHandler.init(this,parent,parentId);
        }
    }

    /**
     * Builds one line per header of the form " = Name:  value", upper-casing only the first
     * character of the name; e.g. "subject" becomes " = Subject:  ...". The value is looked up
     * under the capitalised name and passed through removeEquals.
     */
    @Override
    public String getInternetHeader() {
        String currentHeaderName = null;
        String newHeader = "";
        MultipartHeaders headers = null;

        StringBuffer s = new StringBuffer();
        headers = messageData.getHeaders();
        Iterator iterator = headers.getHeaderIterator();

        while (iterator.hasNext()) {
            currentHeaderName = (String) iterator.next();
            if (currentHeaderName.length()>1) {
                newHeader = currentHeaderName.substring(0,1).toUpperCase()
                        + currentHeaderName.substring(1);
            } else {
                newHeader = currentHeaderName.toUpperCase();
            }
            s.append(" = " + newHeader + ":  " +
            		jiUtil.removeEquals(headers.getHeader(newHeader).getData()) + "\n");
        }
        return s.toString();
    }

	/**
	 * Produces the body as a file-backed document source. A decoded file from an earlier call is
	 * reused while it exists. Otherwise the body is decoded from base64 or quoted-printable, plain
	 * text goes through jiHTMLPlainTextStream and is framed with HTML tags, and a message without
	 * a body yields a temporary file holding only the frame and a single space.
	 */
	@Override
	public LocalDocumentSource getMessage() throws Exception{
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
			jiLogManager.logText(parentId, "Get email message text");

		jiFile outputFile = null;

        FileLocalDocumentSource fs = null;
        // A name whose file has been deleted is dropped so the body is rebuilt.
        if (this.filename != null && !jiFileUtils.exists(this.filename)) {
            this.filename = null;
        }
        if (this.filename != null) {
            outputFile =
            	jiFileFactory.get().createInstance(this.filename, false, false, 64, encryptedTemp, parentId);
            outputFile.setEncryptedTempState(encryptedTemp);
        } else {
            // A message without boundaries whose only attachment is text is shown as the body
            // when inline attachments are permitted.
            if (messageContent == null && this.messageData.isNoBoundaryPresent()
        		&& jiDocumentConfig.isSet(parentId, jiDocumentConfig.PERMIT_ATTACHMENT_INLINE) 
        			&& this.attachmentList != null && this.attachmentList.size() == 1) {
        	
        		jiAttachmentData[] attachments = getAttachmentData(true);
        		//-- We will only use the attachment content if it can be streamed directly to the client
        		//-- If mimetype is not set then it is not a text mime type so we do no want.
        		if(attachments[0].getMimetype() != null
        			&& attachments[0].getMimetype().toLowerCase(Locale.ENGLISH).indexOf("text") != -1)
        			messageContent = this.attachmentList.get(0);
            }
            String name = null;
            String encoding = null;
	        // Charset used when there is no body; for a body it is replaced by the part's own
	        // charset.
	        String charset = "UTF-8";
            jiSuspendableFilterOutputStream suspendOutputStream = null;
            
            if (messageContent == null) {
                // There is no data in this email
                this.filename = null;
                // encoding is set to binary so the supported-encoding check below passes for an
                // empty message.
                outputFile = jiTemporaryFileCreatorImpl.getNullConfig().getTemporaryFile(parentId, "emailTmp", 1048L, false);
                outputFile.setEncryptedTempState(encryptedTemp);
                encoding = "binary";
            } else {
                // A fresh cache file name; it becomes this.filename only after the body has been
                // written in full.
                name = jiCacheFile.getCacheFile(parentId).getTempFilename();

                outputFile = jiFileFactory.get().createInstance(name, true, false, 64, encryptedTemp, parentId);
                outputFile.setEncryptedTempState(encryptedTemp);

                encoding = messageContent.getContentTransferEncoding();
                charset = messageContent.getCharset();
            }

            // A null encoding counts as supported here, per
            // jiEMLConstants.isSupportedTransferEncoding.
            if (!jiEMLConstants.isSupportedTransferEncoding(encoding)) {
                throw new Exception("Unsupported message encoding: " +
                                    messageContent.getHeader(jiEMLConstants.CONTENT_TRANSFER_ENCODING));
            }

			OutputStream fos = new jiOutputStreamWrapper(outputFile);

            // The plain-text wrapper is skipped for any body that is not text/plain, and for a
            // plain body when text wrapping is off and the renderer setting is 1; a message with
            // no body always takes it.
            boolean toHTML = true;

            if (messageContent != null && !jiDocumentConfig.isSet(parentId, jiDocumentConfig.WRAP_TEXT_EMAIL)
            	&& jiDocumentConfig.getInt(parentId, jiDocumentConfig.EMAIL_RENDERER) == 1)
                toHTML = false;
            if (messageContent != null && !messageContent.isMimeType("text/plain"))
                toHTML = false;

            if (toHTML)
                fos = new jiHTMLPlainTextStream(fos,charset,parentId);

            // The decoder is the outermost stream, so raw part bytes are decoded before the
            // wrapper and file see them. With no decoding needed, an already suspendable stream is
            // reused, otherwise it is wrapped.
            if (messageContent != null && messageContent.isContentTransferEncoding("base64")) {
                suspendOutputStream = jiBase64.getFilterOutputStream(fos, 0);
            } else
            if (messageContent != null && messageContent.isContentTransferEncoding("quoted-printable")) {
        	    boolean emailEncodeHTML = jiDocumentConfig.isSet(parentId, jiDocumentConfig.EMAIL_MODULE_ENCODE_HTML_ENTITIES);
                suspendOutputStream = jiQuotedPrintable.getDecodeOutputStream(fos, emailEncodeHTML, messageContent.getCharset());
            } else {
            	if (fos instanceof jiSuspendableFilterOutputStream)
            		suspendOutputStream = (jiSuspendableFilterOutputStream)fos;
            	else
            		suspendOutputStream = new jiSuspendableFilterOutputStream(fos);
            }
            
            // Opening tags are written with the stream suspended; renderer setting 1 uses a pre
            // block, any other value a monospace paragraph. The closing tags below follow the same
            // choice.
            if (messageContent == null || messageContent.isMimeType("text/plain")) {
            	suspendOutputStream.setSuspended(true);

            	if (jiDocumentConfig.getInt(parentId, jiDocumentConfig.EMAIL_RENDERER)==1)
            		suspendOutputStream.write("<html><body><pre>".getBytes());
            	else
            		suspendOutputStream.write("<html><body><p style=\"font-family: Monospace; \">".getBytes());
            	
            	suspendOutputStream.setSuspended(false);
            }

            // The stream passed here is always a jiSuspendableFilterOutputStream, so
            // streamAttachmentData adds no decoder of its own and the one chosen above is used.
            if (messageContent != null)
                streamAttachmentData(messageContent, suspendOutputStream);
            else
                suspendOutputStream.write(" ".getBytes());

            if (messageContent == null || messageContent.isMimeType("text/plain")) {
            	suspendOutputStream.setSuspended(true);

            	if (jiDocumentConfig.getInt(parentId, jiDocumentConfig.EMAIL_RENDERER)==1)
            		suspendOutputStream.write("</pre></body></html>".getBytes());
            	else
            		suspendOutputStream.write("</p></body></html>".getBytes());
            	
            	suspendOutputStream.setSuspended(false);
            }
            
            // A body that is neither plain text, HTML nor RTF leaves format unchanged.
            if (messageContent == null || messageContent.isMimeType("text/plain")) {
            	format = "Plain text";
            }
            else
            if (messageContent.isMimeType("text/html"))
        		format = "HTML";
            else
            if (messageContent.isMimeType("text/rtf"))
        		format = "RTF";

            // Closing here completes the decoder chain before the file is reopened as a document
            // source. Only a body written in full is kept for later calls.
            suspendOutputStream.flush();
            suspendOutputStream.close();
            // name is null for a message without a body, so that case is rebuilt on every call.
            this.filename = name;
        }

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
			jiLogManager.logText(parentId, "Get email message text completed.");

        if (outputFile != null) {
        	// The source is created from the file's path before outputFile is closed.
        	fs = new FileLocalDocumentSource((outputFile.getFilename()),(String)null,true);
        	outputFile.close();
        }

		return fs;
	}

    @Override
    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public EmailContentType getContentFormat() {
        return EmailContentType.HTML;
    }

    /**
     * Falls back to UTF-8 when no body was chosen, the same charset getMessage uses in that case.
     */
    @Override
    public String getCharEncoding() {
        return messageContent == null ? "UTF-8" : messageContent.getCharset();
    }

	@Override
	public String getContentTransferEncoding() {
        return messageContent != null ? messageContent.getContentTransferEncoding() : null;
	}

	@Override
	public String getParentId() {
		return this.parentId;
	}

    /**
     * Only a positive answer is cached. While the status is NOT_SET, each call asks
     * getAttachmentData(true) again, which also rewrites the external indexes; an exception is
     * logged and read as no attachments.
     */
    @Override
    public boolean isAttachmentAvailable() {

        if (attachmentStatus == NOT_SET) {
            jiAttachmentData[] attachments = null;
            try {
                // get all External attachments again.
                attachments = this.getAttachmentData(true);
            } catch (Exception e) {
		           	jiLogManager.handleException(parentId, e);
            }
            if (attachments!=null && attachments.length != 0) {
                attachmentStatus = HAS_ATTACHMENTS;
            }
        }
        return attachmentStatus == HAS_ATTACHMENTS;
    }

    @Override
    public boolean isSaveable() {
        return true;
    }

    /**
     * e.g. a Subject of "Report" gives "Report.eml" and a missing Subject gives "no subject.eml";
     * the subject is used unchanged.
     */
    @Override
    public String getSaveFilename() {
        String subject =
          messageData != null ?
			messageData.getHeader("Subject") :
				null;
        if (subject == null) subject = "no subject";
        return subject + "."  + "eml";
    }

    @Override
    public void setCacheId(jiFilterContext parent, String parentId) {
        this.parent = parent;
        this.parentId = parentId;
    }

    /**
     * Finds the part by the descriptor's index into attachmentList, the index fullyInitialize
     * assigned, and streams its decoded bytes. Throws IllegalArgumentException when no attachments
     * were collected, when the index is above the list size, or when the entry is null.
     */
    @Override
    public void streamAttachment(jiAttachmentData attachmentInfo,
                               OutputStream outputStream) throws Exception {
        if(attachmentList == null){
            throw new IllegalArgumentException("Invalid request:  no attachments available");
        }
        
        if(attachmentInfo.getIndex() > this.attachmentList.size()){
            throw new IllegalArgumentException("Invalid attachmentInfo:  " + attachmentInfo);
        }
        
        jiEMLMessageData data = this.attachmentList.elementAt(attachmentInfo.getIndex());
        
        if(data == null){
        	throw new IllegalArgumentException("Invalid attachmentInfo: "  + attachmentInfo);
        }
        
        this.streamAttachmentData(data, outputStream);
   }

    @Override
    public void setupMailHeaders()
            throws Exception {
    }

    /**
     * Marks a descriptor inline when the set holds its internal id as given or lower-cased, or its
     * external id; every other descriptor is set not inline, replacing the value from
     * fullyInitialize. Does nothing before fullyInitialize.
     */
    @Override
    public void setEmbeddedImageIdSet(Collection<String> set) {
        if (this.attachmentData != null) {
            boolean inline;
            String internalId;
            for (int i = 0; i < this.attachmentData.length; i++) {
                internalId = this.attachmentData[i].getInternalId();
                inline = internalId != null &&
                    ( set.contains(internalId) || set.contains(internalId.toLowerCase(Locale.ENGLISH)));
                this.attachmentData[i].setInline(inline || set.contains(this.attachmentData[i].getExternalId()));
            }
        }
    }

    /**
     * Sorts a parsed part. For body parts the first is kept unless a later HTML part replaces a
     * non-HTML one: text/plain then text/html keeps the HTML part, but text/html then text/plain
     * keeps the first. Attachment and related parts are appended in arrival order, which fixes
     * their indexes; other parts are ignored.
     */
    void addMessagePart(jiEMLMessageData messageContent) {
        if (messageContent.isMessageContent()) {
            // Prefer an HTML body over any other body part
            if (this.messageContent != null) {
                if (!this.messageContent.isMimeType("text/html") && messageContent.isMimeType("text/html")) {
                    this.messageContent = messageContent;
                }
            } else {
                this.messageContent = messageContent;
            }
        } else if (messageContent.isAttachment() || messageContent.isMessageRelated()) {
            if (attachmentList == null) {
                attachmentList = new Vector<>();
            }
            attachmentList.addElement(messageContent);
        }
    }

    /**
     * Copies the part's bytes from startIndex up to endIndex of messageFile in chunks of at most
     * 10240 bytes. A base64 or quoted-printable decoder is added only when the stream is not
     * already a jiSuspendableFilterOutputStream, as it is when getMessage calls. A parent that is
     * a status listener gets a start and an end event.
     */
    private void streamAttachmentData(jiEMLMessageData messageData, OutputStream outputStream)
        throws Exception {
        int bufferSize = 10240;
        int actualread;
        long offset;
        long dataRemaining;
        byte[] buffer;
        int nextread;

        jiStatusListener listener = null;

		if (parent instanceof jiStatusListener) {
			listener = (jiStatusListener)parent;
			listener.statusChanged(new jiStatusEvent(this, 9, jiMsg.strRes(jiMsgConstants.extractingAttachment, parentId), false));
		}

        if (!(outputStream instanceof jiSuspendableFilterOutputStream)) {

        if (messageData.isContentTransferEncoding("base64")) {
            outputStream = jiBase64.getFilterOutputStream(outputStream, 0);
        } else
        if (messageData.isContentTransferEncoding("quoted-printable")) {
            outputStream = jiQuotedPrintable.getDecodeOutputStream(outputStream, messageData.getCharset());
        }
        }

        actualread = -1;
        offset = messageData.getStartIndex();
        // e.g. start 100 and end 25000 give 24900 bytes: reads of 10240 and 10240, then nextread
        // drops to the remaining 4420, and the loop ends when the count reaches 0. A part shorter
        // than 10240 gets a buffer of exactly its size.
        dataRemaining = messageData.getEndIndex() - offset;
        buffer = dataRemaining < bufferSize ?
			new byte[(int) dataRemaining] :
			new byte[bufferSize];
        nextread = buffer.length;

        messageFile.seek(offset);
        while ((actualread = messageFile.read(buffer, 0, nextread)) !=
		       -1) {
        	dataRemaining -= actualread;
            outputStream.write(buffer, 0, actualread);
            if (dataRemaining<buffer.length)
                nextread = (int)dataRemaining;
            outputStream.flush();
            if (dataRemaining == 0) {
				break;
			}
        }

        if (listener != null)
			listener.statusChanged(new jiStatusEvent(this, 10, ""));
    }

	/**
	 * Handler set-up failures are wrapped in IOException to fit this method's signature.
	 */
	@Override
	public LocalDocumentSource getImageFile(String imageName) throws IOException {
		try{
            checkEmailImageHandler();
        } catch (Exception e) {
        	throw new IOException(e);
        }
        return emailImageHandler.getImageFile(imageName);
		
	}
}
