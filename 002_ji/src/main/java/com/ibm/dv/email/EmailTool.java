package com.ibm.dv.email;

import lorvarix.filter.email.eml.jiEML;
import lorvarix.filter.email.jiEmailMessage;
import lorvarix.filter.email.msg.jiMSG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ji.document.jiAttachmentData;
import ji.document.jiCacheFileCallbackImpl;
import ji.filter.jiFilterContext;
import ji.info.LicenseInfo;
import ji.io.Entitlement;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiIOUtil;
import ji.util.jiConfig;
import ji.util.jiMimeTypes;
import ji.util.jiPropertyMap;
import ji.util.jiUtil;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.logging.jiLoggingPropertyInitialisation;
import valritor.logging.jiTraceParameterProvider;

public class EmailTool {

	private final static String PARENT_ID = "com_ibm_dv_email_EmailTool";

	private final String parentId;
	private jiPropertyMap properties;
	private jiEmailMessage emailMessage;
	private jiFilterContext parent;
	private String filename;
	private jiFile file;
	private boolean emlSupport;
	private boolean msgSupport;
	private boolean msgMessage;
	private boolean emlMessage;
	private boolean mht;
	private File messageDir;
	private String htmlFilename;
	private HashMap<String, String> imageLookup;
	private HashMap<String, String> imageSaveFilename;
	HashSet<String> embeddedImageSet;

	/**
	 * Email Tool constructor.
	 * @param properties
	 */
	public EmailTool(jiPropertyMap properties) {
		this(properties, PARENT_ID);
	}

	/**
	 * Alternate constructor giving the ability to set a unique parentId.
	 * 
	 * @param properties
	 * @param parentId
	 */
	public EmailTool(jiPropertyMap properties, String parentId) {
		// The config, environment, cache and trace set-up below is keyed by this id, so tools that
		// share an id share one set-up.
		this.parentId = parentId;
		this.properties = properties;
		this.imageLookup = new HashMap<String, String>();
		this.imageSaveFilename = new HashMap<String, String>();
		this.embeddedImageSet = new HashSet<String>();
		parent = null;

		// don't initialise if the parent id is already defined.
		if (jiConfig.getDocumentConfig(this.parentId) == null) {
			// Start ji config
			jiConfig config = jiConfig.createNew(parentId);
			config.setProperties(properties);

			// install environment.
			jiViewerEnvironment.initEnvironment(parentId, false, false, true, true, null, null, null);
			jiViewerEnvironment env = jiViewerEnvironment.getEnvironment(parentId);

			// The entitlement reports only the EMAIL module as available.
			env.setLicense(new Entitlement() {


				/* (non-Javadoc)
				 * @see ji.io.Entitlement#getStartDate(ji.io.Entitlement.EntitlementModule)
				 */
				@Override
				public String getStartDate(EntitlementModule module) {
					return null;
				}

				/* (non-Javadoc)
				 * @see ji.io.Entitlement#getEndDate(ji.io.Entitlement.EntitlementModule)
				 */
				@Override
				public String getEndDate(EntitlementModule module) {
					return null;
				}

				/* (non-Javadoc)
				 * @see ji.io.Entitlement#blockLicense(ji.io.Entitlement.Module)
				 */
				@Override
				public void blockLicense(Module module) {

				}

				/* (non-Javadoc)
				 * @see ji.io.Entitlement#getServerError(java.lang.String)
				 */
				@Override
				public String getServerError(String error) {
					return null;
				}

				/* (non-Javadoc)
				 * @see ji.io.Entitlement#isModuleLicenseAvailable(ji.io.Entitlement.Module)
				 */
				@Override
				public boolean isModuleLicenseAvailable(Module module) {
					return Module.EMAIL.equals(module);
				}

				/* (non-Javadoc)
				 * @see ji.io.Entitlement#isLegacyFeatures()
				 */
				@Override
				public boolean isLegacyFeatures() {
					return true;
				}

				@Override
				public boolean isTrialLicense() {
					return false;
				}

				@Override
				public boolean isTestBuild() {
					return false;
				}

				@Override
				public boolean isSupport() {
					return false;
				}

				@Override
				public boolean isRebrandAllowIgnorePro() {
					return false;
				}

				@Override
				public boolean isPro() {
					return true;
				}

				@Override
				public boolean isLicensed() {
					return true;
				}

				public boolean isLicenseExpired() {
					return false;
				}

				@Override
				public String getRebrandWebsite() {
					return null;
				}

				@Override
				public String getRebrandProduct() {
					return null;
				}

				@Override
				public String getRebrandEmail() {
					return null;
				}

				@Override
				public String getRebrandCompany() {
					return null;
				}

				public String getRebrandCertificate() {
					return null;
				}

				@Override
				public LicenseInfo getLicensedModuleInfo(EntitlementModule module) {
					return null;
				}

				public int getLicenseType() {
					return 3;
				}

				@Override
				public String getLicenseNumber() {
					return null;
				}

				@Override
				public String getLicenseEndDate() {
					return null;
				}

				@Override
				public String getCountry() {
					return null;
				}

				@Override
				public String getContact() {
					return null;
				}

				@Override
				public String getCompany() {
					return null;
				}

			});

			// initialise streams.
			jiCacheFile.initCacheFile(parentId, null, null, new jiCacheFileCallbackImpl(parentId), env);

			// With no properties, a trace provider that answers "false" for every key is installed
			// instead.
			if(this.properties != null){
				jiLoggingPropertyInitialisation.initTrace(this.properties,null);
			}else{
				jiLogManager.initTrace(parentId, new jiTraceParameterProvider() {
					public String getParameterWithDefault(String key, String defaultValue) {
						return "false";
					}
				});
			}
		}
	}


