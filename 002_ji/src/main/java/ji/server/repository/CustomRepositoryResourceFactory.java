/*
 * Declares a factory extension whose single method builds a jiRepositoryResourceFactory from an
 * instance name, a configuration string and map, a logger, the platform service, a document info
 * store and a protocol handler cache, and may throw any Exception.
 */
package ji.server.repository;

import com.ibm.dv.server.ViewOnePlatformService;

import ji.logging.jiLogger;
import ji.streamer.servlet.DocInfoManager;
import ji.util.CustomProtocolHandlerCache;
import ji.util.jiCaseInsensitivePropertyMap;

public interface CustomRepositoryResourceFactory extends jiRepositoryResourceFactory {

	jiRepositoryResourceFactory initRepositoryResourceFactory (String instance, String config, jiCaseInsensitivePropertyMap config1, jiLogger logger, ViewOnePlatformService viewonePlatformService, DocInfoManager docInfoStore, CustomProtocolHandlerCache protocolhandlerCache) throws Exception ;
	
}
