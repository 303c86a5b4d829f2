package ji.res;

import java.util.Map;
import java.util.TreeMap;

import ji.v1event.jiStatusListener;

/**
 * A table of messages (keyed by number or name) for one context.
 * <p>
 * The shipped message and licence resources are encrypted. This class holds no decoder for them:
 * {@link #processResource} and {@link #loadWithRepositoryType} refuse such content, leaving the
 * table empty, so message numbers are shown as numbers and an unread licence grants nothing.
 * Entries set at run time with {@link #setElement} are kept in memory.
 */
public class jiMessagesCrypt implements jiMessages
{
    private final String parentId;
    private final String name;
    /**
     * Sorted map, so getMessages lists keys in string order (for example, "10" comes before "9").
     */
    private final Map<String, String> elements = new TreeMap<String, String>();
    private String filename;

    public jiMessagesCrypt(String parentId, String name)
    {
        this.parentId = parentId;
        this.name = name;
    }

    /**
     * The message table of a language. The table holds only what could be read; with the
     * encrypted resource unread it is empty.
     */
    public static jiMessages loadMessages(String parentId, String language, boolean required)
    {
        jiMessagesCrypt table = new jiMessagesCrypt(parentId, "messages_" + language);
        String error = table.loadWithRepositoryType(0, table.name, null, null, required, null, null, false, 0);
        // processResource never returns null, so a required load always yields null here and an
        // optional one yields an empty table.
        if (error != null && required)
        {
            return null;
        }
        return table;
    }

    public String getParentId()
    {
        return parentId;
    }

    public synchronized void reset()
    {
        elements.clear();
        filename = null;
    }

    /**
     * Takes a resource into the table.
     * @return null when the content was taken in, otherwise the reason why not
     */
    public synchronized String processResource(String resourceName, byte[] data, String encoding)
    {
        if (resourceName != null)
        {
            // The name is recorded even when the content is then refused.
            filename = resourceName;
        }
        // Empty data gives the no-message reason; any other data gives the licence-failed reason.
        if (data == null || data.length == 0)
        {
            return "[" + jiMsgConstants.noMessage + ": " + name + "]";
        }
        // Encrypted content: no decoder is held, so nothing is taken in.
        return "[" + jiMsgConstants.licFailed + ": " + name + "]";
    }

    /**
     * Looks the resource up in the repository of the given type and takes it in.
     * @return null on success, otherwise the reason for failure
     */
    public synchronized String loadWithRepositoryType(int repositoryType, String resourceName, Object base, String path,
            boolean required, jiStatusListener status, Object loader, boolean fromCache, int flags)
    {
        // No data is passed, so this always returns the no-message reason.
        filename = path == null ? resourceName : path + "/" + resourceName;
        return processResource(filename, null, null);
    }

    public synchronized void setElement(String key, String value)
    {
        // A null value removes the key, so the table never holds nulls and a null from strMessage
        // means absent.
        if (value == null)
        {
            elements.remove(key);
        }
        else
        {
            elements.put(key, value);
        }
    }

    public synchronized void removeElement(String key)
    {
        elements.remove(key);
    }

    @Override
    public synchronized String strMessage(int index)
    {
        // Numeric messages live under their decimal string keys.
        return elements.get(Integer.toString(index));
    }

    @Override
    public synchronized String strMessage(String key)
    {
        return key == null ? null : elements.get(key);
    }

    public synchronized int getNumMessages()
    {
        return elements.size();
    }

    public synchronized int getHashOfMessages()
    {
        return elements.hashCode();
    }

    /** The entries as "key=value" lines. */
    public synchronized String getMessages()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : elements.entrySet())
        {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    @Override
    public synchronized void releaseResources()
    {
        elements.clear();
    }

    @Override
    public String getFilename()
    {
        return filename;
    }
}
