package ji.pool;

import static ji.pool.jiPoolJava5Impl.ReadWrite.READ;
import static ji.pool.jiPoolJava5Impl.ReadWrite.WRITE;
import static valritor.logging.jiLogManager.TraceParameter.TRACE;
import static valritor.logging.jiLogManager.TraceParameter.TRACE_CACHE;
import static valritor.logging.jiLogManager.TraceParameter.TRACE_NET;
import static valritor.logging.jiLogManager.TraceParameter.TRACE_SERVER;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import ji.logging.TraceLoggerLocal;
import ji.server.control.RepositoryDocumentListener;

import valritor.logging.jiLogManager;

/**
 * Pool of {@link jiPoolItem}s, grouped into lists by criteria.
 * <br>
 * Items are reused from the list for the requested criteria where possible,
 * otherwise taken from other lists or created via the factory. When no item can
 * be created, wait for an item to become available, with a maximum retry count.
 * Idle items are expired by a background task on a shared executor.
 */
public class jiPoolJava5Impl
    extends jiPoolStats
    implements jiPool, jiPoolJava5ImplMBean, RepositoryDocumentListener
{
    private static final boolean DEBUG = false;
    
    private static final int MAX_ITERATION_COUNT = 50;
    
    public static final String MBEAN_DOMAIN = "ji.pool.jiPoolJava5Impl";
    
    //
    // Constants
    //

    private final jiPoolItemFactory factory;
    
    private static final int START_SIZE = 100;
    
    private static final long WAIT_TIME = 1000;
    
    private static final long SHORT_WAIT_TIME = 100;
    
    static final jiPoolItemCriteria NULL_CRITERIA = new jiPoolItemCriteria()
    {    
        @Override
        public String getDocIdCriteria()
        {
            return null;
        }
        
        @Override
        public String getDocId()
        {
            return null;
        }
    };

    //
    // Members
    //
    private final jiPoolJava5Impl.ListLock EXPIRING = new jiPoolJava5Impl.ListLock(true);
   
    //
    // Maps criteria to list
    //
    private final ConcurrentMap<jiPoolItemCriteria, ListLock> map =
        new ConcurrentHashMap<jiPoolItemCriteria, ListLock>(START_SIZE);
    
    //
    // Maps items to entries
    //
    private final ConcurrentMap<jiPoolItem, jiPoolEntryJava5> itemToEntryMap =
        new ConcurrentHashMap<jiPoolItem, jiPoolEntryJava5>(START_SIZE);
    
    private final String parentId;

    private static final int EXPIRY_FREQUENCY_SECONDS = 30;
    
    private static final Random RANDOM = new Random();

    private static final AtomicInteger MBEAN_INSTANCE_ID =
        new AtomicInteger(RANDOM.nextInt(Integer.MAX_VALUE-10000));

    //
    // One thread factory for all instances
    //
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            final Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            thread.setDaemon(true);
            thread.setName("jiPoolJava5Impl-Expiry"+thread.getName());
            return thread;
        }
    };

    //
    // One ScheduledThreadPoolExecutor shared between all instances of this class.
    //
    private static ScheduledThreadPoolExecutor INTERNAL_EXECUTOR = null;

    //
    // Number of instances currently using the executor
    //
    private static final AtomicInteger EXECUTOR_USERS_COUNT = new AtomicInteger();
    
    private static synchronized void useExecutor()
    {
        EXECUTOR_USERS_COUNT.incrementAndGet();
        
        // The lazy creation is synchronized, like releaseExecutor, so only one executor is
        // created at a time. One shut down by destroy is replaced.
        if (INTERNAL_EXECUTOR == null || INTERNAL_EXECUTOR.isShutdown())
        {
            // A core size of 0 means a thread is started only when a task is due. Expiry tasks
            // from every pool instance share this executor.
            INTERNAL_EXECUTOR = new ScheduledThreadPoolExecutor(0,THREAD_FACTORY);

            // Let idle core threads time out.
            INTERNAL_EXECUTOR.setKeepAliveTime(EXPIRY_FREQUENCY_SECONDS * 1100, TimeUnit.MILLISECONDS);
            INTERNAL_EXECUTOR.allowCoreThreadTimeOut(true);
        }
    }

    private static synchronized void releaseExecutor()
    {
        // The executor is shut down only when the last user releases it. The next constructor then
        // creates a fresh one.
        if (EXECUTOR_USERS_COUNT.decrementAndGet() <= 0)
        {
            if (INTERNAL_EXECUTOR != null)
            {
                INTERNAL_EXECUTOR.shutdown();
            }
            INTERNAL_EXECUTOR = null;
        }
    }
    
    private final ObjectName mbeanName;
    private final ScheduledFuture<?> expiryThreadFuture;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    public jiPoolJava5Impl(String parentId,
                   jiPoolItemFactory factory)
    {
        this.factory = factory;
        this.parentId = parentId;

        // Pre-initialise the queue with some entries.
        init();
        
        final ExpiryThread expiryThread = new ExpiryThread();
        
        //
        // Create an expiry thread and run it at intervals
        // which depend on the expiry time.
        //
        useExecutor();
        // The first run comes after one expiry time, then runs repeat every half expiry time. For
        // example, an expiry time of 60000 ms gives a first run at 60 s and later runs every 30 s.
        // An expiry time below 2 ms makes the delay 0, which scheduleWithFixedDelay rejects.
        expiryThreadFuture = INTERNAL_EXECUTOR.scheduleWithFixedDelay(expiryThread,
                factory.getExpiryTime(),
                factory.getExpiryTime()/2,
                TimeUnit.MILLISECONDS);
        
        ObjectName name = null;
        
        try
        {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            name = new ObjectName(MBEAN_DOMAIN,
                    "instance",
                    parentId + MBEAN_INSTANCE_ID.incrementAndGet());
            mbs.registerMBean(this, name);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
        
        this.mbeanName = name;
    }

    private void init()
    {
        // The initial count is capped at getMaxCount(). Creation stops at the first failure, so
        // fewer items may exist afterwards.
        int initial = Math.min(factory.getInitialCount(),
                               factory.getMaxCount());
        
        for (int i=0; i<initial; i++)
        {
            if (newEntry(NULL_CRITERIA) == null)
            {
                break;
            }
        }
    }
    
    private jiPoolEntryJava5 newEntry(jiPoolItemCriteria criteria)
    {
        try
        {
            final jiPoolItem item = factory.createItem();
            if (item != null)
            {
                // We have created a new item from the factory.
                
                // Wrap it in a new jiPoolEntry and give it the criteria...
                final jiPoolEntryJava5 entry =
                    new jiPoolEntryJava5(item, factory.getExpiryTime(), parentId, criteria);
                
                // The item is registered before it is added to a list. If it cannot be added, the
                // item is unregistered and released again.
                itemToEntryMap.put(item,entry);

                // Get the new entry + add it to the appropriate list in the map.
                
                final ListLock asImmutable = getListFor(criteria);
                if (getLock(asImmutable, WRITE))
                {
                    final boolean added;
                    try
                    {
                        // A list dropped from the map in the meantime is not used.
                        added = map.get(criteria) == asImmutable;
                        if (added)
                        {
                            asImmutable.list.add(entry);
                        }
                    }
                    finally
                    {
                        unlock(asImmutable, WRITE);
                    }
                    
                    if (added)
                    {
                        return entry;
                    }
                }
                
                if (jiLogManager.isTrace(TRACE_SERVER))
                {
                    jiLogManager.logText(parentId,"Couldn't add pool item to list");
                }
                itemToEntryMap.remove(item);
                entry.releaseResources();
            }
            else
            {
                if (jiLogManager.isTrace(TRACE_SERVER))
                    jiLogManager.logText(parentId, "Couldn't create pool item: factory returned null.");
            }
            
            return null;
        }
        catch (Exception e)
        {
            jiLogManager.logText(parentId,"Couldn't create pool item");
            return null;
        }            
    }
    
    private enum Result
    {
        LIST_EMPTY, SUCCESS, ALL_ITEMS_IN_USE, FAILED_TO_LOCK, FAILED_TO_SWAP, PAGE_COUNT_RUNNING
    }
    
    
    private static class EntryAndResult
    {
        Result result;
        jiPoolEntryJava5 entry;
    }
    
    private EntryAndResult getAndUseEntry(final ListLock asImmutable, 
                                         final jiPoolItemCriteria criteria, 
                                         final Integer pageNumber, 
                                         final int maximumCount)
    {
        boolean empty = true;
        boolean pageCountRunning = false;
        
        if (getLock(asImmutable, READ))
        {            
            boolean unlocked = false;
            try
            {
                //
                // Quick check to see if the list is empty.
                //
                if (asImmutable.list.isEmpty())
                {
                    final EntryAndResult result = new EntryAndResult();
                    result.result = Result.LIST_EMPTY;
                    return result;
                }

                //
                // Iterate over all list items, looking for one which is available.
                //
                for (final jiPoolEntryJava5 entry : asImmutable.list)
                {
                    // A null or non-positive pageNumber matches every entry. Otherwise only
                    // entries whose item last served that page are considered.
                    if (pageNumber == null || pageNumber <= 0 || entry.getItem().getLastUsedPageNumber() == pageNumber)
                    {
                        empty = false;
                        
                        final boolean result;
                        // An item still running its page count below maximumCount is not handed
                        // out. The result records that such an entry exists, so the caller waits
                        // instead of creating a rival.
                        if (entry.getItem().isPageCountRunningBelow(maximumCount))
                        {
                            // The page count requirements are not being met
                            pageCountRunning = true;
                            result = false;
                        }
                        else
                        {
                            result = entry.use(criteria);
                            if (!result)
                            {
                                // When use fails, PAGE_COUNT_RUNNING is still reported if the
                                // entry has any page count running, so the caller limits this
                                // criteria to one entry.
                                pageCountRunning = entry.getItem().isPageCountRunningBelow(Integer.MAX_VALUE);
                            }     
                        }
    
                        final jiPoolItemCriteria prev = entry.getPreviousCriteria();
                        
                        if (result)
                        {
                            // The read lock is released before swapping lists, because
                            // swapCriteriaLists takes write locks. A ReentrantReadWriteLock cannot
                            // upgrade read to write, so holding the read lock would make tryLock
                            // time out.
                            unlock(asImmutable, READ);
                            unlocked = true;
                            
                            //
                            // We found an entry.
                            // Transfer it to the appropriate list if it's not
                            // already in the correct list.
                            //
                            
                            final jiPoolEntryJava5 toReturn;
                            if (swapCriteriaLists(entry, prev, criteria))
                            {
                                //
                                // We transferred the entry (or it was already in the
                                // correct list).
                                // Return it to the client
                                //
                                toReturn = entry;
                            }
                            else
                            {
                                // pop off the criteria.
                                entry.unUse(true);
                                toReturn = null;
                                
                                if (jiLogManager.isTrace(TRACE_SERVER)) 
                                {
                                    jiLogManager.logText(parentId,"Failed to swap criteria lists.");
                                }    
                            }
                            
                            final EntryAndResult ear = new EntryAndResult();
                            ear.entry = toReturn;
                            if (toReturn == null)
                            {
                                ear.result = Result.FAILED_TO_SWAP;
                            }
                            else
                            {
                                ear.result = Result.SUCCESS;
                            }
                            
                            return ear;
                        }
                    }
                }
            }
            finally
            {
                if (!unlocked)
                    unlock(asImmutable, READ);
            }

            // A list whose entries all failed the page filter reports LIST_EMPTY even if the list
            // itself has entries.
            final EntryAndResult result = new EntryAndResult();
            if (empty)
            {
                result.result = Result.LIST_EMPTY;
            }
            else
            {
                if (pageCountRunning)
                {
                    result.result = Result.PAGE_COUNT_RUNNING;
                }
                else
                {
                    result.result = Result.ALL_ITEMS_IN_USE ;
                }
            }
            
            return result;
        }
        else
        {
            if (jiLogManager.isTrace(TRACE_SERVER)) 
            {
                jiLogManager.logText(parentId,"Failed to get ListLock for reading.");
            } 
            
            final EntryAndResult result = new EntryAndResult();
            result.result = Result.FAILED_TO_LOCK;
            return result;
        }
    }
    
    /**
     * Removes an entry from the previous criteria list and moves it to the list for the
     * current criteria.
     * 
     * A null criteria is treated as the null criteria list.
     * 
     * Return true if the entry was transferred to the new criteria list, or false if 
     * there
     * was a problem.
     * @return true if the entry is in the correct criteria list.
     */
    private boolean swapCriteriaLists(jiPoolEntryJava5 entry,
                                     jiPoolItemCriteria prev,
                                     jiPoolItemCriteria criteria)
    {
        // prev and criteria are non-null after these lines, so the null checks in the test below
        // always pass.
        if (prev == null)
            prev = NULL_CRITERIA;
        if (criteria == null)
            criteria = NULL_CRITERIA;
        
        final boolean result;
        
        //
        // Now ensure we transfer the entry to the correct list (it may already be in it).
        //
        final ListLock newLock = getListFor(criteria);
        
        if (prev == criteria || (prev != null && criteria != null && prev.equals(criteria)))
        {
            //
            // Ok, the entry was always in the correct list.
            //
            if (newLock == EXPIRING)
            {
                // If it's expiring, give up.
                result = false;
            }
            else
            {
                result = true;
            }
        }
        else
        {
            //
            // Transfer the entry to the correct list.
            //
            final ListLock prevLock = getListFor(prev);
            if (prevLock != EXPIRING &&
                 newLock != EXPIRING)
            {
                boolean unlock = false;
                boolean unlockOld = false;
                // The previous list is always locked before the new one. Two threads swapping in
                // opposite directions can each hold one lock, but tryLock times out, so the swap
                // fails rather than deadlocks.
                if (getLock(prevLock, WRITE))
                {
                    try
                    {
                        unlockOld = true;
                        if (getLock(newLock, WRITE))
                        {
                            try
                            {
                                unlock = true;
                                
                                // A specific criteria may hold at most getMaxEntryCountPerDoc()
                                // entries. The null list has no cap. Returning here still runs
                                // both finally blocks, so the locks are released.
                                if (map.get(criteria) != newLock)
                                {
                                    // The list for this criteria is no longer in the map.
                                    return false;
                                }
                                
                                if (newLock.list.size() >= factory.getMaxEntryCountPerDoc() && criteria != NULL_CRITERIA)
                                {
                                    // Too many entries for this criteria.
                                    return false;
                                }
                                
                                //
                                // Remove the entry from the previous list....
                                //
                                prevLock.list.remove(entry);
                                if (prevLock.list.isEmpty())
                                {
                                    // The two-argument remove deletes the mapping only if it still
                                    // points to this list, so a list that has been replaced in the
                                    // meantime is left alone.
                                    map.remove(prev,prevLock);
                                }
                                
                                //
                                // ...and place it in the correct list.
                                //
                                newLock.list.add(entry);
                                
                                result = true;
                            }
                            finally
                            {
                                if (unlock)
                                    unlock(newLock, WRITE);
                            }
                        }
                        else
                        {
                            result = false;
                        }
                    }
                    finally
                    {
                        if (unlockOld)
                            unlock(prevLock, WRITE);
                    }
                }
                else
                {
                    result = false;
                }
            }
            else
            {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * @see jiPool#getPoolItem(jiPoolItemCriteria, boolean, Integer)
     */
    @Override
    public jiPoolItem getPoolItem(jiPoolItemCriteria key, 
                                  boolean waitForItem,
                                  Integer pageNumber)
    {
        final int pageCount;
        // Without a page number, a page count of 1 is required. Otherwise the page number itself
        // is used as the page count.
        if (pageNumber == null)
        {
            pageCount = 1;
        }
        else
        {
            pageCount = pageNumber;
        }
        
        final jiPoolItem item = getPoolItemInternal(key, pageNumber, pageCount, 1);
        if (item != null)
        {
            checkedOut.incrementAndGet();
        }
        
        return item;
    }
    
    /**
     * @see #getPoolItem(jiPoolItemCriteria, boolean, Integer)
     */
    private jiPoolItem getPoolItemInternal(jiPoolItemCriteria criteria, 
                                          final Integer pageNumber, 
                                          final int pageCount,
                                          int iterationCount)
    {
        final long start = System.currentTimeMillis();
        
        if (criteria == null)
        {
            criteria = NULL_CRITERIA;
        }

        jiPoolJava5Impl.ListLock asImmutable = getListFor(criteria);

        //
        // Wait here, if necessary, whilst the expiry thread expires entries for this list.
        //
        while (asImmutable == EXPIRING)
        {
            // Waits at most waitTime() per round, or SHORT_WAIT_TIME when that is zero.
            // expirePoolItems notifies as soon as it removes the marker or restores the old list.
            waitOnExpiring();

            asImmutable = getListFor(criteria);
            if (jiLogManager.isTrace(TRACE_SERVER) && asImmutable == EXPIRING)
            {
                jiLogManager.logText(parentId, "Still awaiting expiring criteria.");
            }
        }
        
        //
        // If the total number of items in the queue is less than the factory's
        // recommended maximum, then we will always get an item. Otherwise we
        // try some strategies which may possibly recover an item, but which
        // may also fail.
        //
        int correctCriteriaMaxCount = factory.getMaxEntryCountPerDoc();
        final long correctDocumentWaitTime = factory.getCorrectDocumentWaitTime();
        final long correctDocumentWaitDeadline = start + correctDocumentWaitTime;

        final long correctPageWaitTime = factory.getCorrectPageWaitTime();
        final long correctPageWaitDeadline = start + correctPageWaitTime;
        
        boolean listWasEmpty = true;
        for (;;)
        {
            //
            // Strategy 1.
            // Get an unused entry, if any exist for this criteria list, with the 
            // correct last page number
            //
            EntryAndResult ear = getAndUseEntry(asImmutable, criteria, pageNumber, pageCount);
            if (ear.result == Result.SUCCESS)
            {
                if (jiLogManager.isTrace(TRACE_SERVER))
                {
                    jiLogManager.logText(parentId, "Pool: Re-using item from correct criteria and page "+pageNumber);
                }     
                return ear.entry.getItem();
            }

            boolean pageEntryIsRemaining = ear.result == Result.PAGE_COUNT_RUNNING;
            
            // Any result except LIST_EMPTY means entries for this criteria exist but none matched
            // the page, so strategy 1 waits rather than falling through.
            boolean incorrectPageEntryExists = ear.result != Result.LIST_EMPTY;
            if (incorrectPageEntryExists)
            {
                if (pageEntryIsRemaining)
                {
                    // An entry is still running its page count, so allow only one entry for this criteria.
                    correctCriteriaMaxCount = 1;
                }

                // A wait time of zero means keep waiting.
                final boolean shouldWaitForCorrectPage = correctPageWaitTime == 0 || System.currentTimeMillis() < correctPageWaitDeadline;
                if (shouldWaitForCorrectPage)
                {
                    // Wait briefly to see if the correct page will become available
                    shortWaitForCorrectPage();
                    continue;
                }
                else
                {
                    // Give up if we have waited too long.
                    break;
                }
            }

            //
            // Strategy 2.
            // Try to get an unused entry with the correct criteria.
            //
            ear = getAndUseEntry(asImmutable, criteria, null, pageCount);
            if (ear.result == Result.SUCCESS)
            {
                if (jiLogManager.isTrace(TRACE_SERVER))
                {
                    jiLogManager.logText(parentId, "Pool: Re-using item from correct criteria.");
                }     
                return ear.entry.getItem();
            }
            
            pageEntryIsRemaining = ear.result == Result.PAGE_COUNT_RUNNING;
            listWasEmpty = ear.result == Result.LIST_EMPTY;
            if (!listWasEmpty)
            {
                if (pageEntryIsRemaining)
                {
                    correctCriteriaMaxCount = 1;
                }

                // A wait time of zero means keep waiting.
                final boolean shouldWaitForCorrectEntry = correctDocumentWaitTime == 0 || System.currentTimeMillis() < correctDocumentWaitDeadline;
                if (shouldWaitForCorrectEntry)
                {
                    // Wait briefly to see if the correct entry will become available
                    shortWaitForCorrectDocument();
                    continue;
                }
            }
            
            //
            // Strategy 3.
            //  Get the size of the entry for this criteria.
            //
            Integer numberOfEntries2 = null;
            if (getLock(asImmutable, READ))
            {
                try
                {
                    numberOfEntries2 = asImmutable.list.size();
                }
                finally
                {
                    unlock(asImmutable, READ);
                }
            }
            
            // Failing to read the size counts as full, so the loop ends without borrowing from
            // other lists.
            if (numberOfEntries2 == null || numberOfEntries2 >= correctCriteriaMaxCount)
            {
                if (jiLogManager.isTrace(TRACE_SERVER)) 
                {
                    jiLogManager.logText(parentId, "Pool: Not getting item because size=" +
                            (numberOfEntries2 == null ? "null" : numberOfEntries2));
                }
                break;
            }
            
            //
            // Strategy 4.
            //  Get an existing item from the null (ie unspecified) criteria list.
            //
            ear = getAndUseEntry(getListFor(NULL_CRITERIA), criteria, null, pageCount);
            if (ear.result == Result.SUCCESS)
            {
                if (jiLogManager.isTrace(TRACE_SERVER))
                {
                    jiLogManager.logText(parentId, "Pool: Re-using item from NULL criteria.");
                }  
                return ear.entry.getItem();
            }

            //
            // Strategy 5.
            // Get an unused entry from any existing criteria list
            //
            for (final ListLock list : map.values())
            {
                ear = getAndUseEntry(list, criteria, null, pageCount);
                if (ear.result == Result.SUCCESS)
                {
                    if (jiLogManager.isTrace(TRACE_SERVER)) 
                    {
                        jiLogManager.logText(parentId, "Pool: Re-using item from different criteria."); 
                    }
                    return ear.entry.getItem();
                }
            }
            break;
        }

        Integer numberOfEntries = null;
        if (getLock(asImmutable, READ))
        {
            try
            {
                numberOfEntries = asImmutable.list.size();
            }
            finally
            {
                unlock(asImmutable, READ);
            }
        }

            
        //
        // We could not obtain an existing entry ready for use,
        // so try to obtain a new entry.
        //
        
        //
        // If the list for this criteria is below its maximum and the pool
        // is below its maximum size, create a new item.
        //
        if (numberOfEntries != null && (numberOfEntries < correctCriteriaMaxCount && itemToEntryMap.size() < factory.getMaxCount()))
        {
            //
            // Create a new entry, add it to the list for this criteria
            // and try to use it.
            //
            final jiPoolEntryJava5 newEntry =
                newEntry(criteria);
            if (newEntry != null)
            {
                // A just-created entry can already be taken by another thread scanning the same
                // list, so use can fail here. The whole lookup then restarts, up to
                // MAX_ITERATION_COUNT levels of recursion.
                if (!newEntry.useAndLogFailure(criteria))
                {
                    if (jiLogManager.isTrace(TRACE_SERVER))
                    {
                        jiLogManager.logText(parentId, "Pool: Could not lock the new jiPoolEntry, retrying.");
                    }
                    
                    if (iterationCount >= MAX_ITERATION_COUNT)
                    {
                        throw new PoolException("Pool: Could not lock the new jiPoolEntry. Too many retries.");
                    }
                    
                    //
                    // Retry this process.
                    //
                    return getPoolItemInternal(criteria, pageNumber, pageCount, iterationCount+1);
                    
                }
    
                if (jiLogManager.isTrace(TRACE_SERVER))
                {
                    jiLogManager.logText(parentId, "Pool: Created an item.");
                }
                return newEntry.getItem();
            }
            else
            {
                if (jiLogManager.isTrace(TRACE_SERVER))
                {
                    jiLogManager.logText(parentId, "Pool: Tried to create an item but failed.");
                }
            }
        }            
        
        //
        // Couldn't create a new item, so try to acquire an existing one,
        // although we may need to use one from another criteria list.
        // If no items are available, wait for one of the items to become
        // available.
        //
        
        final boolean correctCriteriaListIsFull = numberOfEntries != null && numberOfEntries >= correctCriteriaMaxCount;
        do
        {
            //
            // Attempt 1.
            // Get an unused entry, if any exist, for this criteria list
            //
            EntryAndResult ear = getAndUseEntry(asImmutable, criteria, null, pageCount);
            if (ear.result == Result.SUCCESS)
            {
                if (jiLogManager.isTrace(TRACE_SERVER))
                {
                    jiLogManager.logText(parentId, "Pool: Waited for an item to become free and then used it from the correct criteria.");
                }     
                return ear.entry.getItem();
            }
                
            boolean allOtherListsWereEmpty = ear.result == Result.LIST_EMPTY;
            
            // When this criteria is at its cap and has entries, the loop only waits for one of
            // them. Taking an item from another list would break the cap.
            if (correctCriteriaListIsFull && ear.result != Result.LIST_EMPTY)
            {
                //
                // Attempt 2.
                // The list for the correct criteria is full, so try to wait a short time
                // for one of the entries in the correct list to become available.
                //
                shortWaitForciblyForCorrectDocument();
            }
            else
            {
                //
                // Attempt 3.
                // Get an unused entry from any existing criteria list
                //
                for (final ListLock list : map.values())
                {
                    ear = getAndUseEntry(list, criteria, null, pageCount);
                    if (ear.result == Result.SUCCESS)
                    {
                        if (jiLogManager.isTrace(TRACE_SERVER)) 
                        {
                            jiLogManager.logText(parentId, "Pool: Waited for an item to become free and then used it from a different criteria."); 
                        }
                        return ear.entry.getItem();
                    }
                
                    if (ear.result != Result.LIST_EMPTY)
                    {
                        allOtherListsWereEmpty = false;
                    }
                
                }

                //
                // All lists were checked and nothing was free, so wait
                // for something to become free.
                //
                shortWaitForciblyForAnyDocument();
            }

            
            iterationCount++;
            // When every list was empty, the whole lookup restarts so that creating an item is
            // tried again. iterationCount carries over, so the total number of retries stays
            // bounded.
            if (allOtherListsWereEmpty)
            {    
                if (iterationCount >= MAX_ITERATION_COUNT)
                {
                    throw new PoolException("Pool: After not being allowed to create a new pool item, the pool was found to be empty. Too many retries.");
                }
                
                //
                // If the pool is empty and we couldn't create a new item,
                // we could not provide one to the thread.
                //
                
                //
                // Retry this process.
                //
                return getPoolItemInternal(criteria, pageNumber, pageCount, iterationCount);
            }
            
            // With a 100 ms short wait per round, a pool that stays busy throws after about 50
            // rounds, roughly five seconds plus lock waits.
            if (iterationCount >= MAX_ITERATION_COUNT)
            {
                throw new PoolException("Pool: not empty, but too many retries while waiting for it to become available.");
            }
        }
        while (true);
    }

    private void shortWaitForciblyForAnyDocument()
    {
        _shortWait();
    }

    private void shortWaitForCorrectDocument()
    {
        _shortWait();
    }

    private void shortWaitForciblyForCorrectDocument()
    {
        _shortWait();
    }

    private void shortWaitForCorrectPage()
    {
        _shortWait();
    }

    private void _shortWait()
    {
        try
        {
            // An interrupt is swallowed and the interrupt status is not restored. The caller just
            // retries sooner.
            Thread.sleep(SHORT_WAIT_TIME);
        }
        catch (InterruptedException e)
        {
        }
    }

    private void unlock(final jiPoolJava5Impl.ListLock lockObj, final ReadWrite rw)
    {
        final Lock jlock = rw.getLock(lockObj.lock);
        jlock.unlock();
    }

    private boolean getLock(final jiPoolJava5Impl.ListLock lockObj, final ReadWrite rw)
    {
        boolean gotLock = false; 
        final Lock jlock = rw.getLock(lockObj.lock);
        try
        {
            // Every list lock is tried for a bounded time, so a caller never blocks indefinitely
            // on a list. Timing out or being interrupted returns false.
            gotLock = jlock.tryLock(waitTime(), TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // If was interrupted, return false to force a retry.
        }
        
        return gotLock;
    }

    private long waitTime()
    {
        // The lock wait is capped at 1000 ms and never exceeds the factory's correct-document
        // wait. A document wait of 0 gives a timeout of 0, so tryLock does not wait at all.
        return Math.min(WAIT_TIME, factory.getCorrectDocumentWaitTime());
    }

    private void waitOnExpiring()
    {
        synchronized (EXPIRING)
        {
            try
            {
                final long timeout = waitTime();
                EXPIRING.wait(timeout > 0 ? timeout : SHORT_WAIT_TIME);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    private jiPoolJava5Impl.ListLock getListFor(final jiPoolItemCriteria criteria)
    {
        //
        // Get the entry for a particular criteria list.
        // If there is no entry, create one and return that instead.
        //
        final jiPoolJava5Impl.ListLock newListToUse = new jiPoolJava5Impl.ListLock();
        final jiPoolJava5Impl.ListLock oldListIfPresent =
            map.putIfAbsent(criteria, newListToUse);
        
        //    
        // See if there was a different list present.
        // If not, use the one we created instead of adding an entry to the map.
        //
        final jiPoolJava5Impl.ListLock asImmutable;
        if (oldListIfPresent == null)
        {
            asImmutable = newListToUse;
        }
        else
        {
            asImmutable = oldListIfPresent;
        }

        return asImmutable;
    }
    
    /**
     * @see jiPool#returnToPool(jiPoolItem)            
     */
    @Override
    public void returnToPool(jiPoolItem poolItem)
    {
        // Items the pool did not create are reported and ignored. The check-in count is not
        // incremented for them.
        final jiPoolEntryJava5 entry = itemToEntryMap.get(poolItem);
        if (entry == null)
        {
            jiLogManager.logText(parentId,
                    "Error returning item to pool. Not in itemToEntryMap.");
            jiLogManager.handleException(parentId, new Exception("Error returning item to pool. Not in itemToEntryMap."));
            return;
        }
        
        entry.unUse(false);
        
        checkedIn.incrementAndGet();
        
        synchronized(this)
        {
            notifyAll();
        }
    }

    /**
     * Class that encapsulates a list of entries along with a lock required to control
     * concurrent access to the list.
     */
    static class ListLock
    {
        public final List<jiPoolEntryJava5> list;
        public final ReadWriteLock lock = new ReentrantReadWriteLock();
        
        private ListLock()
        {
            this.list = new ArrayList<jiPoolEntryJava5>();
        }
        
        /**
         * The EXPIRING marker's list is immutable and always empty, so scans of it see LIST_EMPTY
         * and adding to it throws.
         */
        private ListLock(boolean dummyLock)
        {
            this.list = Collections.emptyList();
        }
    }
    
    public enum ReadWrite
    {
        READ, WRITE;
        Lock getLock(final ReadWriteLock lock)
        {
            Lock retVal;
            if (this == READ)
            {
                retVal = lock.readLock();
            }
            else
            {
                retVal = lock.writeLock();
            }
            return retVal;
        }
    }
    
    public static void destroy(boolean  waitForTermination)
    {
        if (INTERNAL_EXECUTOR == null)
            return;

        final ScheduledThreadPoolExecutor executorToShutdown = INTERNAL_EXECUTOR;
        if (waitForTermination)
            INTERNAL_EXECUTOR = null;

        executorToShutdown.shutdownNow();

        while (waitForTermination)
        {
            try
            {
                // Waits without a time limit. An interrupt only repeats the wait.
                waitForTermination = !executorToShutdown.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * @see jiPool#releaseResources()
     */
    @Override
    public void releaseResources()
    {
        //
        // Expire all items, and make a second pass if any entries remain.
        //
        for (final jiPoolItemCriteria criteria : map.keySet())
        {
            expirePoolItems(criteria);
        }

        // A second pass runs because the first can leave entries in lists it could not lock or
        // that were still in use. Entries moved to the null list are freed in the next step.
        if (!itemToEntryMap.isEmpty())
        {
            for (final jiPoolItemCriteria criteria : map.keySet())
            {
                expirePoolItems(criteria);
            }
        }

        final jiPoolJava5Impl.ListLock asImmutable2 = getListFor(NULL_CRITERIA);
        if (getLock(asImmutable2, WRITE))
        {
            try
            {
                for (final jiPoolEntryJava5 entry : asImmutable2.list)
                {
                    entry.releaseResources();
                }
                asImmutable2.list.clear();
            }
            finally
            {
                unlock(asImmutable2, WRITE);
            }
        }

        //
        // All the items should have been released by now.
        //
        if (!itemToEntryMap.isEmpty())
        {
            if (jiLogManager.isTrace(TRACE))
            {
                jiLogManager.logText(parentId,"The global (non-criteria based) map of Pool Entries is not empty when it should be.");
            }
        }

        // The scheduled task is cancelled before the executor is released, so the shared executor
        // keeps no task for a destroyed pool.
        expiryThreadFuture.cancel(false);
        releaseExecutor();
        try
        {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(mbeanName);
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    void disableExpiryForTesting()
    {
        expiryThreadFuture.cancel(false);
    }

    /**
     * Class for expiring entries which have not been used for a 
     * specific amount of idle time.
     * 
     * An entry is expired if it has exceeded a maximum 
     * idle time since last being used.
     * 
     */
    class ExpiryThread
        implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                final Iterator<Map.Entry<jiPoolItemCriteria, ListLock>> it =
                    map.entrySet().iterator();
                
                while (it.hasNext())
                {
                    final Map.Entry<jiPoolItemCriteria, ListLock> entry = it.next();
                    
                    //
                    // Lock the entry for writing.
                    //
                    if (getLock(entry.getValue(), WRITE))
                    {
                        try
                        {
                            // The background pass forces expiry but is not immediate, so entries
                            // are released only once they are ready to remove, and lists keep
                            // their initial count.
                            final boolean empty = expirePoolItems(entry.getKey(), entry.getValue(), false, true, false);
                            // Criteria lists that have emptied are dropped from the map to free
                            // memory. The null-criteria list is always kept, because newEntry, the
                            // release path and the expiry code all fall back to it. The iterator's
                            // remove is applied to the concurrent map while this thread holds the
                            // list's write lock.
                            if (entry.getKey() != NULL_CRITERIA && empty && entry.getValue() != EXPIRING)
                            {
                                // If it's not the all-items list, and it's empty
                                // then we can delete it - get rid of the unused memory.
                                it.remove();
                            }
                        }
                        finally
                        {
                            unlock(entry.getValue(), WRITE);
                        }
                    }
                    else
                    {
                        // A list that stays locked past waitTime() is skipped for this run and
                        // tried again at the next scheduled run.
                        jiLogManager.logText(parentId, () -> "Cannot lock pool whilst trying to expire items.",
                                new jiLogManager.TraceParameter[] {TRACE_NET});
                    }
                }
            }
            catch (Throwable e)
            {
                jiLogManager.handleException(parentId, e);
            }
        }
    }

    /**
     * @see ji.pool.jiPool#expirePoolItems(ji.pool.jiPoolItemCriteria)
     */
    @Override
    public void expirePoolItems(final jiPoolItemCriteria criteria)
    {
        expirePoolItems(criteria, true);
    }
    
    private void expirePoolItems(final jiPoolItemCriteria criteria, boolean retry)
    {
        if (criteria == null)
            return;

        boolean success;
        // Swapping in the shared EXPIRING marker makes getPoolItemInternal spin in waitOnExpiring
        // for this criteria instead of taking entries from a list that is being emptied. Unless
        // another thread already holds the marker, every path below must either remove the marker
        // or put the old list back, or requests for this criteria wait forever.
        final ListLock old = map.replace(criteria, EXPIRING);
        if (old == EXPIRING)
        {
            // Another thread is already expiring this criteria and will remove or replace the marker.
            return;
        }

        if (old != null)
        {
            // The first pass neither waits nor forces, so entries in use are skipped. The retry
            // waits for them to change, up to the ten-minute limit set inside.
            success = expirePoolItems(criteria, old, false, false, true);
            if (!success && retry)
            {
                // Retry this criteria.
                success = expirePoolItems(criteria, old, true, false, true);
            }
        }
        else
        {
            // A null result means no list was mapped, and the replace inserts nothing in that
            // case, so there is nothing to expire and nothing to restore.
            success = true; // Already expired, no-one else can use this
        }

        if (success)
        {
            map.remove(criteria, EXPIRING);
        }
        else
        {
            // The conditional replace puts the old list back only if the marker is still there, so
            // a list that another thread has installed for this criteria in the meantime is not
            // overwritten.
            map.replace(criteria, EXPIRING, old);
        }

        // Wakes threads blocked in waitOnExpiring so they look the criteria up again straight away
        // instead of waiting out the full waitTime().
        synchronized (EXPIRING)
        {
            EXPIRING.notifyAll();
        }
    }

    private boolean expirePoolItems(final jiPoolItemCriteria criteria,
                                     final ListLock lockObj, 
                                     final boolean waitForChange,
                                     final boolean force,
                                     final boolean immediate)
    {
        jiLogManager.logText(parentId, () -> "expirePoolItems (entry): " +
        											criteria.getDocIdCriteria(), 
        											new jiLogManager.TraceParameter[] {TRACE_CACHE});
        
        boolean empty = false;
        
        // If the write lock cannot be taken within waitTime(), nothing is expired and false is
        // returned. The caller then counts this as a failure.
        if (getLock(lockObj, WRITE))
        {            
            try
            {
                final Iterator<jiPoolEntryJava5> it = lockObj.list.iterator();
                // Deadline for waitForChange retries. When immediate is true the deadline is now,
                // so a busy entry is tried only once. Otherwise the limit is 600000 ms after the
                // pass starts.
                final long otherTimeout = System.currentTimeMillis() + (immediate ? 0 : 600000); // 10 mins
                while (it.hasNext())
                {
                    final jiPoolEntryJava5 entry = it.next();
                    boolean retry;
                    do
                    {
                        if (entry.tryToExpire(criteria, force))
                        {
                            // A freed entry with a specific criteria is not destroyed. It moves to
                            // the null-criteria list so it can be reused. If that list is being
                            // expired or cannot be locked, the entry stays where it is.
                            if (criteria != NULL_CRITERIA)
                            {
                                //
                                // Add the entry to the null criteria list, but only
                                // if we aren't already expiring for the null criteria, and
                                // if we can lock that list.
                                //
                                final jiPoolJava5Impl.ListLock nullCriteriaList =
                                    getListFor(NULL_CRITERIA);
                                // Another EXPIRING check is needed here because getListFor would
                                // return the marker. Adding to the marker's immutable empty list
                                // would throw.
                                if (nullCriteriaList != EXPIRING)
                                {
                                    if (getLock(nullCriteriaList, WRITE))
                                    {
                                        try
                                        {
                                            nullCriteriaList.list.add(entry);
                                            it.remove();
                                        }
                                        finally
                                        {
                                            unlock(nullCriteriaList, WRITE);
                                        }
                                    }
                                }
                            }
                            else if (lockObj.list.size() == 1 && entry.getUsageCount() > 0 && itemToEntryMap.size() == 1)
                            {
                                // We're trying to expire the last item.
                                if (entry.isReadyToRemove())
                                {
                                    entry.releaseResources();                           
                                    entry.getItem().initCriteria(NULL_CRITERIA);
                                }
                            }
                            else if (!immediate && lockObj.list.size() <= factory.getInitialCount())
                            {
                                // Do nothing
                            }
                            else if (immediate || entry.isReadyToRemove())
                            {
                                //
                                // Remove the entry from the pool and release it.
                                //
                                itemToEntryMap.remove(entry.getItem());
                                it.remove();
                                entry.releaseResources();
                            }
                            // Wakes waiters on this pool's monitor, such as the 20 ms wait below
                            // in another expiry pass, because an entry may have changed state.
                            synchronized (this) 
                            { 
                            	notifyAll(); 
                            }
                            break;
                        }
                        else if (waitForChange)
                        {
                            //
                            // Keep retrying while the entry still has this criteria
                            // and the timeout has not passed.
                            //
                            retry = entry.getCriteria().equals(criteria) &&
                                    System.currentTimeMillis() < otherTimeout;
                            if (retry)
                            {
                                try
                                {
                                    synchronized(this)
                                    {
                                        wait(20);
                                    }
                                }
                                catch (InterruptedException e)
                                {
                                    // Ignore and retry the loop
                                }
                            }
                            else
                            {
                                if (jiLogManager.isTrace(TRACE_CACHE))
                                {
                                    jiLogManager.logText(
                                            parentId,
                                            "Unexpected change of criteria in locked list or timeout waiting to expire.");
                                }
                            }
                        }
                        else
                        {   
                            retry = false; // Failed to deal with it
                        }
                    }
                    while (retry);
                }
                
                // The result reports whether the list is now empty, not whether every entry was
                // expired. A list with skipped entries returns false.
                empty = lockObj.list.isEmpty();
            }
            finally
            {
                unlock(lockObj, WRITE);
            }
        }

        jiLogManager.logText(parentId, () -> "expirePoolItems (exit) ", new jiLogManager.TraceParameter[] {TRACE_CACHE});
        return empty;
    }
    
    @Override
    protected Collection<ListLock> getAllListLocks()
    {
        return this.map.values();
    }

    int getNumberOfEntries()
    {
        return itemToEntryMap.size();
    }

	@Override
	public void documentModified(String... docIds) 
	{
		TraceLoggerLocal.log(() -> "jiPoolJava5Impl.documentModified " + Arrays.toString(docIds));
		
    	for (final jiPoolItemCriteria criteria : map.keySet())
    	{
    		// The null list is never expired by document changes, because it holds the unassigned
    		// items shared by all criteria.
    		if (criteria == NULL_CRITERIA)
    			continue;
    		
    		final String critDocId = criteria.getDocId();
    		if (critDocId == null)
    			continue;
    		
    		boolean expire = false;
    		for (final String docId : docIds)
    		{
    			// contentEquals throws if any docIds element is null.
    			expire = critDocId.contentEquals(docId);
    			if (expire)
    				break;
    		}
    		if (expire)
    		{
                expirePoolItems(criteria);
    		}
    	}
	}
}
