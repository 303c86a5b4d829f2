package pdf.cos;

import java.io.IOException;

import pdf.exceptions.COSVisitorException;
import pdf.persistence.util.COSObjectKey;

/**
 * Indirect object whose content is read from the document only when it is first asked for.
 */
public class COSObjectLazyLoad extends COSObject
{
    /**
     * Reads the content of a lazily loaded object.
     */
    public interface Loader
    {
        /**
         * @param object the object to load.
         * @return its content, or null when the document does not hold it.
         * @throws IOException the content could not be read.
         */
        COSBase load(COSObjectLazyLoad object) throws IOException;
    }

    private final Loader loader;
    /**
     * Volatile because getObject reads it without the lock, so a load finished in another thread
     * is seen.
     */
    private volatile boolean loaded;
    private boolean loading;
    private IOException loadFailure;

    /**
     * @param key the object number and generation.
     * @param loader reads the content on first use.
     * @throws IOException declared by COSObject, not thrown here.
     */
    public COSObjectLazyLoad(COSObjectKey key, Loader loader) throws IOException
    {
        // Built with no content; the numbers come from the key instead.
        super(null);
        setObjectNumber(COSInteger.get(key.getNumber()));
        setGenerationNumber(COSInteger.get(key.getGeneration()));
        this.loader = loader;
        // the COSObject constructor may already have set the (empty) content
        loaded = false;
    }

    /**
     * @return whether the content has been read (or set).
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * @return the failure of the last load, or null.
     */
    public IOException getLoadFailure()
    {
        return loadFailure;
    }

    /**
     * Reads the content on first use. When it cannot be read the object is null, as for an object
     * that the document does not hold, and getLoadFailure tells why.
     */
    @Override
    public COSBase getObject()
    {
        // The unlocked check avoids the lock once loaded; load checks again under the lock.
        if (!loaded)
        {
            load();
        }
        return super.getObject();
    }

    /**
     * Loads under the loader's lock, so that the objects of one document load one at a time and
     * objects that load others cannot deadlock.
     */
    private void load()
    {
        // Without a loader the object locks on itself and loads as null. Locks in Java are
        // reentrant, so a load that loads other objects of the same loader runs on in the same
        // thread.
        synchronized (loader == null ? this : loader)
        {
            // loading is never cleared: a call made during the load, by the same thread, returns
            // at once and getObject gives the content as it is then.
            if (loaded || loading)
            {
                return;
            }
            // marked first, so that an object that refers to itself does not load again
            loading = true;
            try
            {
                super.setObject(loader == null ? null : loader.load(this));
            }
            catch (IOException e)
            {
                // The content stays empty; loaded is still set below, so the load is not tried
                // again.
                loadFailure = e;
            }
            finally
            {
                // Also set when the loader throws a RuntimeException, which then reaches the
                // caller; that load is not tried again either.
                loaded = true;
            }
        }
    }

    @Override
    public void setObject(COSBase object) throws IOException
    {
        // Set first, so that a later getObject keeps this content rather than loading over it.
        loaded = true;
        super.setObject(object);
    }

    @Override
    public COSBase getDictionaryObject(COSName key)
    {
        COSBase object = getObject();
        // Content that is not a dictionary, or no content, gives null for every key.
        return object instanceof COSDictionary ? ((COSDictionary)object).getDictionaryObject(key) : null;
    }

    @Override
    public COSBase getItem(COSName key)
    {
        COSBase object = getObject();
        return object instanceof COSDictionary ? ((COSDictionary)object).getItem(key) : null;
    }

    @Override
    public Object accept(ICOSVisitor visitor) throws COSVisitorException
    {
        COSBase object = getObject();
        // An object with no content is visited as COSNull.NULL.
        return (object == null ? COSNull.NULL : object).accept(visitor);
    }
}
