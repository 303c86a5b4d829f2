package ji.galranix.viewone.ui;

/**
 * Assists with grouping Identifiable elements and
 * tracking of the scroll position of these elements.
 *
 */
public interface VirtualScrollableId
extends VirtualIdentifiable
{
   /**
    * Returns an XPath that locates the scrollable element from its container's id.
    */
   String getScrollableElementXPath( String prefix );
}
