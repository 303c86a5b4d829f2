/*
 * Creates temporary jiFile objects according to a comma-separated configuration string parsed by
 * the inner Configuration class. For the two small-memory implementations it first tries a
 * jiTemporaryFile backed by a TemporaryCacheHandler. If that fails it falls back to a named temp
 * file in the parent's cache; ALL_FILES, the default, goes straight to that cache file.
 * getCacheHandler hands out the handler directly with the same configuration.
 */
package ji.io;

import java.io.IOException;
import java.util.Locale;

import ji.document.datasource.CacheLifecycleHandler;

import valritor.io.jiCacheFile;

public class jiTemporaryFileCreatorImpl implements jiTemporaryFileCreator {
    private static final long DEFAULT_SIZE_LARGE = 1024 * 1024 * 512; // 0.5 GB
    private static final long DEFAULT_SIZE_MEDIUM = 1024 * 1024 * 10; // 10 MB

    /**
     * Chunk size used when the second configuration field is missing or invalid.
     */
    public static final int DEFAULT_CHUNK_SIZE = 1024 * 1024 * 10; // 10 MB
    private static final int DEFAULT_INITIAL_CHUNK_SIZE = 1024 * 100; // 100 kB

    public static final long SIZE_UNKNOWN_SMALL = -1;
    public static final long SIZE_UNKNOWN_LARGE = Long.MAX_VALUE;

    private final Configuration config; // not null

    /**
     * Built from a null string, so it holds every default: ALL_FILES, 10 MB chunks, a 100 kB
     * initial chunk and encryption on.
     */
    private static final jiTemporaryFileCreatorImpl NULL_CONFIG = new jiTemporaryFileCreatorImpl(null);

    public static jiTemporaryFileCreatorImpl getNullConfig() {
        return NULL_CONFIG;
    }

    public jiTemporaryFileCreatorImpl(String config) {
        this.config = new Configuration(config);
    }

    @Override
    public jiFile getTemporaryFile(String parentId, String key, long expectedSize, boolean isString) throws IOException {
        if(Implementation.SMALL_MEMORY_LARGE_FILE.equals(config.impl) || Implementation.SMALL_MEMORY_LARGE_DATA_HOLDER.equals(config.impl)) {
            try {
                // expectedSize goes into the handler's size parameter. Any exception here is
                // swallowed, and the cache-file path below runs instead.
                return new jiTemporaryFile(parentId, expectedSize, isString, key, config);
            } catch (Exception ignore) {
                // fall back to a file in the cache
            }
        }

        try {
            String filename = jiCacheFile.getCacheFile(parentId).getTempFilename(true, key);
            return new jiFileProxy(filename, true, false, 0, parentId);
        } catch (Exception e) {
            // Only the message is carried over into the new IOException, not the original
            // exception object.
            throw new IOException(e.getMessage());
        }
    }

    public CacheLifecycleHandler getCacheHandler(String parentId, String key, long expectedSize, boolean isString) throws IOException {
        return new TemporaryCacheHandler(parentId, expectedSize, isString, key, config);
    }

    private enum Implementation {
        SMALL_MEMORY_LARGE_FILE,
        ALL_FILES,
        SMALL_MEMORY_LARGE_DATA_HOLDER
    }

    /**
     * Fields in order: implementation name, chunk size, initial chunk size, encryption flag,
     * holder type; e.g. "SMALL_MEMORY_LARGE_FILE,20MB,64KB,false".
     */
    public class Configuration {
        final Implementation impl;
        final int chunk;
        final int initialChunk;
        final boolean encrypt;
        final TemporaryDataHolderFactory holderType;

        private Configuration(String config) {
            String t[] = config==null ? new String[0] : config.split(",");

            Implementation i = null;
            try {
                // An unknown name makes valueOf throw; i stays null and the implementation falls
                // back to ALL_FILES.
                if(t!=null && t.length>0) i = Implementation.valueOf(t[0]);
            } catch (Exception e) {
                i = null;
            }
            if(i==null) {
                impl = Implementation.ALL_FILES;
            } else {
                impl = i;
            }

            Integer chunkSize = null;
            if(t!=null && t.length>1) {
                Long parsedBytes = parseBytes(t[1]);
                // Sizes of Integer.MAX_VALUE bytes or more, and unparsable ones, fall back to the
                // default; e.g. "4GB" parses to 4294967296 and is rejected.
                if(parsedBytes!=null && parsedBytes<Integer.MAX_VALUE) {
                    chunkSize = parsedBytes.intValue();
                }
            }
            if(chunkSize==null) chunkSize = DEFAULT_CHUNK_SIZE;
            chunk = chunkSize;

            Integer chunkSize2 = null;
            if(t!=null && t.length>2) {
                Long parsedBytes2 = parseBytes(t[2]);
                if(parsedBytes2!=null && parsedBytes2<Integer.MAX_VALUE) {
                    chunkSize2 = parsedBytes2.intValue();
                }
            }
            if(chunkSize2==null) chunkSize2 = DEFAULT_INITIAL_CHUNK_SIZE;
            initialChunk = chunkSize2;

            // Encryption is on unless a fourth field is present; then anything other than "true",
            // in any letter case, turns it off.
            boolean useEncryption = true;
            if(t!=null && t.length>3) {
                try {
                    useEncryption = Boolean.parseBoolean(t[3]);
                } catch (Throwable ignore) {
                }
            }
            encrypt = useEncryption;

            if(Implementation.SMALL_MEMORY_LARGE_DATA_HOLDER.equals(impl)) {
                TemporaryDataHolderFactory h = null;
                if(t!=null && t.length>4) {
                }
                if(h==null) h = new FileTemporaryDataHolderFactory();
                holderType = h;
            } else {
                holderType = new FileTemporaryDataHolderFactory();
            }
        }

        private Long parseBytes(String s) {
            try {
                s = s.trim().toUpperCase(Locale.ENGLISH);
                // Strips an optional unit suffix (B, KB, MB, GB, TB) before parsing, so "1.5MB"
                // yields 1.5; a suffix without B, such as "2K", fails to parse.
                double d = Double.parseDouble(s.replaceAll("[TGMK]?B$",""));

                // The unit letter sits second from the end: "1.5MB" gives 'M' and
                // round(1.5*1048576)=1572864. A bare number such as "512" lands on a digit and
                // takes the default branch.
                char c = s.charAt(Math.max(0,s.length()-2));
                switch(c) {
                    case 'T':
                        return Math.round(d*1024*1024*1024*1024);
                    case 'G':
                        return Math.round(d*1024*1024*1024);
                    case 'M':
                        return Math.round(d*1024*1024);
                    case 'K':
                        return Math.round(d*1024);
                    default:
                        return Math.round(d);
                }
            } catch(Exception e) {
                // Any malformed value gives null, which the caller treats as "use the default".
                return null;
            }
        }
    }
}
