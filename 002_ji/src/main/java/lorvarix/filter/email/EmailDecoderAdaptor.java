/*
 * Turns an email message into an HTML stream with EmailToHTML and opens that stream with a decoder
 * obtained from ExternalDecoderFactory; page sizes, page count, rendering and version queries are
 * then passed to that decoder. All setup happens in the constructor, and it throws if the decoder
 * cannot open the HTML, so the other methods only run on an opened decoder. Image references in
 * the HTML are looked up first among the message's own image files and then through the
 * environment's original resolver. Abort requests go to both the decoder and a local flag that the
 * two isAborted overloads read.
 */
package lorvarix.filter.email;

import com.ibm.dv.email.ContainerType;
import com.ibm.dv.email.EmailToHTML;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.text.Document;

import ji.document.datasource.LocalDocumentSource;
import ji.filter.DelayedPageCountProvider;
import ji.filter.DelegatingDecoderEnvironment;
import ji.filter.ResourceResolver;
import ji.filter.ViewoneFontFinder;
import ji.filter.external.ExternalDecoderFactory;
import ji.filter.external.jiDecoderDefinition;
import ji.filter.external.jiFilterExternal;
import ji.filter.jiAbort;
import ji.filter.jiDecoder;
import ji.filter.jiDecoderEnvironment;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterHeader;
import ji.filter.jiFontUsageRecorder;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.logging.jiLogger;
import ji.util.jiMimeTypes;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class EmailDecoderAdaptor implements jiEmailDecoder, jiLogger, jiAbort {
	
	private static final boolean DEBUG = false;
	
	private final jiDecoder decoder;
	private final boolean printing;
	private final jiFilterContext parent;
	private final String parentId;
	private final jiDecoderDefinition decoderDef;
	private final jiFontUsageRecorder fontRecorder;
	/**
	 * Set by abort and cleared by clearAbort; an AtomicBoolean so a flag set on one thread is seen
	 * by threads polling isAborted.
	 */
	private final AtomicBoolean aborted = new AtomicBoolean();
	/**
	 * Stored as a float by setScaleFactor.
	 */
	private float scale;
	
	public EmailDecoderAdaptor(final jiEmailMessage message, 
			jiFilterContext parentContext, jiFilterHeader originalHeader,
			final jiDecoderDefinition decoderDef, jiDecoderEnvironment environment) throws Exception {
		
		this.decoderDef = decoderDef;
		
		this.parentId = parentContext.getParentId();
		this.parent = parentContext;
		this.printing = originalHeader.printing;
		
		ExternalDecoderFactory factory = new ExternalDecoderFactory(this);
		// Wraps the caller's environment and changes only how resources are resolved, so that HTML
		// image sources map to the message's embedded images.
		DelegatingDecoderEnvironment decoderEnvironment = 
			new DelegatingDecoderEnvironment(environment) {
		
			public ResourceResolver getResourceResolver(String filter) {
				// The inherited resolver is fetched once per call and kept as the fallback that
				// resolve uses.
				final ResourceResolver rr = super.getResourceResolver(filter);
				return new ResourceResolver() {
					
					public String getId(String src) {
						return src;
					}
					
					public String getMimeType(String src) {
						try {
							// The MIME type comes from the extension of the message image with
							// this source name; any failure, such as no matching image, gives
							// null.
							return jiMimeTypes.getMimeType(message.getImageFile(src).getExtension());
						} catch (Exception e) {
						}
						return null;
					}

					public InputStream resolve(String src)
					throws IOException {
						try {
							return message.getImageFile(src).getInputStream();
						} catch (Exception e) {
							// When the message has no such image, the environment's resolver is
							// tried; without one, IOExceptions are rethrown as they are and other
							// exceptions are wrapped to fit the declared IOException.
							if (rr != null) {
								return rr.resolve(src);
							}
							else if (e instanceof IOException) {
								throw (IOException) e;
							}
							else {
								throw new IOException(e);
							}
						}
					}
				};
			}
		};
		
		// The parent is only passed on as the decoder's context in single-file mode
		final jiFilterContext context;
		if (parentContext.isMultipleFilesMode()) {
			context = null;
		}
		else {
			context = parentContext;
		}
		
		jiLogger logger = environment.getLogger();
		if (logger != null) logger.log("Getting decoder from factory");
		
		// context is null in multiple-files mode, while parentContext is always supplied in the
		// two other positions.
		decoder = factory.getDecoder(decoderDef, decoderEnvironment, parentContext, parentContext, context);
		// Only decoders that implement jiFontUsageRecorder are kept as a font recorder; for any
		// other decoder the field is null.
		if (decoder != null && (decoder instanceof jiFontUsageRecorder)) {
			fontRecorder = (jiFontUsageRecorder)decoder;
		}
		else {
			fontRecorder = null;
		}
		
		if (logger != null) logger.log("Create EmailToHTML");
		// The container type is derived from the original header's filename.
		InputStream htmlStream = new EmailToHTML(message, ContainerType.fromFilename(originalHeader.filename), parentId)
				.getHTMLStream(true);
		
		LocalDocumentSource messageSource = message.getMessage();
		// The unique id is read from the real message source, because the wrapping
		// FakeLocalDocumentSource returns null for its own id.
		final String uid = messageSource.getUniqueIdentifier();
		
		// The decoder reads the generated HTML but reports the message's original source.
		final LocalDocumentSource source = new FakeLocalDocumentSource(htmlStream, messageSource.getOriginalSource());
		
		if (logger != null) logger.log("Retrieved message: " + source.getOriginalSource());
		
		if (!decoder.openFile(source, uid)) throw new Exception("Problem opening email file.");
		
	}
	
	public void initialise(jiImageHeader header, int initialWidth, int initialHeight, int scaledInitialHeight) 
		throws Exception {}
	
	public void abort() {
		// The decoder is asked to abort before the local flag is set.
		decoder.abort();
		aborted.set(true);
	}

	/**
	 * Clears an abort request
	 */
	public void clearAbort() {
		decoder.clearAbort();
		aborted.set(false);
	}

	/**
	 * Checks if an abort was requested
	 * 
	 * @return true if an abort was requested
	 */
	public boolean isAborted() {
		return aborted.get();
	}
	

	public Document parseContent() throws Exception {
		return null;
	}
	
	public void setContent(jiImageHeader header, jiStatusListener stat) throws Exception {}
	
	public int getWidth(int page) {
		return (int)decoder.getPageWidth(page);
	}
	
	public int getHeight(int page) {
		return (int)decoder.getPageHeight(page);
	}
	
	public int getPageCount() {
		return decoder.getPageCount();
	}
	
	public void close(jiImageHeader header) {
		decoder.close();
	}
	
	public jiDIBWrite fillDibInternal(String type, jiDIBWrite image,
			jiImageHeader header, jiStatusListener stat, 
			jiFilterContext context) throws Exception {
		// Rendering fills the given image, with band size capped by the decoder definition, and
		// the same image object is returned.
		jiFilterExternal.plotToDIB(parentId, this, decoder, image, printing, header, 
				header.validPage, decoderDef.getMaxDIBBandSize(), this);
		return image;
	}
	
	public void setScaleFactor(double scale) {
		this.scale = (float)scale;
	}
	
	public void log(String message) {
		// Plain messages are written only while filter tracing is on.
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
			jiLogManager.logText(parentId, message);
		}
	}

	public void log(String message, Throwable t) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
			jiLogManager.logText(parentId, message + " " + t.getMessage());
		}
		// Exceptions go to the log manager whether or not tracing is on.
		jiLogManager.handleException(parentId, t);
	}
	
	/**
	 * Returns the page count provider of the wrapped decoder.
	 * 
	 * @return page count provider, or null if there is no decoder
	 */
	public DelayedPageCountProvider getDelayedPageCountProvider() {
		if (decoder != null)
			return decoder.getDelayedPageCountProvider();
		return null;
	}
	
	/**
	 * Ignores the header and host and reports the same flag as isAborted().
	 */
	public boolean isAborted(jiImageHeader header, String host) {
		return aborted.get();
	}
	
	public jiDecoder getDecoder() {
		return decoder;
	}
	
	public ViewoneFontFinder getFontFinder() {
		if (decoder != null)
			return decoder.getFontFinder();
		return null;
	}
	
	public int getMajorVersion() {
		// Returns -1 when there is no decoder, as does getMinorVersion.
		return decoder != null ? decoder.getMajorVersion() : -1;
	}

	public int getMinorVersion() {
		return decoder != null ? decoder.getMinorVersion() : -1;
	}
	
	public String getName() {
		return decoder != null ? decoder.getName() : null;
	}
}
