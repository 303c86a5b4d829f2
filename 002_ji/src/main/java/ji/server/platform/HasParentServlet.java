/*
 * Lets a component be given, and report, the platform service that owns it.
 */
package ji.server.platform;

import com.ibm.dv.server.ViewOnePlatformService;

public interface HasParentServlet
{
  public void setParentServlet(ViewOnePlatformService v);
  public ViewOnePlatformService getParentServlet();
}