	/**
	 * Set the email message file to be processed.
	 * 
	 * @param filename  full path to EML or MSG file.
	 */
	public void setEmailFile(String filename) {
		// Switching files closes the previous message and file first, so the handles are not left
		// open.
		if (emailMessage != null) {
			releaseResources();
		}

		// Both formats are enabled again on each new file, so an earlier setMessageSupport call
		// does not carry over.
		emlSupport = true;
		msgSupport = true;
		emlMessage = false;
		msgMessage = false;
		mht = filename.endsWith(".mht"); // ready for mht support.
		File f = new File(filename);
		// The check runs before any state changes apart from the flags above, so a missing file
		// leaves the previous filename and file in place.
		if (!f.isFile()) {
			throw new IllegalArgumentException("Email message file does not exist:  " + f.getAbsolutePath());
		}
		this.filename = filename;

		jiIOUtil.closeQuietly(file);
		try {
			// If opening fails, file stays null and the failure is reported later by parseMessage
			// as an IOException.
			file = jiFileFactory.get().createInstance(filename, false, false, 0, false, parentId);
		} catch (IOException e) {
			jiLogManager.handleException(parentId, e);
			file = null;
		}
		// Output goes next to the source file by default; setExportDir must be called after this
		// method to take effect, because this line resets it.
		messageDir = f.getParentFile();
	}

	/**
	 * If this method is called then the message will be exported to the nominated directory.
	 * 
	 * @param filepath  full path to the directory to receive exported content
	 */
	public void setExportDir(String filepath) {
		messageDir = new File(filepath);
	}

	/**
	 * This will cause the email file to be processed, the message
	 * exported to html and any images saved to separate files.
	 * 
	 * @return String  full path to html file that was written.
	 * @throws Exception
	 */
	public String exportMessage() throws IOException, Exception {
		return exportMessage(true);
	}

	/**
	 * Use this method to process the email message and map all attachments to images found
	 * in the eventual html content - without saving any of the actual images or html.
	 * 
	 * @throws Exception
	 */
	public void parseImageData() throws IOException, Exception {
		exportMessage(false);
	}

