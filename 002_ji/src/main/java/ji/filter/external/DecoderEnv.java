/*
 * Gives external decoders their environment: a logger, cache directories, the embedded image
 * decoder, writable temp sources through the superclass, child decoders, annotation creation and
 * password lookup. getResourceResolver returns a resolver that first tries an http or https URL
 * when the document config allows external email images, then falls back to a file under the base
 * directory. isInternalHost and isWithinBase gate these two paths. Most services go through the
 * parent context, so getAnnotationFactory needs a non-null parent and password lookup needs a
 * jiDocument parent.
 */
package ji.filter.external;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import ji.annotate.api.jiAnnotationFactory;
import ji.annotate.api.jiExternalAnnotationFactory;
import ji.annotate.api.jiExternalNoteAnnotation;
import ji.annotate.jiAnnotationFactoryJava;
import ji.annotate.jiAnnotationItem;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.ResourceResolver;
import ji.filter.WritableLocalDocumentSourceFactory;
import ji.filter.jiDecoder;
import ji.filter.jiDecoderEnvironment;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilterContext;
import ji.logging.jiLogger;

import valritor.io.jiCacheFile;

public class DecoderEnv extends WritableLocalDocumentSourceFactoryImpl implements jiDecoderEnvironment, WritableLocalDocumentSourceFactory {

    /**
     * The parent supplies the document config, the status listener and password lookup.
     * imageDecoder is expired in releaseResources.
     */
    private final jiEmbeddedImageDecoder imageDecoder;
    private final jiFilterContext parent;
    private final jiLogger logger;
    
    public DecoderEnv(jiEmbeddedImageDecoder imageDecoder, jiLogger logger, jiFilterContext parent, String parentId) {
    	super(parentId);
        this.parent = parent;
        this.imageDecoder = imageDecoder;
        this.logger = logger;
    }
    
