/*
 * Narrows the edit-permission check of its parent: an item passes only if the parser's user may
 * edit it, its burn flag is set and its type is not NOTE.
 */
package ji.annotate.filter;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.jiAnnotationParseHelper;

public class jiBurnSemiTransparentFilter extends jiEditableSemiTransparentFilter
{
	public jiBurnSemiTransparentFilter(jiAnnotationParseHelper parser)
	{
		super(parser);
	}

	@Override
	public boolean accept(jiAnnotationItem item)
	{
		if (super.accept(item))
		{
			final boolean isNote = (item.getType() == jiAnnotationItem.NOTE);
			final boolean burnableType = isNote == false;
			return item.getBurn() && burnableType;
		}
		return false;
	}

	@Override
	public jiEditableSemiTransparentFilter copy()
	{
		// Returning this subclass keeps the copied filter's rules, and the factory's
		// identifyFilter names it BURN through instanceof.
		return new jiBurnSemiTransparentFilter(parser);
	}
}
