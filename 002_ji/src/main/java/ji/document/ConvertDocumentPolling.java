/*
 * One conversion step run before an annotation burn, sent to the burn URL with op set to
 * standalone_conversion. On success, or at once when no conversion is needed, next builds the
 * following step and calls its run directly on the same thread. When pageToReplace is null, the
 * document URL is replaced and a BurnAnnotationsPolling follows. Otherwise the page URL is
 * replaced and another ConvertDocumentPolling for the next page follows, until the pages run out.
 */
package ji.document;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import ji.annotate.jiWrappedXMLAnnotationEncoder;
import ji.util.jiURLParameterUtil;
import ji.worker.CompleteWorkerStatus;

public class ConvertDocumentPolling extends jiPollingWorkerClient
{

	private final URL burnURL;
	private final Integer pageToReplace;
	private final boolean doNothing;
	private final jiWrappedXMLAnnotationEncoder tr;
	private final boolean isAttachment;

	public ConvertDocumentPolling(jiDocument document, URL burnURL, jiWrappedXMLAnnotationEncoder originalTR, Integer pageIndexToReplace, boolean attachment) {
		super(document, fromBurnerURL(burnURL));
		this.burnURL = burnURL;
		this.isAttachment = attachment;
		this.pageToReplace = pageIndexToReplace;
		// Attachments always convert, using the "original" conversion mime type. Other documents
		// ask the document for an updated encoder (page 1 when no page is given), and a null
		// answer means this step has nothing to convert.
		if (isAttachment) {
			tr = originalTR.withConversionMimeType("original");
			doNothing = false;
		} else {
			jiWrappedXMLAnnotationEncoder newTR = (jiWrappedXMLAnnotationEncoder) document.updateAnnotEncoderIfShouldConvert(originalTR, pageIndexToReplace == null ? 1 : pageIndexToReplace);
			doNothing = newTR == null;
			tr = doNothing ? originalTR : newTR;
		}
	}
	

	public void run() {
		if (doNothing)
		{
			// The server call is skipped, but the chain still continues with the unchanged
			// encoder.
			next(null);
		}
		else
			super.run();
	}
	
	@Override
	protected void addRequestProperties(URLConnection theConn) {
	}
	
	protected void success(CompleteWorkerStatus states) throws Exception {
		next(states.getURL());
	}
	private void next(URL url) {
		Runnable pd = null;
		if (pageToReplace == null) {
			jiWrappedXMLAnnotationEncoder currentTR;
			if (url != null) {
				currentTR = getAnnotationEncoder().withDocumentURL(url);
			} else {
				currentTR = getAnnotationEncoder();
			}
			pd = new BurnAnnotationsPolling(myParent, burnURL, currentTR.withConversionMimeType(null));
		} else {
			jiWrappedXMLAnnotationEncoder currentTR;
			if (url != null) {
				currentTR = getAnnotationEncoder().withPageURL(url, pageToReplace);
			} else {
				currentTR = getAnnotationEncoder();
			}
			// With a 2-page document, the step for page 2 finds 2 <= 1 false and creates a step
			// for page 3. That step finds 2 <= 2 true and hands over to the burn, with the
			// conversion mime type cleared.
			if (currentTR.getNumPages() <= pageToReplace - 1) {
				pd = new BurnAnnotationsPolling(myParent, burnURL, currentTR.withConversionMimeType(null));
			} else {
				pd = new ConvertDocumentPolling(myParent, burnURL, currentTR, pageToReplace + 1, isAttachment);
			}
		}
		
		pd.run();
	}

	protected InputStream getDataToSend() throws Exception {
		return getAnnotationEncoder().getAnnotationStream();
	}

	public static URL fromBurnerURL(URL burnURL) {
		try {
			return new URL(jiURLParameterUtil.addOrReplaceParameter(burnURL.toString(), "op", "standalone_conversion"));
		} catch (MalformedURLException e1) {
			// A burn URL that yields a malformed conversion URL fails the constructor with an
			// unchecked exception.
			throw new RuntimeException(e1);
		}
	}

	@Override
	protected jiWrappedXMLAnnotationEncoder getAnnotationEncoder() {
		return this.tr;
	}
	
}
