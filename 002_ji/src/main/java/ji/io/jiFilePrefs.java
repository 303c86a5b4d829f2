package ji.io;

import java.awt.Rectangle;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ji.logging.jiLogger;
import ji.res.jiMessagesCrypt;
import ji.util.jiUtil;

import valritor.io.jiCacheFile;

/**
 * Stores preferences in a cache file through a message table that is shared by all instances.
 */
public class jiFilePrefs extends jiAbstractPrefs {
    public static class FACTORY {
        public static jiPrefs createPrefs(jiCacheFile cacheFile, jiLogger logger, jiMessagesCrypt codes) {
            return new jiFilePrefs(cacheFile, logger, codes);
        }
    }

    // access to underlying datafile
    private jiCacheFile cacheFile;
    // the table of values
    private static jiMessagesCrypt codes = null;
    // result of processing the stored preferences
    private static String strError;
    /**
     * A stored preference string at least this many characters long is rewritten from the parsed
     * table when it is reloaded.
     */
    private static final int BYTES_FOR_REWRITE = 102400;
    /**
     * Static lock, so reads and writes of the file are serialised across every instance.
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    private jiLogger logger;

    jiFilePrefs(jiCacheFile cacheFile, jiLogger logger, jiMessagesCrypt _codes) {
        this.cacheFile = cacheFile;
        this.logger = logger;
        codes = _codes;
        reload();
    }

    /**
     * Clears the table and parses the cached string into it; failures are logged, not thrown.
     */
    @Override
    public final void reload() {
        LOCK.writeLock().lock();
        try {
            codes.reset();
            if (isEnabled()) {
                String fromCache = cacheFile.getPrefs();
                if (fromCache != null) {
                    strError = codes.processResource(null, fromCache.getBytes(), null);
                    if (fromCache.length() >= BYTES_FOR_REWRITE) {
                        // The write lock is already held here; taking it again is reentrant.
                        LOCK.writeLock().lock();
                        try {
                            cacheFile.deletePrefsFile();
                            // savePrefs takes the write lock again, which works because the write
                            // lock is reentrant.
                            savePrefs();
                        } finally {
                            LOCK.writeLock().unlock();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(e.getMessage());
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * Release the underlying cache file
     */
    @Override
    public final void releaseResources() {
        // Methods that save after this run with a null cache file, so their save calls throw and
        // are logged.
        cacheFile = null;
    }

    @Override
    public final void releaseMessageResources() {
        if (codes != null) {
            codes.releaseResources();
            codes = null;
        }
    }

    /**
     * Disabled once the shared table has been released, whatever the parent class reports.
     */
    @Override
    protected boolean isEnabled() {
        if (codes == null) {
            return false;
        } else {
            return super.isEnabled();
        }
    }

    /**
     * Save preferences to the cache file
     */
    private final void savePrefs() throws Exception {
        if (isEnabled()) {
            LOCK.writeLock().lock();
            try {
                cacheFile.setPrefs(codes.getMessages());
            } finally {
                LOCK.writeLock().unlock();
            }
        }
    }

    /**
     * Set the value of the given key to the value provided
     *
     * @param key     parameter to be set
     * @param value   value for parameter
     */
    @Override
    public final void setValue(String key, String value) {
        if (isEnabled()) {
            try {
                codes.setElement(key, value);
                savePrefs();
            } catch (Exception e) {
                logger.log(e.getMessage());
            }
        }
    }

    /**
     * Get the value for the given (string) key, returning the given default value if not found
     *
     * @param key          parameter to be looked up
     * @param defaultValue value to return if key not found
     * @return String value corresponding to key
     */
    @Override
    public final String getValue(String key, String defaultValue) {
        String ret = defaultValue;
        if (isEnabled()) {
            try {
                String strValue = codes.strMessage(key);
                if (!jiUtil.isEmpty(strValue)) {
                    ret = strValue;
                }
            } catch (Exception e) {
                logger.log(e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Set the value of the given key to the value provided
     *
     * @param key     parameter to be set
     * @param value   value for parameter
     */
    @Override
    public final void setValue(String key, int value) {
        // Compares as text, ignoring case, and saves only on change, so an unchanged value does no
        // file write.
        if (isEnabled()) {
            try {
                String strValue = codes.strMessage(key);
                String strNewValue = "" + value;
                if (strValue == null || !strValue.toLowerCase().equals(strNewValue.toLowerCase())) {
                    codes.setElement(key, strNewValue);
                    savePrefs();
                }
            } catch (Exception e) {
                logger.log(e.getMessage());
            }
        }
    }

    /**
     * Get the value for the given (string) key, returning the given default value if not found
     *
     * @param key          parameter to be looked up
     * @param defaultValue value to return if key not found
     * @return int value corresponding to key
     */
    @Override
    public final int getValueInt(String key, int defaultValue) {
        int ret = defaultValue;
        if (isEnabled()) {
            try {
                String strValue = codes.strMessage(key);
                if (!jiUtil.isEmpty(strValue)) {
                    ret = jiUtil.parseInt(strValue, defaultValue);
                }
            } catch (Exception e) {
                logger.log(e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Get the value for the given (string) key, returning the given default value if not found
     *
     * @param key          parameter to be looked up
     * @param defaultValue value to return if key not found
     * @return double value corresponding to key
     */
    @Override
    public final double getValueDouble(String key, double defaultValue) {
        double ret = defaultValue;
        if (isEnabled()) {
            try {
                String strValue = codes.strMessage(key);
                if (!jiUtil.isEmpty(strValue)) {
                    ret = jiUtil.parseDouble(strValue, defaultValue);
                }
            } catch (Exception e) {
                logger.log(e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Set the value of the given key to the value provided
     *
     * @param key     parameter to be set
     * @param value   value for parameter
     */
    @Override
    public final void setValueDouble(String key, double value) {
        if (isEnabled()) {
            try {
                String strValue = codes.strMessage(key);
                String strNewValue = "" + value;
                if (strValue == null || !strValue.toLowerCase().equals(strNewValue.toLowerCase())) {
                    codes.setElement(key, strNewValue);
                    savePrefs();
                }
            } catch (Exception e) {
                logger.log(e.getMessage());
            }
        }
    }

    /**
     * Store the bounds under the given key prefix
     *
     * @param key        key prefix
     * @param boundsRect bounds to store
     */
    @Override
    protected final void setBounds(String key, Rectangle boundsRect) {
        if (isEnabled()) {
            if (boundsRect != null) {
                try {
                    // Clamps negative positions to zero; this changes the caller's rectangle.
                    boundsRect.x = Math.max(boundsRect.x, 0);
                    boundsRect.y = Math.max(boundsRect.y, 0);

                    // Sizes of 50 or less in either direction are not stored at all.
                    if (boundsRect.width > 50 && boundsRect.height > 50) {
                        codes.setElement(key + 'X', "" + boundsRect.x);
                        codes.setElement(key + 'Y', "" + boundsRect.y);
                        codes.setElement(key + 'W', "" + boundsRect.width);
                        codes.setElement(key + 'H', "" + boundsRect.height);
                        savePrefs();
                    }
                } catch (Exception e) {
                    logger.log(e.getMessage());
                }
            }
        }
    }

    /**
     * @param key key prefix
     * @return stored bounds, or null if not all parts are stored
     */
    @Override
    protected final Rectangle getBounds(String key) {
        Rectangle ret = null;
        if (isEnabled()) {
            try {
                String strX = codes.strMessage(key + 'X');
                String strY = codes.strMessage(key + 'Y');
                String strW = codes.strMessage(key + 'W');
                String strH = codes.strMessage(key + 'H');
                // All four parts must be present; a part that does not parse becomes 0.
                if (!jiUtil.isEmpty(strX) && !jiUtil.isEmpty(strY) &&
                        !jiUtil.isEmpty(strW) && !jiUtil.isEmpty(strH)) {
                    int x = jiUtil.parseInt(strX, 0);
                    int y = jiUtil.parseInt(strY, 0);
                    int w = jiUtil.parseInt(strW, 0);
                    int h = jiUtil.parseInt(strH, 0);
                    ret = new Rectangle(x, y, w, h);
                }
            } catch (Exception e) {
                logger.log(e.getMessage());
            }
        }
        if (ret != null) {
            ret.x = Math.max(ret.x, 0);
            ret.y = Math.max(ret.y, 0);
        }
        return ret;
    }

    @Override
    protected final void removeElement(String key) {
        if (codes != null) {
            codes.removeElement(key);
        }
        try {
            savePrefs();
        } catch (Exception e) {
            logger.log(e.getMessage());
        }
    }
}
