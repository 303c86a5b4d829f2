/*
 * Relays trace settings between a management interface and jiLogManager, reading current values
 * and toggling trace parameters by name.
 */
package valritor.logging;

public class DynamicLoggerConfiguration
	implements
		DynamicLoggerConfigurationMBean
{

	@Override
	public String getTraceValues ()
	{
		return jiLogManager.getTraceValues ();
	}

	@Override
	public void setTrace (final String name, final boolean value)
	{
		if (name == null)
		{
			return;
		}
		for (jiLogManager.TraceParameter traceParameter : jiLogManager.TraceParameter.values ())
		{
			// Matching ignores case; a null or unknown name changes nothing.
			if (name.equalsIgnoreCase (traceParameter.name ()))
			{
				jiLogManager.setTrace (traceParameter, value);
			}
		}

	}

}
