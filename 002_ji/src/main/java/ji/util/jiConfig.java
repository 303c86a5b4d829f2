package ji.util;

import ji.document.jiDocumentConfig;

/**
 * The document configuration of one context, with static accessors that take the setting first
 * and the context (parent id) second. Without a stored configuration for the context the
 * setting's default applies.
 */
public class jiConfig extends jiDocumentConfig
{
    public jiConfig(String parentId)
    {
        super(parentId);
    }

    /**
     * These static accessors only swap the argument order of the inherited ones, so both forms
     * read the same stored configuration.
     */
    public static final boolean isSet(BooleanConfig bc, String parentId)
    {
        return isSet(parentId, bc);
    }

    public static final boolean isSet(ClosedStringListConfig c, int state, String parentId)
    {
        return isSet(parentId, c, state);
    }

    public static final String getStr(StringConfig sc, String parentId)
    {
        return getStr(parentId, sc);
    }

    public static final int getInt(IntegerConfig ic, String parentId)
    {
        return getInt(parentId, ic);
    }

    public static final double getDouble(DoubleConfig dc, String parentId)
    {
        return getDouble(parentId, dc);
    }

    /**
     * Sets a boolean setting of the context, storing a default configuration for it first when it
     * has none.
     */
    public static final void init(BooleanConfig bc, boolean value, String parentId)
    {
        jiDocumentConfig config = getDocumentConfig(parentId, true);
        // When no configuration is obtained, the value is dropped without an error.
        if (config != null)
        {
            config.setBoolean(bc, value);
        }
    }

    /** Whether highlighting draws its XOR off screen (the default configuration's setting). */
    public static final boolean isOffscreenXOR()
    {
        // A null parent id selects the default configuration, not that of any viewer.
        return isSet(null, OFFSCREEN_XOR);
    }

    /** Drops every stored configuration. */
    public static void releaseStaticResources()
    {
        if (configs != null)
        {
            // The map is cleared while its monitor is held. Code that reads or fills configs must
            // lock the same object to see a consistent map.
            synchronized (configs)
            {
                configs.clear();
            }
        }
    }
}
