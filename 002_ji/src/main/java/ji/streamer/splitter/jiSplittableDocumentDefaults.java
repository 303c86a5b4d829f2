package ji.streamer.splitter;

import java.util.Map;

import ji.io.Entitlement;
import ji.io.jiTemporaryFileCreator;
import ji.pool.jiPoolItem;
import ji.pool.jiPoolItemDefaults;
import ji.toolkit.jiToolkitDefaults;

/**
 * STREAMER Pool Item Defaults
 * holds the defaults used when creating pool items
 *
 */
public class jiSplittableDocumentDefaults implements jiPoolItemDefaults, jiToolkitDefaults
{

    private final Map<String, String> docConfig;
    private final String resPath, cachePath;
    private final int thumbWidth;
    private final boolean encrypted;
    private final long tokenParsingTimeout;
    private final jiTemporaryFileCreator tempFileCreator;


    /**
      * Constructor
      * @param resPath Resource path
      * @param cachePath Cache path
      * @param thumbWidth Width of thumbnails
      * @param encrypted   Encrypted value
      * @param tokenParsingTimeout Token parsing timeout value
      * @param docConfig ji.document settings
      * @param tempFileCreator Temporary file creator
      */
    public jiSplittableDocumentDefaults(String resPath, String cachePath, int thumbWidth, boolean encrypted, long tokenParsingTimeout, Map<String, String> docConfig, jiTemporaryFileCreator tempFileCreator)
    {
        this.resPath  = resPath;
        this.cachePath = cachePath;
        this.thumbWidth = thumbWidth;
        this.encrypted = encrypted;
        this.tokenParsingTimeout = tokenParsingTimeout;
        this.docConfig = docConfig;
        this.tempFileCreator = tempFileCreator;
    }

    /**
     * Retrieve the Temp File Creator for this config.
     * @return  The Temp File Creator stored in this object. Can return null.
     */
    public jiTemporaryFileCreator getTempFileCreator()
    {
        return tempFileCreator;
    }

	@Override
	public String getCachePath()
	{
		return cachePath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkLicense(Entitlement ent) throws Exception
	{
		// A null entitlement is treated the same as an unlicensed one, so callers without an
		// entitlement always get the exception.
		if(ent == null || !ent.getLicensedModuleInfo(Entitlement.Module.STREAM).isLicensed())
		{
			throw new Exception("Streamer option not available.");
		}
	}

    @Override
    public String getResPath()
    {
        return resPath;
    }


	@Override
	public int getThumbWidth()
	{
		return thumbWidth;
	}


	@Override
	public Map<String, String> getDocConfig()
	{
		return docConfig;
	}

    public boolean getEncrypted()      { return encrypted; }

	public long getTokenParsingTimeout()
	{
		return tokenParsingTimeout;
	}

    /**
      * Creates a new pool item using these defaults.
      * @return a pool item
      * @throws Exception
      */
	 @Override
	 public synchronized jiPoolItem createItem() throws Exception
	 {
         return new jiSplittableDocumentPoolItem(this);
       }

	/**
	 * Always false, so documents for this pool are not opened in parallel.
	 */
	@Override
	public boolean isOpenDocumentsInParallel()
	{
		return false;
	}

}
