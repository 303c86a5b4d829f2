/*
 * Holds two values, a random-access flag and a page count.
 */
package syderix.filter.jpdf.jbig2.js;

public class Header
{
  public boolean randomAccess;

  public int numberOfPages;
}
