/*
 * Publishes a fixed list of three platform names as a public array.
 */
package ji.server.util;

public class jiServerPlatformResourceList
{
  public static final String[] platformResources = new String[] { "win32", "sunos", "linux" };
}
