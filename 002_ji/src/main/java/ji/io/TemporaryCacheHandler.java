package ji.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.document.datasource.CacheLifecycleHandler;
import ji.nio.ByteBufferProvider;
import ji.util.jiCommonUtil;

/**
 * Caches data in memory up to the starting size. When first writing beyond
 * the configured chunk the memory data is moved to an external holder (for
 * example a file). Further writes go to the external holder.
 * The holder is scheduled to run an hour after it is created. On flush or
 * close the data is moved from memory to the external holder.
 */
public class TemporaryCacheHandler
        implements CacheLifecycleHandler {

    /**
     * temporary data cache used when trying to fit all data in memory
     */
    private ByteBuffer memory;
    private final int startSize;


    private TemporaryDataHolder holder; // could be file or byte buffer etc
    private final String postfix;
    private final Lock writeLock = new ReentrantLock();
    private final jiTemporaryFileCreatorImpl.Configuration config;
    private final String parentId;
    private boolean outOfMemory = false;
    private boolean initialMemoryCreated = false;
    private final Long exactLength;

    /**
     * One shared thread runs every holder's scheduled task.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);

    /**
     * @param parentId id of the parent
     * @param length length in bytes (unexpanded) for stream or rgb
     * @param exactLength whether this is an exact quantity for an image else a
     * guess (e.g based on compression ratio)
     * @param postfix the extension to append on file creation
     * @param config the temporary file configuration
     * @throws IOException if the underlying file location throws
     */
    public TemporaryCacheHandler(String parentId,
                                 long length,
                                 boolean exactLength,
                                 String postfix,
                                 jiTemporaryFileCreatorImpl.Configuration config) throws IOException {
        this.parentId = parentId;
        this.postfix = postfix;
        this.config = config;
        // Selects the initial cache size for the data
        if(exactLength){
            if(length<config.chunk && length<Integer.MAX_VALUE)
                this.startSize = (int) length;
            else
                this.startSize=0;

            this.exactLength = length;
        }else{
            // A guess is rounded up to initialChunk and capped at chunk, so the buffer may have to
            // grow later.
            if (length < config.initialChunk) {
                this.startSize = config.initialChunk;
            } else if (length < config.chunk) {
                this.startSize = (int) length;
            } else{
                this.startSize = config.chunk;
            }

            this.exactLength = null;
        }
    }

    private TemporaryDataHolder getHolder() throws IOException
    {
        // The holder is created lazily once and scheduled to run an hour later.
        if(holder==null){
            holder=config.holderType.create(parentId,postfix,exactLength,config.chunk);
            EXECUTOR.schedule(holder, 60 * 60L, TimeUnit.SECONDS);
        }
        return getHolderOrNull();
    }

    /**
     * Never creates a holder; a closed one is reopened before it is returned.
     */
    private TemporaryDataHolder getHolderOrNull() throws IOException
    {
        if(holder!=null && holder.isClosed()){
            holder.reopen();
        }
        return holder;
    }

    /**
     * {@inheritDoc}
     */
    public void deleteOrigin() throws IOException
    {
        if(holder!=null)
            holder.delete();

        memory=null;
    }

    /**
     * {@inheritDoc}
     */
    public void replaceContents(InputStream in, Boolean exact, String postfix) throws IOException
    {
        memory=null;
        initialMemoryCreated = true;
        getHolder().replaceContents(in);
    }

    /**
     * The buffer is allocated only once; after a failure memory stays null and the holder is used.
     */
    private void checkMemory()
    {
        if(!initialMemoryCreated)
        {
            initialMemoryCreated = true;

            if(startSize<=0) {
                memory = null;
            } else {
                try {
                    jiCommonUtil.disableHeapDumps();
                    memory = ByteBuffer.allocate(startSize);
                    // A limit of 0 means no data yet; the limit marks the end of the data.
                    memory.limit(0);
                } catch (OutOfMemoryError e) {
                    // Out of memory. Set flag and make sure resources
                    /// are released
                    outOfMemory = true;
                    memory = null;
                } finally {
                    jiCommonUtil.resetDumpOptions();
                }
            }
        }
    }

    /**
     * Copies the old data into a buffer of newSize and sets limit and position to requiredNewSize.
     * On OutOfMemoryError memory becomes null and outOfMemory is set.
     */
    private void expandMemory(int requiredNewSize, int newSize){

        try {
            jiCommonUtil.disableHeapDumps();
            ByteBuffer old = memory;
            memory = ByteBuffer.allocate(newSize);
            old.position(0);
            memory.put(old);
            memory.limit(requiredNewSize);
            // for NIO - put cursor at the end
            memory.position(requiredNewSize);
        } catch (OutOfMemoryError e) {
            // Out of memory. Set flag and make sure resources
            /// are released
            outOfMemory = true;
            memory = null;
        } finally {
            jiCommonUtil.resetDumpOptions();
        }
    }

    /**
     * {@inheritDoc}
     */
    public ByteBufferProvider getByteBufferProvider() {

        return new ByteBufferProvider() {

            public ByteBuffer getBufferForByte(long location) throws IOException {
                // Check that we still have memory available, create it if not
                checkMemory();

                // If memory is still available, try to serve the location from it
                if (memory != null) {
                    // Reads below capacity are served from memory, and the limit grows to cover
                    // the location.
                    if (location < memory.capacity()) {
                        // simple case, buffer is big enough
                        if(memory.limit()<location)
                            memory.limit((int)location);

                        memory.position((int)location);
                        return memory;
                    } else {
                        // not big enough, but still small enough to extend in memory
                        if (location < config.chunk) {
                            // Grows straight to config.chunk rather than to the location.
                            ByteBuffer old = memory;
                            expandMemory((int)location,config.chunk);
                            if (!outOfMemory)
                                return memory;
                            // keep the cached bytes by moving them to the holder
                            old.position(0);
                            getHolder().writeChunk(old, 0);
                        } else {
                            // too big here, so write to external storage
                            memory.position(0); // reset position so it can be read

                            // Spills the memory data to the holder at offset 0 and drops the
                            // buffer; later calls use the holder.
                            getHolder().writeChunk(memory, 0);
                            memory = null;
                        }
                    }
                }

                // Fall back to the external holder
                return getHolder().getBufferForByte(location);
            }

            public boolean isEmpty() {
                // Memory counts as holding data when the limit is non-zero.
                if(memory!=null && memory.limit()>0){
                    return false;
                }

                try {
                    TemporaryDataHolder holder = getHolderOrNull();
                    if(holder==null)
                        return true;

                    return holder.isEmpty();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }

            }

            public long getLength() throws IOException {
                // Before the buffer is first set up, nothing has been written, so the length is 0.
                if(!initialMemoryCreated){
                    return 0;
                }

                if (memory == null) {
                    TemporaryDataHolder holder = getHolderOrNull();
                    if(holder==null)
                        return 0;

                    return holder.getLength();
                } else {
                    // the limit marks the end of the data held in memory
                    return memory.limit();
                }

            }

            // Once a holder exists, memory is flushed into it first so the holder returns all
            // data.
            public ByteBuffer getAllData() throws IOException {
                TemporaryDataHolder holder = getHolderOrNull();
                if(holder!=null)
                {
                    flush();
                    return holder.getAllData();
                }
                checkMemory();
                return memory;
            }

            public boolean isZipped() {
                return false;
            }

            public String getMimeType() {
                return null;
            }

            public Lock getWriteLock() {
                return writeLock;
            }

            public String getUniqueIdentifier() {
                return "provider@"+System.identityHashCode(TemporaryCacheHandler.this);
            }

        };
    }

    /**
     * Forces data cached in memory to be written to the cache holder
     */
    public void flush()throws IOException {
        // With no holder yet, flush does nothing and the data stays in memory.
        if (holder != null) {
            if (memory != null) {
                memory.position(0); // reset position so it can be read
                getHolderOrNull().writeChunk(memory, 0);
                memory=null;
            }

            holder.flush();
        }

    }

    /**
     * Passes the "close" to the holder and frees resources
     *
     * @throws IOException
     */
    public void close() throws IOException {
        // Flush runs first so memory data reaches the holder before it closes.
        flush();

        try {
            if (holder != null && !holder.isClosed())
                holder.close();

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getOriginalSource()
    {
        return "temp-"+System.identityHashCode(this);
    }

}