	/**
	 * Processes the email file, parses attachments, stores images and optionally exports to
	 * html file.
	 * 
	 * @param export  if true then attachments are exported to images and html file is written.
	 * @return full path to the html file (only written if export = true).
	 * @throws Exception
	 */
	private String exportMessage(boolean export) throws IOException, Exception {
		jiLogManager.logText(parentId, "Exporting " + filename + " to " + export);
		parseMessage();
		embeddedImageSet.clear();
		imageLookup.clear();
		imageSaveFilename.clear();
		jiAttachmentData attachData = null;
		// Example: for "C:/mail/note.eml" the html is "note.html" and the images go into the
		// sibling folder "note".
		String htmlFileName = htmlFilename + ".html";
		File htmlOut = new File(messageDir, htmlFileName);
		HashMap<String, jiAttachmentData> imageExports = new HashMap<String, jiAttachmentData>();
		// The return value is ignored; the call comes before getAttachmentData.
		emailMessage.isAttachmentAvailable();
		jiAttachmentData[] attachmentData = emailMessage.getAttachmentData(false);
		if (attachmentData != null && attachmentData.length != 0) {
			File imagesDir = new File(messageDir, htmlFilename);
			// mkdir returns false when the folder already exists, so that case is accepted and
			// only a missing folder is an error.
			boolean success = imagesDir.mkdir();
			if (!success && !imagesDir.isDirectory()) {
				throw new IllegalStateException("Unable to create directory for image files: " + imagesDir.getAbsolutePath());
			}
			String saveFilename = null;
			for (int attr = 0; attr < attachmentData.length; attr++) {
				String suffix = null;
				attachData = attachmentData[attr];
				String stdName = attachData.getStoredFilename();
				if (jiUtil.isEmpty(stdName)) {
					if (attachData.getFileExtension() != null) {
						saveFilename = "image" + attr + attachData.getFileExtension();
					} else if (attachData.getMimetype() != null) {
						suffix = jiMimeTypes.getFileExtension(attachData.getMimetype());
						saveFilename = "image" + attr + suffix;
					} else {
						saveFilename = "image" + attr;
					}
				} else {
					// Only the last path element of the stored name is kept, so a name carrying
					// directories cannot place the file elsewhere.
					saveFilename = new File(stdName).getName();
				}
				File newFile = new File(imagesDir, saveFilename);
				// If the name still resolves outside imagesDir (for example ".."), a generated
				// name is used instead, such as "image3" for the fourth attachment.
				if (!isInDirectory(imagesDir, newFile)) {
					saveFilename = "image" + attr;
					newFile = new File(imagesDir, saveFilename);
				}
				String savePath = newFile.getAbsolutePath();
				String iid = attachData.getInternalId();
				// An attachment can be registered under both its internal id and its stored
				// filename, because html src values may use either; both keys point to the same
				// save path.
				if (iid != null) {
					imageLookup.put(iid, "./" + imagesDir.getName() + "/" + newFile.getName());
					imageExports.put(attachData.getInternalId(), attachData);
					imageSaveFilename.put(attachData.getInternalId(), savePath);
				}
				if (attachData.getStoredFilename() != null) {
					imageLookup.put(attachData.getStoredFilename(), "./" + imagesDir.getName() + "/" + newFile.getName());
					imageExports.put(attachData.getStoredFilename(), attachData);
					imageSaveFilename.put(attachData.getStoredFilename(), savePath);
				}
			}
		}
		if (export) {
			// The html must be written first, because rendering it fills embeddedImageSet, which
			// decides which images are exported.
			jiIOUtil.saveToFile(getHTMLInputStream(), new File(messageDir, htmlFileName), parentId);
			jiLogManager.logText(parentId, "Exported " + filename);

			String refId;
			for (Iterator<String> i = embeddedImageSet.iterator(); i.hasNext();) {
				// parse and write out the attachment to a file.
				refId = i.next();
				// Only images actually referenced from the html are written; unreferenced
				// attachments are mapped but not saved.
				exportImage(refId, imageExports.get(refId));
			}
		} else {
			if (attachmentData != null) {
				jiLogManager.logText(parentId, "Email image data parsed and mapped.");
			} else {
				jiLogManager.logText(parentId, "Email message parsed");
			}
		}
		return htmlOut.getAbsolutePath();
	}

