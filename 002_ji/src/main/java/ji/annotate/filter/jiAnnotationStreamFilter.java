/*
 * Accepts exactly the items whose isValidSaveAnnotation is true, while acceptEx and
 * getOverrideStatus return 0 for every item and the unchanged-status flag stays false.
 */
package ji.annotate.filter;

import ji.annotate.api.jiAnnotationFilter;
import ji.annotate.api.jiAnnotationItem;

public class jiAnnotationStreamFilter implements jiAnnotationFilter
{
	@Override
	public int acceptEx(jiAnnotationItem annotation)
	{
		return 0;
	}
	
	@Override
	public boolean accept(jiAnnotationItem annotation)
	{
		boolean valid = true;
		valid = valid & annotation.isValidSaveAnnotation();
		return valid;
	}

	@Override
	public int getOverrideStatus(jiAnnotationItem item)
	{
		return 0;
	}

	@Override
	public boolean isIncludeStatusUnchangedInFileNetTranslator()
	{
		return false;
	}

}
