/*
 * Checked exception carrying the session-expired message when connectURL detects a logged-out
 * redirect.
 */
package valritor.net;

public class jiUserLoggedOutException extends Exception
{
  public jiUserLoggedOutException(String message)
  {
    super(message);
  }
}