	public jiLogger getLogger() {
		return logger;
	}
    
    
    /**
     * Resolves resources relative to the parent directory of the given path.
     * Could provide a downloader here instead.
     */
    public ResourceResolver getResourceResolver(final String baseDir) {
    	final File baseFile = new File(baseDir).getParentFile();
    	return new ResourceResolver() {

    		// Simple mechanism to remember the MimeType that we need to return
    		String lastResourceName;
    		// Content type of the most recent URL resolve that reported one, keyed by its resource
    		// id. getMimeType can therefore answer only for that single resource.
    		String lastResourceNameMime;
    		
    		public InputStream resolve(String resourceID) throws IOException {
    			// Any Throwable in the URL branch is swallowed and the file lookup below runs
    			// instead. This includes a malformed URL for a plain file name, a rejected
    			// protocol or host, and a failed connection.
    			try {
    				// Test for URLs - for compatibility with RenriRix
    				if(parent.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_EXTERNAL_EMAIL_IMAGES)) {
    					URL u = new URL(resourceID);
    					String protocol = u.getProtocol();
    					if(!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
    						throw new IOException("Local URL not resolved");
    					}
    					if(isInternalHost(u.getHost())) {
    						throw new IOException("Internal host not resolved");
    					}
    					URLConnection conn = u.openConnection();
    					// Redirects are not followed, so the fetch stays on the host that
    					// isInternalHost checked.
    					if(conn instanceof HttpURLConnection) {
    						((HttpURLConnection)conn).setInstanceFollowRedirects(false);
    					}
    					String contentType = conn.getContentType();
    					if(contentType!=null) {
    						lastResourceNameMime = contentType;
    						lastResourceName = resourceID;
    					}
    					return conn.getInputStream();
    				}
    			} catch(Throwable t) {
    			}
    			try {
    				File resourceFile = new File( baseFile, resourceID );
    				// Refuses paths whose canonical form leaves the base, e.g. base /cache/mail
    				// with id ../x gives /cache/x and returns null. A missing file also ends as
    				// null.
    				if(!isWithinBase(baseFile, resourceFile)) {
    					return null;
    				}
    				return new FileInputStream( resourceFile );
    			} catch(Throwable t) {
    				return null;
    			}
    		}

    		public String getId(String resourceID) {
    			return new File( baseFile, resourceID ).toString();
    		}

			public String getMimeType(String id) {
				if(id!=null && id.equals(lastResourceName)) {
					return lastResourceNameMime;
				}
				return null;
			}
    	};
    }

    public static boolean isInternalHost(String host) throws IOException {
        // A host is internal if any resolved address is loopback, site-local, link-local, wildcard
        // or multicast. It is also internal if it is an IPv6 unique local address, where the first
        // byte masked with 0xfe equals 0xfc. An unresolvable host throws, which resolve treats as
        // falling through to the file lookup.
        InetAddress[] addresses = InetAddress.getAllByName(host);
        for (int i = 0; i < addresses.length; i++) {
            InetAddress a = addresses[i];
            if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress()
                    || a.isAnyLocalAddress() || a.isMulticastAddress()
                    || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWithinBase(File base, File file) throws IOException {
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /cache/mailx from matching the base
        // /cache/mail.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

	public jiDecoder getDecoder(String mimeType) {
		// A new factory is made per call. Any MIME type other than text/html gets a null
		// definition, so decoder creation fails. That failure, like any other creation error, is
		// logged and null is returned.
		ExternalDecoderFactory factory = new ExternalDecoderFactory(getLogger());
		// To support other types than RenriRix
		jiDecoderDefinition decoderDef = factory.getDecoderDefinition(mimeType, parent);

		jiDecoder decoder = null;
		try {
			decoder = factory.getDecoder(decoderDef, this, parent, parent.getStatusListener(), null);
			
		} catch (Exception e) {
			getLogger().log("Cannot create child decoder from env.", e); 
		}
		
		return decoder;
	}

	public String getTempDir() {
		// Both directories come from the cache file registered for this parentId.
		return jiCacheFile.getCacheFile(parentId).getCachePath();
	}
	
	public String getRootDir() {
		return jiCacheFile.getCacheFile(parentId).getCacheRoot();
	}


	public jiEmbeddedImageDecoder getEmbeddedImageDecoder() {
		return imageDecoder;
	}
	
	
	public jiExternalAnnotationFactory getAnnotationFactory() {
        // The annotation factory isnt available from here - except through the parent
        // so we cannot pass it up to the decoder continually.
        if(parent==null) {
        	throw new NullPointerException("parent is not a jiDocument in jiFilterExternal - cannot create annotations within this filter.");
        }
        // Notes are built through the Java annotation factory with the configured note colour and
        // marked as PDF annotations. The returned wrappers forward each setter to that note and
        // expose it through getInternalAnnotation.
        final jiAnnotationFactory javaFactory = jiAnnotationFactoryJava.getInstance();
		final jiExternalAnnotationFactory extFactory = new jiExternalAnnotationFactory() {
			public jiExternalNoteAnnotation createNote(Rectangle r, String s) throws Exception {
				final jiAnnotationItem note = (jiAnnotationItem)javaFactory.createNote(
						parent.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_NOTE_COLOR),
						parent, r, false, s, false);
				note.setPDFAnnot(true);

				return new jiExternalNoteAnnotation() {
					public void setBorder(boolean b) {
						note.setBorder(b);
					}
					public void setPageNumber(int i) {
						note.setPageNumber(i);
					}
					public void setSource(int i) {
						note.setSource(i);
					}
					public void setTransparent(boolean b) {
						note.setTransparent(b);
					}

					public Object getInternalAnnotation() {
						return note;
					}
					public void setDate(Date d, String s) {
						note.setModifiedDate(d, s);						
					}
					public void setTitle(String s) {
						note.setTitle(s);
					}

					public void setOriginalPageSize(Dimension d) {
						note.setOriginalPageSize(d);						
					}
				};
			}
			
			public jiExternalNoteAnnotation createCallOut(Rectangle r, String s) throws Exception {
				final jiAnnotationItem note = (jiAnnotationItem)javaFactory.createNote(
						parent.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_NOTE_COLOR),
						parent, r, false, s, false);
				note.setPDFAnnot(true);
				// Setting the callout flag is the only difference from createNote.
				note.setCallOutAnnot(true);

				return new jiExternalNoteAnnotation() {
					public void setBorder(boolean b) {
						note.setBorder(b);
					}
					public void setPageNumber(int i) {
						note.setPageNumber(i);
					}
					public void setSource(int i) {
						note.setSource(i);
					}
					public void setTransparent(boolean b) {
						note.setTransparent(b);
					}

					public Object getInternalAnnotation() {
						return note;
					}
					public void setDate(Date d, String s) {
						note.setModifiedDate(d, s);						
					}
					public void setTitle(String s) {
						note.setTitle(s);
					}

					public void setOriginalPageSize(Dimension d) {
						note.setOriginalPageSize(d);						
					}
				};
			}

		};
		return extFactory;
	}
	
	/* (non-Javadoc)
     * @see ji.filter.jiDecoderEnvironment#releaseResources()
     */
    public void releaseResources() {
        // Only the embedded image decoder is expired here. Writable temp sources release their
        // files separately.
        if (imageDecoder != null) {
            // The temp file system does not yet support expiration of shared objects.
            // So, we do it ourselves for the moment.
            imageDecoder.expire();
        }
    }

    public String tryToGetPassword(PasswordCallback pwdCallback) throws Exception {
    	// Only a jiDocument parent can obtain a password; any other parent yields null.
    	if(parent instanceof jiDocument) {
    		jiDocument doc = (jiDocument)parent;
    		return doc.tryToGetPassword(pwdCallback);
    	} else {
    		return null;
    	}
    }
}
