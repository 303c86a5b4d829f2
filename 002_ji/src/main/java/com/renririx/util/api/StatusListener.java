package com.renririx.util.api;

/**
 * Receives progress callbacks for document opening, pagination and rendering. Start and end calls
 * come in pairs for each phase, and the error callbacks carry a renderer error code. pageUpdate
 * signals that a single page is ready to draw.
 */
public abstract interface StatusListener
{

  /**
   * Indicate to the listener that doc opening has started
   * 
   */
  public abstract void docOpenStart();

  /**
   * Indicate to the listener that doc opening has ended
   * 
   */
  public abstract void docOpenEnd();

  /**
   * Indicate to the listener that pagination has started
   * 
   * @param pageCount - The number of pages currently computed
   */
  public abstract void paginationStart(int pageCount);

  /**
   * Indicate to the listener that pagination has ended
   * 
   * @param pageCount - The number of pages computed
   */
  public abstract void paginationEnd(int pageCount);

  /**
   * Indicate to the listener that an error has occurred during pagination
   * 
   * @param pageCount - The number of pages currently computed
   * 
   * @param errorCode - The errorCode that occurred
   */
  public abstract void paginationError(int pageCount, int errorCode);

  /**
   * Indicate to the listener that rendering has started
   * 
   * @param pageIndex - The index of the desired page
   */
  public abstract void renderingStart(int pageIndex);

  /**
   * Indicate to the listener that rendering has ended 
   * 
   * @param pageIndex - The index of the desired page
   */
  public abstract void renderingEnd(int pageIndex);

  /**
   * Indicate to the listener that an error has occurred during rendering
   * 
   * @param pageIndex - The index of the desired page
   * 
   * @param errorCode - The errorCode that occurred
   */
  public abstract void renderingError(int pageIndex, int errorCode);

  /**
   * Tell the listener that a page is fully rendered and its component 
   * parts are ready to be rendered 
   * 
   * 
   * @param pageIndex - the index of the page to be rendered
   */
  public abstract void pageUpdate(int pageIndex);

}
