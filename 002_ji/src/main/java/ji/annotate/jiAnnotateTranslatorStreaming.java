package ji.annotate;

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
* This class is subclassed to provide a streaming representation.
 */

public class jiAnnotateTranslatorStreaming extends jiAnnotateTranslator {

	/**
	 * Constructor.
	 */
	public jiAnnotateTranslatorStreaming(final jiAnnotationParseHelper parser, final String logname) {
		super(parser, logname);
	}

	/**
	 * Add the properties.
	 */
	@Override
	protected void addProperties(jiAnnotationWriter writer, final ji.annotate.api.jiAnnotationItem annot) {

		// The HASH property is written after the base properties.
		super.addProperties(writer, annot);
		/*
		 * add the annotation hash
		 */
		writer.writeAnnotProperty("HASH", jiUtilSimple.strTrim("" + annot.getHashId()));

	}

	/* (non-Javadoc)
	 * @see ji.annotate.AnnotateTranslator#updateAnnotationStatus()
	 */
	@Override
	protected boolean updateAnnotationStatus() {
		// In streaming mode the annotation status is not updated.
		return false;
	}

	/* (non-Javadoc)
	 * @see ji.annotate.AnnotateTranslator#saveNoteId(ji.annotate.AnnotationParseHelper)
	 */
	@Override
	protected boolean saveNoteId(final jiAnnotationParseHelper parser) {
		// In streaming mode the note id is always saved.
		return true;
	}

}
