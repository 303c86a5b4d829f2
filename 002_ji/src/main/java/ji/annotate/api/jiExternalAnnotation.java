/*
 * Contract for an annotation that wraps another object, exposed by getInternalAnnotation, and is
 * configured through setters; SOURCE_PDF is one source value.
 */
package ji.annotate.api;

import java.awt.Dimension;

public interface jiExternalAnnotation
{
	public static final int SOURCE_PDF     = 2;

	public Object getInternalAnnotation();

	public void setBorder(boolean draw);

	public void setTransparent(boolean tranparent);

	public void setPageNumber(int pageno);

	public void setSource(int sourceType);

	public void setOriginalPageSize(Dimension pagesize);
}
