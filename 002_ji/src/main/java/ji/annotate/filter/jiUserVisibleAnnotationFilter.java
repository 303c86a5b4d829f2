/*
 * Accepts items that are valid for saving and whose getSource equals
 * jiAnnotationItem.SOURCE_VIEWONE.
 */
package ji.annotate.filter;

import ji.annotate.api.SimpleAnnotationFilter;
import ji.annotate.api.jiAnnotationItem;

public class jiUserVisibleAnnotationFilter implements SimpleAnnotationFilter
{
	@Override
	public boolean accept(jiAnnotationItem item)
	{
		boolean accept = true;
		accept = accept & item.isValidSaveAnnotation();
		// The non-short-circuit & calls getSource even when the save check has already failed.
		accept = accept & (item.getSource() == jiAnnotationItem.SOURCE_VIEWONE);
		return accept;
	}
}
