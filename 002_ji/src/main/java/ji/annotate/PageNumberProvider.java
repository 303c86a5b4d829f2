package ji.annotate;

/**
 *
 * This utility class provides a place to hold and translate the current page number
 * for annotation parsing, the routines that translate to and from external formats
 * like FileNet CE, FileNet P8, JSON, etc will need to know the current page number to
 * do translation and must use this class regardless of the translator object.
 * <p>Client applications will use this same object to inform the system of
 * page navigation, per the veto page set flag. If false the method setPageNumber
 * actually does set the page number. If it is true, the veto is in place and setPageNumber will
 * not change the stored page number. setPageLocation always sets the page number.
 *
 *
 */
public class PageNumberProvider implements PageNumberProviderInterface {
  /**
   * Pages are 1-based. Until a setter is called this returns 1.
   */
  private int pageNumber = 1;//pages are 1 based.
  private boolean vetoSetPage = true;

  public PageNumberProvider(boolean vetoSetPage) {
    this.vetoSetPage = vetoSetPage;
  }

  /* 
   * @see ji.annotate.PageNumberProviderInterface#setPageNumber(int)
   */
  @Override
  public void setPageNumber(int pageNumber) {
    // While the veto is set, this call is silently ignored. Use setPageLocation to force the
    // change.
    if (!vetoSetPage) {
      this.pageNumber = pageNumber;
    }
  }

  /* 
   * @see ji.annotate.PageNumberProviderInterface#getPageNumber()
   */
  @Override
  public int getPageNumber() {
    return pageNumber;
  }

  /**
   * Sets the page number regardless of the veto flag.
   * @param pageNumber the new page number.
   */
  public void setPageLocation(int pageNumber) {
    this.pageNumber = pageNumber;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(PageNumberProvider.class.getSimpleName());
    sb
        .append(": veto=")
        .append(vetoSetPage)
        .append("; pageNumber=")
        .append(pageNumber);
    return sb.toString();
  }

  /**
   * 
   * @return true if the page set veto is not in place to prevent an external caller from setting the page.
   */
  public boolean isPageSetAvailable() {
    return !vetoSetPage;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + pageNumber;
    // The constants 1231 and 1237 are the same values Boolean.hashCode uses. This is kept
    // consistent with equals, which compares both fields.
    result = prime * result + (vetoSetPage ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The exact class is compared, so a subclass never equals a PageNumberProvider.
    if (getClass() != obj.getClass())
      return false;
    PageNumberProvider other = (PageNumberProvider) obj;
    if (pageNumber != other.pageNumber)
      return false;
    if (vetoSetPage != other.vetoSetPage)
      return false;
    return true;
  }
}
