package jalnelin.office;

/**
 * Version of the office module. Changing it does not change the copy in syderix.jiv2.
 */
public class jiv2
{
  // Internal build number, the same as ji.res.jiv2.b; the module's version check reads it.
  public static final int b = 24574;
}
