/*
 * Management interface for reading trace values and toggling a named trace parameter.
 */
package valritor.logging;

public interface DynamicLoggerConfigurationMBean
{
	public String getTraceValues ();
	
	public void setTrace (final String name, final boolean value);
}
