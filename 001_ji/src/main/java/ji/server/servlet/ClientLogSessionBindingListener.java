/*
 * Session attribute that owns a client log file: when the container unbinds it, for example on
 * removal or session end, valueUnbound deletes the file if it was set and still exists. A failure
 * during deletion is handed to the log manager under the stored parent id.
 */
package ji.server.servlet;

import java.io.File;
import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import valritor.logging.jiLogManager;

public class ClientLogSessionBindingListener implements HttpSessionBindingListener, Serializable
{

	private static final long serialVersionUID = 6121356230819720197L;

	/**
	 * Both fields are transient, so after the session is serialized and restored they are null,
	 * and unbinding then deletes nothing.
	 */
	private transient String parentId;

	// deleted when this listener is unbound from the session
	private transient File logFile;

	public ClientLogSessionBindingListener()
	{
	}

	public String getParentId()
	{
		return this.parentId;
	}

	public void setParentId(String parentId)
	{
		this.parentId = parentId;
	}

	public boolean hasLogFile()
	{
		return (this.logFile != null);
	}
	
	public void setLogFile(File logFile)
	{
		this.logFile = logFile;
	}
	
	public File getLogFile()
	{
		return this.logFile;
	}
	
	public void valueBound(HttpSessionBindingEvent event)
	{
		//do nothing
	}

	public void valueUnbound(HttpSessionBindingEvent event)
	{
		if (this.logFile != null)
		{
			try
			{
				if (this.logFile.exists())
				{
					this.logFile.delete();
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(getParentId(), e);
			}
		}
	}
}
