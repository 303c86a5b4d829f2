package ji.annotate;

/**
 *
 * This interface enhances the {@link PageNumberProvider} class to support the scenario where
 * multiple documents are open at the same time.
 *
 */
public interface PageNumberProviderInterface
{

  /*
   * Sets the page number dependent on the veto flag
   */
  void setPageNumber(int pageNumber);

  //Gets page number.
  int getPageNumber();

  /*
   * Iff this method returns true, then:
   * 1) PageNumberProvider has not been vetoed;
   * 2) setPageNumber may modify the page number
   */
  boolean isPageSetAvailable();

  /**
   * Implementations must compare page number and veto state by value, so that providers can be
   * told apart when several documents are open.
   */
  @Override
  int hashCode();

  @Override
  boolean equals(Object obj);
}
