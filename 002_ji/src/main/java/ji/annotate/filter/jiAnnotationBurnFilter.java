package ji.annotate.filter;

import ji.annotate.api.jiAnnotationFilter;
import ji.annotate.api.jiAnnotationItem;
import ji.util.CommonUtil;

/**
 * acceptEx answers 1 (accept), -1 (reject) or 0 (neutral); accept answers yes or no. Items with
 * status 3 get 0 and false.
 */
public class jiAnnotationBurnFilter implements jiAnnotationFilter
{
	/**
	 * Types absent from the table never burn, even when burnAllAnnotations is set.
	 */
	private static final int[] burnableToTIFFAnnotationTypes = new int[] { jiAnnotationItem.RECTANGLE,
		jiAnnotationItem.OVAL, jiAnnotationItem.POLYGON, jiAnnotationItem.LINE, jiAnnotationItem.ARROW,
		jiAnnotationItem.OPEN_POLYGON, jiAnnotationItem.TEXT, jiAnnotationItem.STAMP, jiAnnotationItem.FREEHAND,
		jiAnnotationItem.REDACT, jiAnnotationItem.REDACTPOLY, jiAnnotationItem.HIGHLIGHT, jiAnnotationItem.HIGHLIGHTPOLY };
	
	/*
	 * PDF burn is limited to a single annotation type
	 */
	private static final int[] burnableToPDFAnnotationTypes = new int[] { jiAnnotationItem.REDACT };
	
	private boolean includeBurnt = false;
	private boolean includeUneditable = false;
	
	private String userId;
	private boolean userAdmin;
	private boolean ignoreBurn = false;
	
	private boolean burningToPDF = false;
	private boolean burnAllAnnotations = false;
	
	public jiAnnotationBurnFilter(boolean burningToPDF, boolean burnAllAnnotations)
	{
		this.burningToPDF = burningToPDF;
		this.burnAllAnnotations = burnAllAnnotations;
	}
	
	public void setIncludeBurnt(boolean includeBurnt)
	{
		this.includeBurnt = includeBurnt;
	}
	
	public void setIncludeUneditableAnnotations(boolean includeUneditable, String userId, boolean userAdmin)
	{
		this.includeUneditable = includeUneditable;
		this.userId            = userId;
		this.userAdmin         = userAdmin;
	}
	
	public void setIgnoreBurn(boolean ignoreBurn)
	{
		this.ignoreBurn = ignoreBurn;
	}

	@Override
	public int acceptEx(jiAnnotationItem item)
	{
		if (item.getStatus() != jiAnnotationItem.STATUS_DELETED)
		{
			final boolean burnItem = item.getBurn();
			int burnCheck = 1;
			if (includeUneditable)
			{
				/* annotations from a pdf source are not considered */
				if (item.getSource() == jiAnnotationItem.SOURCE_PDF)
					return 0;
				
				/* uneditable items not flagged for burning are rejected, temporary ones are left neutral */
				if (!burnItem && !item.isCanEdit(userId, userAdmin))
				{
					int result = -1;
					if (item instanceof jiAnnotationItem
							&& (item.isTemporaryAnnotation(jiAnnotationItem.TEMP_ANNOTATION_TYPE_SEARCHRESULT) || item.isTemporaryAnnotation(jiAnnotationItem.TEMP_ANNOTATION_TYPE_SEARCHMARKER)))
						result = 0;
					return result;
				}
			}

			if (!burnItem && burnCheck == 0)
				return -1;
			if (isValidBurnAnnotation(item.getType(), burnItem, burnAllAnnotations, burningToPDF))
				return 1;
		}
		return 0;
	}

	@Override
	public boolean accept(jiAnnotationItem item)
	{
		if (item.getStatus() != jiAnnotationItem.STATUS_DELETED)
		{
			boolean burnItem = item.getBurn();
			// With includeUneditable, items the user cannot edit are treated as flagged for
			// burning.
			if (includeUneditable && !item.isCanEdit(userId, userAdmin))
			{
				burnItem = true;
			}
			
			boolean valid = isValidBurnAnnotation(item.getType(), burnItem, burnAllAnnotations, burningToPDF);
			if (valid)
				valid = burnItem || ignoreBurn || CommonUtil.isServer();
				
			if (valid)
				valid = !item.getBurnt() || includeBurnt;	
			return valid;										
		}
		return false;
	}
	
	/**
	 * Basically determines whether the annotation burnt flag is set and annotation can be burnt by type.
	 * @param annotationType    - type of annotation
	 * @param burnAnnotation    - whether the annotation burnt status is set
	 * @param allForceValid     - whether all annotations not restricted by type should be included
	 * @param pdfConversionMode - whether burn is going to pdf
	 * @return boolean
	 */
	public static final boolean isValidBurnAnnotation(int annotationType, boolean burnAnnotation, boolean allForceValid, boolean pdfConversionMode)
	{
		// allForceValid drops only the burn-flag and server test; the type table check below
		// always applies.
		boolean valid = allForceValid;
		if (allForceValid == false)
		{
			final boolean bypass = CommonUtil.isServer();
			valid = burnAnnotation || bypass;
		}
		
		if (valid)
			valid = canAnnotationTypeBurnOnDocument(annotationType, pdfConversionMode);
		return valid;
	}
	
	/**
	 * Method to check if an annotation type can be burnt onto a document.
	 * @param type             - annotation type to be checked
	 * @param burningToPDF     - whether we are burning to a pdf document or tiff document
	 * @return boolean
	 */
	public static boolean canAnnotationTypeBurnOnDocument(int type, boolean burningToPDF)
	{
		boolean valid = false;
		// PDF targets accept type 11 only; TIFF targets accept every listed type.
		final int[] annotationTypes = burningToPDF ? burnableToPDFAnnotationTypes : burnableToTIFFAnnotationTypes;
		for (int iLoop = 0; iLoop < annotationTypes.length; iLoop++)
		{
			if (type == annotationTypes[iLoop])
			{
				valid = true;
				break;
			}
		}
		return valid;
	}

	@Override
	public int getOverrideStatus(jiAnnotationItem item)
	{
		// Every status except 3 yields 1.
		if (item.getStatus() != jiAnnotationItem.STATUS_DELETED)
			return 1;
		return 0;
	}

	@Override
	public boolean isIncludeStatusUnchangedInFileNetTranslator()
	{
		return false;
	}
}
