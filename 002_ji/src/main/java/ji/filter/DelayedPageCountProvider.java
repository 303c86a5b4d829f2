package ji.filter;

import ji.filter.pagination.PaginationModel;

/**
 * The page count can grow while pages are produced. Check lastPageFound before treating
 * getPageCount as final. blockForPage takes zero-based page numbers.
 */
public interface DelayedPageCountProvider {

   PaginationModel getPaginationModel();

   /**
    * Return the current page count. This is likely to fluctuate
    */
   public abstract int getPageCount();

   /**
    * Has the renderer waited sufficiently long until the page count becomes stable?
    */
   public abstract boolean lastPageFound();

   /**
    * Helper method to block until the specified page is available (or error/etc)
    */
   public abstract PageState blockForPage(int zeroRelPageNum);

   /**
    * Returns zero rel page on which error message occurred OR -1 if no
    * error
    */
   public abstract int getLastPageErrorMsg();

   /**
    * Returns true if we hit an error after which we stopped generating the pages.
    */
   public abstract boolean isLastPageError();

   /** Returns the error page */
   public abstract int getErrorPage();

}
