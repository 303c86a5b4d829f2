/*
 * Accepts an item only when the parser's user may edit it and its type is REDACT or REDACTPOLY;
 * copy keeps the subclass so the factory's identifyFilter still returns REDACTTYPES.
 */
package ji.annotate.filter;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.jiAnnotationParseHelper;

public class jiRedactTypeSemiTransparentFilter extends jiEditableSemiTransparentFilter
{
	public jiRedactTypeSemiTransparentFilter(jiAnnotationParseHelper parser)
	{
		super(parser);
	}
	
	@Override
	public boolean accept(jiAnnotationItem item)
	{
		if (super.accept(item))
		{
			if (item.getType() == jiAnnotationItem.REDACT || item.getType() == jiAnnotationItem.REDACTPOLY)
				return true;
		}
		return false;
	}
	
	@Override
	public jiEditableSemiTransparentFilter copy()
	{
		return new jiRedactTypeSemiTransparentFilter(parser);
	}
}
