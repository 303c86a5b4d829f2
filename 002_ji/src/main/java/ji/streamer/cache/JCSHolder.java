/*
 * Lazily obtains one JCS group cache region per holder, named by the constructor argument, and
 * keeps it for later calls. A static flag shared by all holders records that some holder's get has
 * run, so shutDown stops JCS only after that.
 */
package ji.streamer.cache;

import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.GroupCacheAccess;
import org.apache.commons.jcs.access.exception.CacheException;
import org.apache.commons.jcs.engine.behavior.IShutdownObserver;
import org.apache.commons.jcs.engine.control.CompositeCacheManager;

public class JCSHolder {
	
	private GroupCacheAccess<Key,Value> jcs;
	private final String instanceName;
	
	private static boolean jcsLoaded = false;

	public JCSHolder(String instanceName) {
		this.instanceName = instanceName;
	}
	public static void shutDown() {
		if (jcsLoaded) {
			JCS.shutdown();
		}
	}

	public GroupCacheAccess<Key, Value> get() {
		jcsLoaded = true;
		if (jcs == null) {
			try {
				jcs = JCS.getGroupCacheInstance(instanceName);
				CompositeCacheManager.getInstance().registerShutdownObserver(new IShutdownObserver() {
			            public void shutdown() {
			                // nothing to do on shutdown
			            }
			        });				
			} catch (CacheException e) {
				// On failure get returns null, and the next call tries again.
				jcs = null;
			}
		}
		return jcs;
	}
	
}
