/*
 * Remembers, per document id and user hash, whether a user authenticated for a document. Request
 * threads record and look up results through a concurrent map. A daemon thread started in the
 * constructor periodically drops entries whose timestamp is older than the timeout. Both lookups
 * derive the key from manager.getUniqueUserHash, so without a manager nothing is stored or found.
 * releaseResources() stops the thread, waits for it and empties the map.
 */
package ji.streamer.servlet;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.logging.jiLogger;
import ji.server.repository.RepositoryDocumentManager;
import ji.streamer.client.DocumentRequest;

import valritor.logging.jiLogManager;

/**
 * Caches authentication results per document and user; a background thread
 * expires them after the authentication timeout so you have to re-authenticate.
 */
public class AuthenticatedCookies
{
   /**
    * A concurrent map lets the expiry thread remove entries through its values iterator while
    * request threads read and write without extra locking.
    */
   private final ConcurrentMap<AuthKey, AuthCookieResult> cookies = new ConcurrentHashMap<AuthKey, AuthCookieResult>();
   private final AuthExpiryThread authExpiryThread;
   private final long authenticationTimeout;
   private final RepositoryDocumentManager manager;
   private final jiLogger logger;
   
   /**
    * Map key pairing the document id with the user hash. Either part may be null, and a null part
    * only equals another null part.
    */
   private static class AuthKey
   {
      private final String docId;
      private final String userHash;
      private final int hashCode;

      private AuthKey(final String docId, final String userHash)
      {
         this.docId = docId;
         this.userHash = userHash;

         // The hash is computed once because both fields are final. For example, two null parts
         // give 31 * (31 * 1 + 0) + 0 = 961.
         final int prime = 31;
         int result = 1;
         result = prime * result + ((docId == null) ? 0 : docId.hashCode());
         result = prime * result + ((userHash == null) ? 0 : userHash.hashCode());
         this.hashCode = result;
      }

      @Override
      public int hashCode()
      {
         return hashCode;
      }

      @Override
      public boolean equals(final Object obj)
      {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         final AuthKey other = (AuthKey)obj;
         if (docId == null)
         {
            if (other.docId != null)
               return false;
         }
         else if (!docId.equals(other.docId))
            return false;
         if (userHash == null)
         {
            if (other.userHash != null)
               return false;
         }
         else if (!userHash.equals(other.userHash))
            return false;
         return true;
      }
   }
   
   /**
    * The timeout is in milliseconds, because the expiry thread compares it with differences of
    * System.currentTimeMillis().
    */
   public AuthenticatedCookies(final long authenticationTimeout, final RepositoryDocumentManager manager, final String backgroundThreadNameSuffix, final jiLogger logger)
   {
      this.authenticationTimeout = authenticationTimeout;
      this.manager = manager;
      this.logger = logger;

      // check at least every 30 seconds to see if we have any stale auth cookies
      final int sleep = (int)Math.min(30000, authenticationTimeout / 2);
      // The scan interval is min(30000, timeout / 2). For example, a 10000 ms timeout scans every
      // 5000 ms, and a 120000 ms timeout scans every 30000 ms.
      authExpiryThread = new AuthExpiryThread(sleep, backgroundThreadNameSuffix);
      // As a daemon, the expiry thread does not keep the JVM running.
      authExpiryThread.setDaemon(true);
      authExpiryThread.start();
   }
   
   private class AuthExpiryThread extends Thread
   {
      private final AtomicBoolean finished = new AtomicBoolean();
      private final int sleep;

      public AuthExpiryThread(final int sleep, String backgroundThreadNameSuffix)
      {
         super("AuthExpiryThread " + backgroundThreadNameSuffix);
         this.sleep = sleep;
      }

      @Override
      public void run()
      {
         // Each pass removes stale entries and then waits on this thread object's monitor for up
         // to the scan interval. finish() uses the same monitor, so it can wake the thread early.
         while (!finished.get())
         {
            try
            {
               final Iterator<AuthCookieResult> values = cookies.values().iterator();
               while (values.hasNext())
               {
                  final AuthCookieResult value = values.next();
                  // The clock is read per entry, so a long pass still judges each entry against
                  // the current time.
                  final long now = System.currentTimeMillis();
                  if (now - value.getTimestamp() > authenticationTimeout)
                  {
                     values.remove();
                  }
               }
               
               synchronized(this)
               {
                  wait(sleep);
               }
            }
            catch (InterruptedException e)
            {
               // ignored
            }
            catch (Throwable e)
            {
               // Any other error is only logged and the loop carries on, so one bad pass does not
               // stop expiry.
               log("Exception whilst expiring authenticated cookies: " + e.getMessage());
            }
         }
         log(getName() + " thread finished.");
      }
      
      /**
       * Setting the flag and calling notifyAll end the wait, so the loop rechecks the flag without
       * sleeping out the full interval.
       */
      public synchronized void finish()
      {
         log(getName() + " thread is finishing.");
         finished.set(true);
         notifyAll();
      }
      
      private void log(final String message)
      {
         // Messages are written only when streamer tracing is enabled.
         if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER))
         {
            logger.log(message);
         }
      }
   }
   
   /**
    * setAuthenticated also refreshes the timestamp, so an updated result starts a new expiry
    * period.
    */
   public static class AuthCookieResult
   {
      private boolean authenticated;
      private long timestamp;
      
      public AuthCookieResult(final boolean authenticated)
      {
         this.timestamp = System.currentTimeMillis();
         this.authenticated = authenticated;
      }
      
      public void setAuthenticated(final boolean authenticated)
      {
         this.timestamp = System.currentTimeMillis();
         this.authenticated = authenticated;
      }

      public boolean isAuthenticated()
      {
         return authenticated;
      }

      public long getTimestamp()
      {
         return timestamp;
      }
   }

   /**
    * The stored result's age is not checked here, so an entry past the timeout can still be
    * returned until the next expiry pass removes it. Returns null when there is no manager or no
    * entry.
    */
   public AuthCookieResult getAlreadyAuthenticated(final DocumentRequest request)
   {
      if (manager ==  null)
      {
         return null;
      }
      
      final String userHash = manager.getUniqueUserHash(request);
      final AuthKey key = new AuthKey(request.getDocumentId(), userHash);
      return cookies.get(key);
   }

   public void addAuthenticationResult(final DocumentRequest request, final boolean authenticated)
   {
      if (manager ==  null)
      {
         return;
      }
      final String userHash = manager.getUniqueUserHash(request);
      final AuthKey key = new AuthKey(request.getDocumentId(), userHash);
      final AuthCookieResult result = new AuthCookieResult(authenticated);
      // If an entry already exists, it is updated in place instead of being replaced, which
      // refreshes its timestamp.
      final AuthCookieResult previous = cookies.putIfAbsent(key, result);
      if (previous != null)
      {
         previous.setAuthenticated(authenticated);
      }
   }

   /**
    * The thread is joined before the map is cleared, so no expiry pass runs on the emptied map. An
    * interrupt during join is ignored and the map is still cleared.
    */
   public void releaseResources()
   {
      authExpiryThread.finish();
      try
      {
         authExpiryThread.join();
      }
      catch (InterruptedException e)
      {
         // ignored
      }

      cookies.clear();
   }
}
