/*
 * Accepts only items the parser's user may edit, passing the parser's user id and admin flag to
 * isCanEdit; subclasses add conditions after this check, and copy rebuilds a filter of the same
 * class around the same parser.
 */
package ji.annotate.filter;

import ji.annotate.api.SimpleAnnotationFilter;
import ji.annotate.api.jiAnnotationItem;
import ji.annotate.jiAnnotationParseHelper;

public class jiEditableSemiTransparentFilter implements SimpleAnnotationFilter
{
	protected jiAnnotationParseHelper parser;

	public jiEditableSemiTransparentFilter(jiAnnotationParseHelper parser)
	{
		this.parser = parser;
	}

	@Override
	public boolean accept(jiAnnotationItem item)
	{
		return item.isCanEdit(parser.getUserId(), parser.isUserAdmin());
	}

	public jiEditableSemiTransparentFilter copy()
	{
		return new jiEditableSemiTransparentFilter(parser);
	}

	/**
	 * After this the parser is null, so accept on this instance, or on a copy made afterwards,
	 * would dereference null.
	 */
	public void releaseResources()
	{
		parser = null;
	}
}
