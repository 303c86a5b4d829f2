/*
 * Narrows the edit-permission check of its parent: an item passes only if the parser's user may
 * edit it, getBurnable is true and its type is not NOTE.
 */
package ji.annotate.filter;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.jiAnnotationParseHelper;

public class jiBurnableSemiTransparentFilter extends jiEditableSemiTransparentFilter
{
	public jiBurnableSemiTransparentFilter(jiAnnotationParseHelper parser)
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
			return item.getBurnable() && burnableType;
		}
		return false;
	}

	@Override
	public jiEditableSemiTransparentFilter copy()
	{
		// Returning this subclass keeps the copied filter's rules; the factory's identifyFilter
		// names it BURNABLE through instanceof.
		return new jiBurnableSemiTransparentFilter(parser);
	}
}