	/**
	 * Returns true if the file resolves to an entry directly within the given directory.
	 */
	private static boolean isInDirectory(File dir, File f) throws IOException {
		// Canonical paths resolve "..", "." and links, so a plain parent comparison cannot be
		// fooled by the name.
		File parentFile = f.getCanonicalFile().getParentFile();
		return parentFile != null && parentFile.equals(dir.getCanonicalFile());
	}

	/**
	 * Identifies the EML and MSG support should be enabled.
	 * If both are set to false then an exception will be thrown.
	 * 
	 * @param eml  if true then the EML format is supported
	 * @param msg  if true then the MSG format is supported
	 */
	public void setMessageSupport(boolean eml, boolean msg) {
		this.emlSupport = eml;
		this.msgSupport = msg;
		// The fields are assigned before the check, so invalid settings are stored even though an
		// exception is thrown.
		if (!eml && !msg) {
			throw new IllegalStateException("Invalid settings:  at least one of eml and msg must be true");
		}
	}

	/**
	 * Processes the email file.
	 * If the call completes without an exception then the emailMessage object will have
	 * been initialised and can be used for metadata retrieval.
	 * 
	 * @throws Exception  if processing failed or the settings are invalid
	 */
	public void parseMessage() throws Exception {
		if (file == null) {
			throw new IOException("Unable to open file " + filename);
		}

		boolean emlAttempted = false;
		boolean msgAttempted = false;
		// EML is tried first; MSG is tried only if EML is disabled or failed.
		if (emlSupport) {
			try {
				emlAttempted = true;
				emailMessage = new jiEML(file, this.parent, this.parentId, null, file.getFilename());
				// Forces the parse now, so a non-EML file fails here and falls through to the MSG
				// attempt.
				emailMessage.getMessage(); // kick off the processing to ensure exception thrown for non-EML.
				emailMessage.fullyInitialize(filename, null);
				emlMessage = true;
				jiLogManager.logText(parentId, "EML message file detected");
			} catch (Exception excep) {
				// Parse failures are swallowed; only the final null check decides which exception
				// is reported.
				emailMessage = null;
			}
		}
		if (msgSupport) {
			try {
				if (emailMessage == null) {
					msgAttempted = true;
					emailMessage = new jiMSG(this.file, this.parentId);
					emailMessage.fullyInitialize(file, null);
					msgMessage = true;
					jiLogManager.logText(parentId, "MSG message file detected");
				}
			} catch (Exception excep) {
				emailMessage = null;
			}
		}
		if (emailMessage == null) {
			if (emlAttempted && msgAttempted) {
				throw new IllegalStateException("File not recognised as an email");
			} else if (emlAttempted) {
				throw new IllegalStateException("File not recognised as EML format");
			} else if (msgAttempted) {
				throw new IllegalStateException("File not recognised as MSG format");
			}
			throw new IllegalStateException("Invalid settings:  EmailTool set to not open EML and MSG formats");
		}

		// used to determine the extension handling for the target file.
		String msgName = new File(filename).getName();
		// The 4-character extension is cut when it matches the detected format; otherwise any other
		// extension of the file name is cut.
		if ((emlMessage && msgName.toLowerCase(Locale.ENGLISH).endsWith(".eml")) || (msgMessage && msgName.toLowerCase(Locale.ENGLISH).endsWith(".msg"))) {
			htmlFilename = msgName.substring(0, msgName.length() - 4);
		} else {
			int dot = msgName.lastIndexOf('.');
			htmlFilename = dot > 0 ? msgName.substring(0, dot) : msgName;
		}  //TODO: handle mht

		if (htmlFilename != null)
			htmlFilename = htmlFilename.trim();
	}

