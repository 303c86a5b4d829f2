/*
 * Defines the exception for server start-up failures, which carries a numeric message code that
 * getClientMessage turns into a fixed sentence for the user. Every constructor chains down to the
 * private four-argument one, which hands code, params, message and cause to the superclass.
 * Constructors that take no code use SERVER_EXCEPTION.
 */
package ji.server.util;

import ji.server.jiServerInternalException;

public class jiServerModuleException extends jiServerInternalException
{
  public jiServerModuleException(Throwable cause)
  {
    this(SERVER_EXCEPTION, null, "Server initialisation error", cause);
  }
  
  public jiServerModuleException(String message)
  {
    this(SERVER_EXCEPTION, message);
  }

  public jiServerModuleException(int code)
  {
    this(code, null, "Server initialisation error");
  }

  public jiServerModuleException(int code, String message)
  {
    this(code, null, message);
  }

  /**
   * Private, so callers supply a cause with a code only through the cause-only or
   * message-and-cause constructors, both of which fix the code.
   */
  private jiServerModuleException(int code, String message, Throwable t)
  {
    this(code, null, message, t);
  }

  public jiServerModuleException(int code, String[] params, String message)
  {
    this(code, params, message, null);
  }
  
  private jiServerModuleException(int code, String[] params, String message, Throwable t)
  {
    super(code, params, message, t);
  }
  
  public jiServerModuleException(String message, Throwable cause)
  {
    this(SERVER_EXCEPTION, message, cause);
  }
  
  private static final int SERVER_EXCEPTION = 1351;
  private static final int SERVER_NO_LICENSE = 1352;
  private static final int SERVER_RESOURCE_EXCEPTION = 1353;
  private static final int SERVER_VERSIONING_INCORRECT = 1354;  

  private static final String contactAdmin = "Please contact your system administrator.  ";
  private static final String licenseError = "The viewer service is not licensed.  ";
  private static final String resourceError = "The viewer service resources could not be located.  ";
  private static final String libraryError = "The viewer service libraries failed to load.  ";
  private static final String serverError = "The viewer service could not be started.  ";
  
  /**
   * The code from getMessageCode picks the base sentence, for example 1353 gives the resource
   * sentence. Any code not listed falls to the default and gets serverError. The contact sentence
   * is always appended.
   */
  public String getClientMessage()
  {
    String base = null;
    switch (this.getMessageCode())
    {
      case SERVER_NO_LICENSE:
        base = licenseError;
        break;
      case SERVER_RESOURCE_EXCEPTION:
        base = resourceError;
        break;
      case SERVER_VERSIONING_INCORRECT:
        base = libraryError;
        break;
      default:
      case SERVER_EXCEPTION:
        base = serverError;
        break;
    }
    return base + contactAdmin;
  }

}
