package ji.streamer.servlet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import valritor.logging.jiLogManager;

/**
 * Store for ajax client info objects. The getAjaxClientInfo also touches
 * the objects it returns, so they are not expired while in use.
 */
public class AjaxClientStoreImpl implements AjaxClientStore {

    private static final boolean DEBUG = false;

    private final StoreMap store = new StoreMap();
    
    /**
     * A key mapped to null means one request has reserved the key and is waiting for a client ID.
     * Every access is guarded by synchronized(pending) so that wait and notifyAll work.
     */
    private final Map<String, PendingEntry> pending = new HashMap<>();
    
    private long expiryTime; // maximum time that a client lives unused
    private String parentId; // just for logging
    private long checkFrequency; // how often do we check?
    private final ClientStoreExpiryThread expiryThread = new ClientStoreExpiryThread();
    private boolean logUsage;


    /**
     * New store
     * 
     * @param parentId for diagnostics
     * @param expiryInterval minimum time client info can get purged if unused in ms 
     * @param logging whether to log the store usage
     */
    public AjaxClientStoreImpl(String parentId, long expiryInterval, boolean logging) {
        this.parentId = parentId;
        this.expiryTime=expiryInterval;
        // The store is checked four times per expiry interval, but never more often than once a
        // second. An expiry interval of 60000 ms gives a check every 15000 ms.
        this.checkFrequency=expiryTime/4L;
         //at least every second.
        if (checkFrequency<1000L) checkFrequency=1000L; 
        expiryThread.setName("AjaxClientStore.expiry.monitor."+parentId);
        expiryThread.setDaemon(true);
        expiryThread.start();
        this.logUsage=logging;
    }

