/*
 * Sets up a document repository registered under "url" with the base class. It builds a regex
 * handler for the document URL prototype from the inherited configProperties, seeded with internal
 * prototype entries. It then creates the document manager that getRepositoryDocumentManager
 * returns. If the manager cannot be built, the failure is logged and rethrown, so construction
 * fails.
 */
package ji.server.repository;

import com.ibm.dv.server.ViewOnePlatformService;

import ji.logging.jiLogger;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.server.repository.prototype.PrototypeSetupValidator;
import ji.streamer.cache.CacheAffectingPrototype;
import ji.streamer.servlet.DocInfoManager;
import ji.util.CustomProtocolHandlerCache;
import ji.util.jiCaseInsensitivePropertyMap;

import valritor.logging.jiLogManager;

public class URLRepositoryResourceFactory extends jiRepositoryResourceFactoryBase {

	private final RepositoryDocumentManager documentManager;
	private static final boolean DEBUG = false ;

	public URLRepositoryResourceFactory(String parentId, jiCaseInsensitivePropertyMap properties, jiLogger baseLogger, ViewOnePlatformService theService, DocInfoManager theInfoManager, CustomProtocolHandlerCache customProtocolHandlerCache) throws Exception {
		super("url", parentId, properties, baseLogger);

		// The message is written only when network tracing is on and a logger was supplied.
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) && baseLogger != null ) {
			baseLogger.log("Using URL based document repository");
		}

		MultiplePrototypeRegexHandler docUrlHandler = new MultiplePrototypeRegexHandler(configProperties, CacheAffectingPrototype.DOC_URL_PROTOTYPE.getKey(), PrototypeSetupValidator.createInternalPrototypeEntries(CacheAffectingPrototype.DOC_URL_PROTOTYPE),  baseLogger);
		
		// The exception is logged and rethrown unchanged, so the caller still sees the original
		// cause.
		try {
			documentManager = new jiDefaultURLRepositoryDocumentManager(parentId, configProperties, theService, theInfoManager, docUrlHandler, baseLogger, customProtocolHandlerCache);
		} catch (Exception e) {
			// baseLogger may be null, and then the failure is not logged.
			if ( baseLogger != null ) {
				baseLogger.log("Failure setting up URL based document repository: " + e.getMessage());
			}
			throw e;
		}
	}

	@Override
	public RepositoryDocumentManager getRepositoryDocumentManager() {
		return documentManager;
	}

}
