/*
 * Holds annotation content fetched for a document, together with its metadata. The content is
 * parsed into an Annotations object once, in the constructor, so later queries reuse that result.
 * The constructor chooses a parser by the format it detects in the raw bytes. The two has-methods
 * then scan the parsed list: one for any drawable item, the other for items with macros or
 * drawable types outside the supported set. Null content is rejected when the object is built.
 */
package ji.server.repository;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ji.annotate.jiAbstractAnnotationItem;
import ji.server.annotation.Annotation;
import ji.server.annotation.AnnotationHandler;
import ji.server.annotation.AnnotationParser;
import ji.server.annotation.Annotations;
import ji.util.DocBuilderUtil;
import ji.util.jiUtil;

public class DefaultURLRepositoryAnnotations implements RepositoryAnnotations {

	private final byte[] content;
	private final long length;
	private final String charset;
	private final String filename;
	private final String mimeType;
	private final DocumentModified modified;
	private final Annotations annotations;
	/**
	 * Drawable types that hasUnsupportedRedactionAnnotations accepts; any other drawable type
	 * counts as unsupported. Only type 11 is listed.
	 */
	private static final List<Integer> SupportedRedactionTypes = //
			Collections.unmodifiableList(Arrays.asList(new Integer[]{11}));

	public DefaultURLRepositoryAnnotations(AnnotationHandler anHandler,
			byte[] content, long length, String charset, String filename,
			String mimeType, DocumentModified modified) throws IOException {

		this.content = content;
		this.length = length;
		this.charset = charset;
		this.filename = filename;
		this.mimeType = mimeType;
		this.modified = modified;
		Annotations ants = null;
		if (content != null) {
			try {
				// Decoded with the platform default charset only to detect the format; the parse
				// below decodes again with the supplied charset when there is one.
				String str = new String(content);
				// The "fnxml" format goes to the string-based parser along with the handler; every
				// other format goes to the byte-based parser with no handler.
				if ("fnxml".equals(jiUtil.toLowerCase(DocBuilderUtil.getAnnotationsFormat(str)))) {
					ants = AnnotationParser.getAnnotations(
							charset != null ? new String(content, charset) : str,
							anHandler, charset);
				} else {
					ants = AnnotationParser.getAnnotations(content, charset, null);
				}
			} catch (Exception e) {
				// Any parser failure, checked or runtime, is rethrown as an IOException that keeps
				// the cause.
				throw new IOException(
						"Failed to parse the auto redaction annotations.", e);
			}
			annotations = ants;
		} else {
			throw new IOException(
					"Repository annotation data cannot be created with null content");
		}
	}

	@Override
	public String getContent() throws UnsupportedEncodingException {
		// Throws UnsupportedEncodingException if the stored charset name is not recognised.
		return new String(this.content, this.charset);
	}

	@Override
	public long getContentLength() {

		return this.length;
	}

	@Override
	public String getCharset() {

		return this.charset;
	}

	@Override
	public String getFilename() {

		return this.filename;
	}

	@Override
	public DocumentModified getModifiedObject() {

		return this.modified;
	}

	@Override
	public String getFormat() {
		// Detects the format from the raw bytes again on every call; it is not cached.
		String str = new String(content);
		return DocBuilderUtil.getAnnotationsFormat(str);
	}

	@Override
	public Annotations getAnnotations() {

		return this.annotations;
	}

	/**
	 * checks to see if there are drawable annotations items which should be
	 * drawn.
	 * 
	 * @return true if a drawable annotation item is present
	 */
	@Override
	public boolean hasVisibleRedactionAnnotations() throws IOException {

		// Stops at the first non-null item of a drawable type; a null or empty list yields false.
		boolean redactionPresent = false;

		if (annotations != null) {

			List annList = annotations.getAnnotationList();
			if (annList != null) {
				// Loop round the annotation items looking for a drawable type
				Annotation item = null;

				int size = annList.size();
				for (int i = 0; i < size; i++) {
					item = (Annotation) annList.get(i);
					if (item != null
							&& jiAbstractAnnotationItem.isDrawableType(
									item.getType(), false)) {
						redactionPresent = true;
						break;
					}
				}
			}
		} else {
			// Reached when parsing produced no Annotations object.
			throw new IOException(
					"Failed to retrieved the auto redaction annotations.");
		}

		return redactionPresent;
	}

	public boolean hasUnsupportedRedactionAnnotations() throws IOException {

		boolean redactionMacroPresent = false;

		if (annotations != null) {

			List annotationList = annotations.getAnnotationList();

			if (annotationList != null) {

				for (Object object : annotationList) {

					Annotation item = (Annotation) object;

					if (item != null) {

						if (hasMacros(item)) {

							redactionMacroPresent = true;
							// An item with macros sets the flag, but the loop continues, so later
							// items still go through hasMacros. Only a drawable type outside the
							// supported list ends the loop. Example: a macro item, then a drawable
							// item of type 11, then a drawable item of another type: the flag is
							// set at the first, the second is accepted, and the loop stops at the
							// third.
							continue;
						}

						final int type = item.getType();

						if (jiAbstractAnnotationItem.isDrawableType(type, false)) //
							if (!SupportedRedactionTypes.contains(type)) {

								redactionMacroPresent = true;
								break;
							}
					}
				}
			}

		} else {
			throw new IOException(
					"Failed to retrieved the auto redaction annotations.");
		}

		return redactionMacroPresent;
	}

	private boolean hasMacros(Annotation annotation) {

		return annotation.removeTooltipLabelAndHasOtherMacro();
	}

	@Override
	public String getHash() {
		// The hash comes from the parsed annotations, not from the raw bytes.
		return annotations.getAnnotationsHash();
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

}