	/**
	 * Returns an inputstream with an html representation of the email message, include any
	 * embedded images.
	 * 
	 * @return InputStream
	 * @throws Exception
	 */
	public InputStream getHTMLInputStream() throws Exception{
		EmailToHTML emailToHTML = new EmailToHTML(emailMessage, getMessageType(), parentId);
		// The first pass is read only to collect the set of image references actually used in the
		// html.
		ImageTagSwapStream imgSwap = new ImageTagSwapStream(emailToHTML.getHTMLStream(false), emailMessage.getCharEncoding(), imageLookup, embeddedImageSet);
		
		//read the stream through to ensure that we create a complete set of embedded images to work with.
		//it is currently ignored.
		byte[] buffer = new byte[1000000];
		int byteVal = 0;
		while((byteVal = imgSwap.read(buffer)) != -1){
		}
		
		// The message must receive the embedded set before the second, final rendering with true.
		emailMessage.setEmbeddedImageIdSet(embeddedImageSet);
		return new ImageTagSwapStream(emailToHTML.getHTMLStream(true), emailMessage.getCharEncoding(), imageLookup, embeddedImageSet);
	}
	
	/**
	 * Only valid after the html content has been generated.
	 * Returns List of full paths to each embedded image file.
	 * 
	 * @return List<String>
	 */
	public List<String> getImages() {
		// Paths come from the last exportMessage or parseImageData call; a reference without a
		// saved path adds a null entry.
		List<String> images = new ArrayList<String>();
		if(!embeddedImageSet.isEmpty()){
			for(Iterator<String> i = embeddedImageSet.iterator() ; i.hasNext() ; ){
				images.add(imageSaveFilename.get(i.next()));
			}
		}
		return images;
	}

	/**
	 * Save the referenced image in the save path stored from the process launch.
	 * 
	 * @param ref
	 * @param attachData
	 * @throws IOException
	 */
	private void exportImage(String ref, jiAttachmentData attachData) throws IOException {
		String savePath = imageSaveFilename.get(ref);
		if (attachData == null || savePath == null) {
			String msg;
			if (attachData == null) {
				msg = "Attachment data not found for ";
			} else {
				msg = "No filename supplied for ";
			}
			msg += ref;
			throw new IllegalStateException(msg);
		}
		jiLogManager.logText(parentId, "Exporting image " + ref + " to " + savePath);
		FileOutputStream saveStream = null;
		// origEmail is not used below.
		File origEmail = new File(messageDir, filename);
		try {
			saveStream = new FileOutputStream(savePath);
			emailMessage.streamAttachment(attachData, saveStream);
		} catch (Exception e) {
			jiLogManager.logText(parentId, "ERROR: attachment export failed for " + attachData.getDisplayName());
			jiLogManager.logText(parentId, e.getMessage());
		} finally {
			if (saveStream != null) {
				saveStream.flush();
				saveStream.close();
			}
		}
	}

	/**
	 * Returns the type of email message that was parsed.
	 * Valid only after a process call has completed.
	 * 
	 * @return ContainerType (EML/MSG/MHT) or null before a message has been parsed.
	 */
	private ContainerType getMessageType() {
		ContainerType ct = null;
		// MHT takes precedence even when the file was parsed as EML or MSG.
		if (mht) {
			ct = ContainerType.MHT;
		} else if (msgMessage) {
			ct = ContainerType.MSG;
		} else if (emlMessage) {
			ct = ContainerType.EML;
		}
		return ct;
	}

	/**
	 * Releases the jiFile and emailMessage objects.
	 * This is automatically done when a new email file is set using setEmailFile().
	 */
	public void releaseResources(){
		jiIOUtil.closeQuietly(emailMessage);
		jiIOUtil.closeQuietly(file);
	}
	
	public String getParentId(){
		return parentId;
	}

}
