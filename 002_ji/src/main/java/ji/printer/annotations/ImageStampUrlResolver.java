package ji.printer.annotations;

import java.io.IOException;
import java.io.InputStream;

import ji.document.jiDocumentConfig;
import ji.util.ImageStampUtils;
import ji.util.jiViewerEnvironment;

/**
 * This class serves as the gatekeeper for mapping image stamps to their resolved values.
 * This implementation wraps another implementation of the ImageStampAnnotationForPdf
 * interface in order to resolve the URL first.
 */
public class ImageStampUrlResolver implements ImageStampAnnotationForPdf {

	private jiDocumentConfig config;
	private jiViewerEnvironment env;
	private ImageStampAnnotationForPdf imageStampStreamGetter;
	
	public ImageStampUrlResolver(jiDocumentConfig config, jiViewerEnvironment env, ImageStampAnnotationForPdf imageStampStreamGetter) {
		this.config = config;
		this.env = env;
		this.imageStampStreamGetter = imageStampStreamGetter;
	}
	
	/**
	 * Falls back to the URL as given when no context URL can be resolved, so the wrapped getter
	 * always receives a non-null input if the caller passed one.
	 */
	private String getResolvedUrl(String url) {
		String retVal = ImageStampUtils.getContextImageStampUrl(url, this.config, this.env, true);
		return retVal == null ? url : retVal;
	}

	@Override
	public InputStream getPngImage(String url) throws IOException {
		return this.imageStampStreamGetter.getPngImage(getResolvedUrl(url));
	}
}
