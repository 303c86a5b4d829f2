/*
 * Carries the cache metadata of one uploaded document: its id, file name, document, original and
 * annotation mimetypes, original URI, raw configuration and creation time, plus a user-upload
 * flag. Callers serialise access through lock and unlock, which wrap one ReentrantLock per
 * instance, so each lock must be matched by an unlock on the same thread. Two helpers decide
 * auto-redaction: one by the original mimetype, the other by whether the original URI is the
 * sentinel. equals and hashCode cover every field except the lock, including the creation time.
 */
package ji.streamer.servlet;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.server.repository.AutoRedactionManager;
import ji.streamer.cache.ResourceMetadata;
import ji.util.JSONCreator;
import ji.util.jiUtil;

public class UploadServletMetadata implements ResourceMetadata {
	
	private static final long serialVersionUID = 1L;
	public static final String NO_AUTO_REDACTION = "NO_AUTO_REDACTION";
	/**
	 * Sentinel original-document URI meaning auto-redaction annotations are not set for the
	 * document; it is built once in the static block from the scheme prefix and NO_AUTO_REDACTION.
	 */
	public static final URI NO_AUTO_REDACTION_URI;
	static {
		NO_AUTO_REDACTION_URI =  URI.create("viewone://" + NO_AUTO_REDACTION);
	}
	
	/**
	 * Transient, so it is not written when the object is serialised.
	 */
	private transient Lock lock = new ReentrantLock();
	
	/**
	 * Pairs each resource kind with the string id that getTypeId returns.
	 */
	public enum ResourceTypes{
				UPLOAD_METADATA ("uploadMetadata"),
				ANNOTATIONS ("annotations"),
				INVALID ("invalid");

		private String typeId;
		private ResourceTypes(String typeId) {
			this.typeId = typeId;
		}
		public String getTypeId() {
			return typeId;
		}
	}
	private final String id;
	private final String filename;
	private final String documentMimetype;
	private final String originalMimetype;
	private final String annotationMimetype;
	private final long lastModified;
	private final URI originalDocumentURI;
	private final Map<String,String> rawConfig;
	/**
	 * The only field that can change after construction, through setUserUpload; it still takes
	 * part in equals and hashCode.
	 */
	private boolean userUpload = false;
	
	public UploadServletMetadata(String id, String oriFileName,
			String documentMimetype, URI originalDocumentURI,final String originalMimetype,String annotationMimetype,Map<String,String> rawConfig){
		this.id = id;
		this.originalDocumentURI = originalDocumentURI;
		this.filename = oriFileName;
		this.documentMimetype = documentMimetype;
		// Stamped with the construction time, so two instances built from identical arguments a
		// millisecond apart are not equal.
		lastModified = System.currentTimeMillis();

		this.originalMimetype = originalMimetype;
		// Falls back to the default annotation mimetype whenever jiUtil.isEmpty reports the
		// argument empty, so the factory's null yields the default.
		this.annotationMimetype = (jiUtil.isEmpty(annotationMimetype) ? "text/vnd.ibm.viewone-annotations+ant" : annotationMimetype);
		this.rawConfig = rawConfig;
	}

	@Override
	public void unlock() {
		// ReentrantLock throws IllegalMonitorStateException if the calling thread does not hold
		// the lock.
		lock.unlock();
		
	}

	@Override
	public void lock() {
		lock.lock();
	}
	
	public String getId() {
		return id;
	}

	public String getMimetype() {
		return documentMimetype;
	}
	
	public String getOriginalMimetype() {
		return originalMimetype;
	}

	public long getLastModified() {
		return lastModified;
	}

	public URI getOrignalDocumentURI() {
		return originalDocumentURI;
	}

	@Override
	public String toString() {
		JSONCreator jc = new JSONCreator(this, new Class[]{ List.class }, new Class[]{ String.class, long.class });
		jc.setOutputNull(false);
		return jc.createJSON(true);
	}

	public String getFilename() {
		return filename;
	}
	
	public String getContentType() {
		return documentMimetype;
	}
	
	public boolean isDocumentValidForAutoRedaction() {
		// A null original mimetype counts as valid; otherwise it must be in
		// AutoRedactionManager.SUPPORTED_AUTOREDACT_TYPES. Metadata built by the factory always
		// passes, since it supplies null.
		return originalMimetype == null || AutoRedactionManager.SUPPORTED_AUTOREDACT_TYPES.contains(originalMimetype);
	}
	
	public boolean isAutoRedactionAnnotationsSetForDocument() {
		// Compares the ASCII forms ignoring case, so a URI that differs from the sentinel only in
		// letter case still counts as the sentinel and gives false.
		return !NO_AUTO_REDACTION_URI.toASCIIString().equalsIgnoreCase(getOrignalDocumentURI().toASCIIString());
	}

	public Map<String, String> getRawConfig() {
		return rawConfig;
	}

	public String getAnnotationMimetype() {
		return annotationMimetype;
	}

	public void setUserUpload(final boolean isUIFileUpload) {
		this.userUpload = isUIFileUpload;
	}

	public boolean isUserUpload() {
		return userUpload;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((annotationMimetype == null) ? 0 : annotationMimetype
						.hashCode());
		result = prime
				* result
				+ ((documentMimetype == null) ? 0 : documentMimetype.hashCode());
		result = prime * result
				+ ((filename == null) ? 0 : filename.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + (int) (lastModified ^ (lastModified >>> 32));
		result = prime
				* result
				+ ((originalDocumentURI == null) ? 0 : originalDocumentURI
						.hashCode());
		result = prime
				* result
				+ ((originalMimetype == null) ? 0 : originalMimetype.hashCode());
		result = prime * result
				+ ((rawConfig == null) ? 0 : rawConfig.hashCode());
		// Uses the same 1231/1237 constants as Boolean.hashCode, and the timestamp above is folded
		// the way Long.hashCode does it.
		result = prime * result + (userUpload ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof accepts subclasses, so a subclass instance with equal fields compares equal.
		if (!(obj instanceof UploadServletMetadata))
			return false;
		UploadServletMetadata other = (UploadServletMetadata) obj;
		if (annotationMimetype == null) {
			if (other.annotationMimetype != null)
				return false;
		} else if (!annotationMimetype.equals(other.annotationMimetype))
			return false;
		if (documentMimetype == null) {
			if (other.documentMimetype != null)
				return false;
		} else if (!documentMimetype.equals(other.documentMimetype))
			return false;
		if (filename == null) {
			if (other.filename != null)
				return false;
		} else if (!filename.equals(other.filename))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (lastModified != other.lastModified)
			return false;
		if (originalDocumentURI == null) {
			if (other.originalDocumentURI != null)
				return false;
		} else if (!originalDocumentURI.equals(other.originalDocumentURI))
			return false;
		if (originalMimetype == null) {
			if (other.originalMimetype != null)
				return false;
		} else if (!originalMimetype.equals(other.originalMimetype))
			return false;
		if (rawConfig == null) {
			if (other.rawConfig != null)
				return false;
		} else if (!rawConfig.equals(other.rawConfig))
			return false;
		if (userUpload != other.userUpload)
			return false;
		return true;
	}
}