    /**
     * Return the ajax client info object for this client, or null if there is none.
     * 
     * @param clientId the client ID, maybe null if there isnt a solid one, like in the case of ping.
     * @param key a UUID-like identifier for the tab or document.
     * @return ajax client info
     */
    public AjaxClientInfo getAjaxClientInfo(String clientId, String key) {
        AjaxClientInfo info=null;

        if (key == null) return info;

        // Without a client ID, the caller waits up to about 2 s for createNewClientInfo to
        // register one for this key. wait() releases the lock, so that registration can proceed.
        if (clientId==null) {
            // wait for a pending client ID registered for this key; if there is
            // none, reserve the key so concurrent requests wait for each other.
            synchronized(pending) {
                
                purge(pending);
                
                long startTime= System.currentTimeMillis();
                try {
                    int waitTime=2000;
                    while (pending.containsKey(key) && pending.get(key)==null && (System.currentTimeMillis()-startTime<waitTime)) { // wait 2 sec
                        pending.wait(900);
                    }
                    PendingEntry entry=pending.get(key);
                    if (entry!=null) clientId=entry.getClientId();

                    // Reserving the key with null makes later requests for the same key wait
                    // instead of returning at once.
                    if (clientId == null) {
                        // no client ID registered for this key; reserve it.
                        pending.put(key, null);
                    }
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
            if (clientId == null) {
                return info;
            }
            
            if (logUsage) jiLogManager.logText(parentId, "AjaxClientStore - registered new client "+clientId);

        }
        
        // we have the clientId, now lets try to fetch info and lease
        info= store.get(clientId);
        // touch it
        if (info!=null) {
            if (logUsage) jiLogManager.logText(parentId, "AjaxClientStore - client used "+info);
            info.touch();
        } else if (logUsage) {
            jiLogManager.logText(parentId, "AjaxClientStore - no client registered for "+clientId+"/"+key);
        }

        return info;
    }

    public boolean isValidClientId(String clientId, String key) {

        AjaxClientInfo info = getAjaxClientInfo(clientId, key);
        
        if (info != null) {
            info.touch();
            return true;
        }
        
        return false;
    }

    /**
     * Null reservations are skipped and never expire here; they are removed only when
     * createNewClientInfo overwrites the key.
     */
    private void purge(Map<String, PendingEntry> pending) {
        Iterator<PendingEntry> iterator = pending.values().iterator();
        while (iterator.hasNext()) {
            PendingEntry entry=iterator.next();
            if (entry==null) continue;            
            if (entry.getExpiry()<System.currentTimeMillis()) iterator.remove();
        }
    }
    
    /**
     * Create new ajax client info
     * @param key a UUID-like identifier for the tab or document.
     */
    public AjaxClientInfo createNewClientInfo(String key) {
        // create entry for ajax client in the store. If you don't call this, getAjaxClientInfo will not work.
        String clientId=UUID.randomUUID().toString();
        
        if (logUsage) jiLogManager.logText(parentId, "AjaxClientStore - creating client info: "+clientId);
        
        // The client info is stored before the pending entry is published, so woken waiters always
        // find it in the store.
        AjaxClientInfo info = store.createClientInfo(clientId);
            
        synchronized(pending) {
            // The key-to-client mapping is held for 5 s. notifyAll wakes any getAjaxClientInfo
            // call that is waiting on this key.
            pending.put(key, new PendingEntry(System.currentTimeMillis()+5000, clientId));
            pending.notifyAll();
        }
        return info;
    }

    /**
     * Remove client info.
     * @param ajaxClientId the client ID.
     */
    public void removeClientInfo(String ajaxClientId) {
        AjaxClientInfo info = store.remove(ajaxClientId);
        if (logUsage) jiLogManager.logText(parentId, "AjaxClientStore - removing client info: "+ajaxClientId+"; info removed = "+info);
    }

    private void purgeExpired() {
        long now=System.currentTimeMillis();
        store.purgeExpired(now);
    }

    private static class PendingEntry {
        long expiry;
        String clientId;
        public PendingEntry(long expiry, String clientId) {
            this.expiry=expiry;
            this.clientId=clientId;
        }
        
        public String getClientId() {
            return clientId;
        }
        
        /**
         * @return the expiry
         */
        public long getExpiry() {
            return expiry;
        }
        
        
    }
    
    /**
     * Thread that periodically purges expired client infos.
     */
    private class ClientStoreExpiryThread extends Thread {

        /**
         * Constructor.
         */
        ClientStoreExpiryThread() {
            super();
        }

        /**
         * Runnable.run implementation.
         */
        @Override
        public void run() {

            while (true) {
                try {
                    Thread.sleep(checkFrequency);
                } catch (InterruptedException ie) {
                    // releaseResources interrupts the thread, and that ends the loop.
                    break;
                }
                purgeExpired();
            }
        }
    }

    public void releaseResources() {
        expiryThread.interrupt();
        store.clear();
    }
    
    private final class StoreMap {
        private final ConcurrentMap<String, AjaxClientInfo> store=new ConcurrentHashMap<>();

        public AjaxClientInfo get(String key) {
            return store.get(key);
        }
        public AjaxClientInfo remove(String key) {
            return store.remove(key);
        }        
        public void clear() {
            store.clear();
        }
    
        public void purgeExpired(long now) {

            // A snapshot of the keys is taken so the entries can be removed while iterating. Each
            // entry is read again, so an entry touched or removed meanwhile is handled by its
            // current state.
            String[] keys=store.keySet().toArray(new String[store.size()]);
            
            AjaxClientInfo testInfo;
            for (String key : keys) {
                testInfo=store.get(key);
                if (testInfo!=null && testInfo.getLastUsed()+expiryTime<now) {
                    if (logUsage) jiLogManager.logText(parentId, "AjaxClientStore expiring - "+testInfo);
                    store.remove(key);
                }
            }            
        }
        
        public synchronized AjaxClientInfo createClientInfo(String ajaxClientId) { 
            AjaxClientInfo info=new AjaxClientInfo(ajaxClientId);
            store.put(ajaxClientId, info);
            return info;            
        }
        
    }    
    
}
