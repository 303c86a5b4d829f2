/*
 * Writes log and trace lines with a fixed prefix, either straight to a wrapped jiLogger or, when
 * built with an id instead, through jiLogManager under that id. With a wrapped logger, trace
 * output is allowed or blocked once at construction. With an id, the trace masks are handed to
 * jiLogManager with each trace line.
 */
package valritor.logging;

import ji.logging.TraceLogger;
import ji.logging.jiLogger;

public class TraceLoggerImpl
	implements
		TraceLogger
{

	private final jiLogger logger;
	private final boolean isTrace;
	private final jiLogManager.TraceParameter[] logMasks;
	private final String parentId;
	private final String prependMessage;
	private TraceLogger parent;

	public TraceLoggerImpl (final jiLogger logger, final String prependText, final jiLogManager.TraceParameter... m)
	{
		this.logger = logger;
		this.logMasks = m;

		// Fixed at construction, so later changes to trace settings are not seen by the isTrace
		// checks in this class.
		isTrace = isTrace (m);
		this.prependMessage = prependText != null ? prependText : "";
		parentId = null;
	}

	public TraceLoggerImpl (final String id, final String prependText, final jiLogManager.TraceParameter... m)
	{
		parentId = id;
		logMasks = m;
		isTrace = isTrace (m);
		this.prependMessage = prependText != null ? prependText : "";
		logger = null;
	}

	private boolean isTrace (final jiLogManager.TraceParameter... m)
	{
		// No masks means unconditional tracing; otherwise any one enabled parameter is enough.
		if (null == m || m.length <= 0)
		{
			return true;
		}

		for (jiLogManager.TraceParameter parameter : m)
		{
			if (jiLogManager.isTrace (parameter))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public void traceLog (final LogLineGenerator logLineGenerator)
	{
		if (logger != null)
		{
			if (isTrace)
			{
				logger.log (prependMessage + logLineGenerator.generateLogLine ());
			}
		}
		else
			if (parentId != null)
			{
				LogLineGenerator lg = logLineGenerator;
				// Wrapping leaves line generation to whoever calls the generator and adds the
				// prefix only then; with an empty prefix the original generator is passed on
				// unchanged.
				if (prependMessage != null && prependMessage.length () > 0)
				{
					lg = new LogLineGenerator ()
					{
						@Override
						public String generateLogLine ()
						{
							return prependMessage + logLineGenerator.generateLogLine ();
						}

					};
				}
				jiLogManager.logText (parentId, lg, logMasks);
			}
	}

	@Override
	public jiLogger getTraceBareLogger ()
	{
		return new jiLogger ()
		{

			@Override
			public void log (final String s, final Throwable ex)
			{
				TraceLoggerImpl.this.log (s, ex);
			}

			@Override
			public void log (final String s)
			{
				// Only this single-argument variant is gated by isTrace; the exception variant
				// always forwards.
				if (isTrace)
				{
					TraceLoggerImpl.this.log (s);
				}
			}
		};
	}

	@Override
	public void log (final String msg)
	{
		if (logger != null)
		{
			logger.log (prependMessage + msg);
		}
		else
		{
			jiLogManager.logText (parentId, prependMessage + msg);
		}
	}

	@Override
	public void log (final String msg, final Throwable ex)
	{
		if (logger != null)
		{
			logger.log (prependMessage + msg, ex);
		}
		else
			if (parentId != null && jiLogManager.isStackTrace ())
			{
				// Reached only when jiLogManager reports stack traces enabled; a null or empty
				// message is skipped, but the exception is still handled.
				if (msg != null && msg.length () > 0)
				{
					jiLogManager.logText (parentId, prependMessage + msg);
				}
				jiLogManager.handleException (parentId, ex);
			}

	}

	public void setParent (final TraceLogger parent)
	{
		this.parent = parent;
	}

	public TraceLogger getParent ()
	{
		return parent;
	}

}
