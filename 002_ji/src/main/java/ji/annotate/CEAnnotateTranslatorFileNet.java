package ji.annotate;

import ji.annotate.api.FileNetAnnotationDateProvider;
import ji.awt.jiVector;
import ji.util.jiUtilSimple;

/**
 * Translate a list of annotations to and from their internal buffered image
* representation.
* <p>
* This class provides methods to translate the list of annotations to and
* from their internal buffered image representations. It uses the opaque
* data structures, {@link ji.annotate.api.jiAnnotations} and
* {@link ji.annotate.api.jiAnnotationItem}, to encapsulate a general
* annotation internally and allows other systems to generate any of many
* external representations.
* <p>
* This variant writes a custom tooltip as a hex encoded property.
 */
public class CEAnnotateTranslatorFileNet extends ji.annotate.AnnotateTranslatorFileNet {
	/**
	 * The tooltip is always written together with the encoding property, so a reader can tell how
	 * to decode it.
	 */
	protected static final String TOOLTIP_PROP = "F_TOOLTIP";
	protected static final String TOOLTIP_ENCODING_PROP = "F_TOOLTIPTRANSFERENCODING";
	private static final String defaultTransferEncoding = "hex";

	/**
	 * Constructor.
	 */
	protected CEAnnotateTranslatorFileNet(final String logname, final jiAnnotationParseHelper parser, final int baseW,
			final FileNetAnnotationDateProvider fileNetDate, final AnnotationTextFormat fileNetAnnotTextFormat, final boolean isCrossBorderEnabled) {
		super(logname, parser, baseW, fileNetDate, fileNetAnnotTextFormat, isCrossBorderEnabled);
	}

	/*
	 * (non-Javadoc)
	 * @see ji.annotate.AnnotateTranslatorFileNet#addCustomTooltip(ji.annotate.api.jiAnnotationItem, ji.awt.jiVector)
	 */
	@Override
	protected void addCustomTooltip(final ji.annotate.api.jiAnnotationItem annot, final jiVector vProps) {
		// With no custom tooltip, neither property is written. The encoding property is put first,
		// then the tooltip after escape codes are inserted and the result is turned into a unicode
		// stream.
		if (annot.getCustomToolTip() != null) {
			this.putProp(vProps, TOOLTIP_ENCODING_PROP, defaultTransferEncoding);
			this.putProp(vProps, TOOLTIP_PROP, jiUtilSimple.strUnicodeStream(jiUtilSimple.strInsertEscapeCodes(annot.getCustomToolTip())));
		}
	}
}
