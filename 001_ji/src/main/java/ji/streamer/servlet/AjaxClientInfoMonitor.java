package ji.streamer.servlet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import valritor.logging.jiLogManager;

/**
 * Bound to an HTTP session, it remembers the ajax client ids registered in that session and
 * removes them from the client store when the session ends.
 */
public class AjaxClientInfoMonitor implements HttpSessionBindingListener, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String parentId;
	/**
	 * Not serialized: a restored monitor removes nothing until updateClientInfoStore is called.
	 */
	private transient AjaxClientStore clientStore;
	/**
	 * A set, so an id added twice is removed once; insertion order is kept.
	 */
	private final Set<String> ids = new LinkedHashSet<String>();

	public AjaxClientInfoMonitor(String parentId, AjaxClientStore clientStore)
	{
		this.parentId = parentId;
		this.clientStore = clientStore;
	}

	/**
	 * Replaces the store that the ids are removed from, e.g. after the servlet was reloaded.
	 */
	public synchronized void updateClientInfoStore(AjaxClientStore clientStore)
	{
		this.clientStore = clientStore;
	}

	public synchronized void addId(String id)
	{
		if (id != null)
		{
			ids.add(id);
		}
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event)
	{
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		List<String> toRemove;
		AjaxClientStore store;
		// Ids are copied and cleared under the lock, and the store is called outside it. A second
		// unbind removes nothing.
		synchronized (this)
		{
			toRemove = new ArrayList<String>(ids);
			ids.clear();
			store = clientStore;
		}
		if (store == null)
		{
			return;
		}
		for (String id : toRemove)
		{
			// A failing id is logged and does not stop the removal of the others.
			try
			{
				store.removeClientInfo(id);
			}
			catch (RuntimeException e)
			{
				jiLogManager.handleException(parentId, e);
			}
		}
	}
}
