package ji.server.repository;

import ji.document.jiDocumentConfig;

/**
 * Decides which set of configuration overrides applies to a repository, based on its annotation
 * content type.
 */
public enum AnnotationContentType {
	STANDARD, FILENET_P8, UNDEFINED;

	/**
	 * Apply the default configuration overrides to this repository
	 * 
	 * @param config
	 * @throws IllegalArgumentException
	 */
	public void setDefaultConfig(jiDocumentConfig config) throws IllegalArgumentException 
	{		
		// UNDEFINED has no override values, so it is rejected here.
		if(AnnotationContentType.UNDEFINED == this)
			throw new IllegalArgumentException("Unsupported override type");
		
		OverrideParameterMapFactory.RbrOverrideConfigurations.setOverridesOnSuppliedConfig(this , config);
	}

	/**
	 * get the repository type based on the annotation content type
	 * 
	 * @param annotationContentType
	 * @return
	 */
	public static AnnotationContentType getType(String annotationContentType) {

		// Matching ignores case; null or any unknown string stays UNDEFINED.
		AnnotationContentType type = AnnotationContentType.UNDEFINED;

		if ("text/vnd.ibm.viewone-annotations-p8+ant"
				.equalsIgnoreCase(annotationContentType)
				|| "text/vnd.ibm.viewone-annotations-p8+xml"
						.equalsIgnoreCase(annotationContentType))
			type = AnnotationContentType.FILENET_P8;

		if ("text/vnd.ibm.viewone-annotations+ant"
				.equalsIgnoreCase(annotationContentType))
			type = AnnotationContentType.STANDARD;

		return type;
	}

}
