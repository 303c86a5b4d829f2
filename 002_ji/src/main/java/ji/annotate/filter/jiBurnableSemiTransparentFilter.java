package ji.annotate.filter;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.jiAnnotationParseHelper;

/**
 * Narrows the editable check to items whose getBurnable is true and whose type is not 8.
 */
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
			final boolean isStamp = (item.getType() == jiAnnotationItem.NOTE);
			final boolean burnableStamp = isStamp == false;
			return item.getBurnable() && burnableStamp;
		}
		return false;
	}

	/**
	 * Overridden so the copy stays this class and identifyFilter still reports BURNABLE for it.
	 */
	@Override
	public jiEditableSemiTransparentFilter copy()
	{
		return new jiBurnableSemiTransparentFilter(parser);
	}
}
