package ji.res;

/**
 * Loads the message table of a language for {@link jiMsg}.
 */
public class jiMessagesCryptLoader
{
    /**
     * May return null; jiMsg then shows messages by number and retries the load on the next call.
     */
    public jiMessages load(String parentId, String language)
    {
        return jiMessagesCrypt.loadMessages(parentId, language, false);
    }
}
