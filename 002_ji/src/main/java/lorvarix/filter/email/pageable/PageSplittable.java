package lorvarix.filter.email.pageable;

/*
	Views of Table/TD/TR that can be split across printed pages
*/
public interface PageSplittable{
	
	/**
	 * Sets the current view's y position due to accumulation of preceeding elements
	 * @param yOffset
	 */
	void setYOffset(int yOffset);
	
	
    
    /**
     * Notifies the view that its layout has changed along the given axis,
     * so that it can be laid out again while pages are being printed.
     * @param axis
     */
    public void layoutChanged(int axis);   
}
