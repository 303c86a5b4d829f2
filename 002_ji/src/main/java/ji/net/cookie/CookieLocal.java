package ji.net.cookie;

public class CookieLocal {
		
		/**
		 * Each thread holds its own cookie string, so a pooled thread keeps its value until
		 * removeThreadCookies is called.
		 */
		private static ThreadLocal<String> cookiesLocal = new ThreadLocal<String>();
		

		/** 
		 * Stores cookies who are set by server
		 *  to be resent to the server in the next call 
		 */
		public static void setThreadCookies(String cookie) {
			cookiesLocal.set(cookie);
		}
		
		/** 
		 * remove cookies from the thread local  
		 */
		public static void removeThreadCookies() {
			cookiesLocal.remove();
		}

		/** 
		 * fetch any cookies retrieved from server ready to send them back 
		 */
		public static String getThreadCookies() {
			// Returns null when this thread has set nothing or the value was removed.
			return cookiesLocal.get();
		}
}
