/*
 * Looks up a string parameter by id, given a fallback value.
 */
package valritor.util;

public interface jiParameterProvider {
  public String getParameterWithDefault(String id, String defaultValue);
}
