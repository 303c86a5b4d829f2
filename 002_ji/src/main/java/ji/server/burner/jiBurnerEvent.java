package ji.server.burner;

import java.util.EventObject;

/**
 * Progress of a redaction run: a status text and the percentage done (100 when finished).
 */
public class jiBurnerEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final String text;
	private final int percent;

	/**
	 * @param source the object that reports the progress.
	 * @param text the status text, may be null.
	 * @param percent the percentage done, 0-100; 0 or less leaves the state unchanged.
	 */
	public jiBurnerEvent(Object source, String text, int percent)
	{
		// EventObject throws IllegalArgumentException for a null source, so every event must name
		// its reporter.
		super(source);
		this.text = text;
		this.percent = percent;
	}

	public String getText()
	{
		return text;
	}

	public int getPercent()
	{
		return percent;
	}

	@Override
	public String toString()
	{
		return "jiBurnerEvent[" + percent + "%, " + text + "]";
	}
}
