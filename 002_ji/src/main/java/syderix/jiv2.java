package syderix;

/**
 * Holds only this constant. Changing it does not change the copy in jalnelin.office.jiv2.
 */
public class jiv2
{
  // Limit on the amount of data held in a buffer.
  public static final int BUFFER_LIMIT = 24574;
}
