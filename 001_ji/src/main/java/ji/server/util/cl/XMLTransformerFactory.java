package ji.server.util.cl;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import ji.logging.jiLogger;

/**
 * Wraps javax.xml.transform.TransformerFactory methods. This helps contain all such calls and the extra init code.
 */
public class XMLTransformerFactory {
	/**
	 * Created eagerly at class load, so the null check in initialiseTransformerFactory never takes
	 * the null branch.
	 */
	private static XMLTransformerFactory transformerFactoryWrapper = new XMLTransformerFactory();
	private TransformerFactory transformerFactory = null;
	
	// Synchronized so that only one TransformerFactory is ever created.
	private final synchronized TransformerFactory getInternalTransformerFactory(jiLogger logger) {
		
		// If creation fails, the field stays null and the next call tries again instead of caching
		// the failure.
		if(transformerFactory == null) {
			transformerFactory = newTransformer(logger);
		}
		else if ( logger != null ) {
			logger.log("Already Created XML TransformerFactory"); //$NON-NLS-1$
		}
	
		return(transformerFactory);

	}
	
	
	/**
	 * Singleton static method to initialize our TransformerFactory instance.
	 * @param logger to log any errors
	 * @return the single instance we are wrapping or NULL if there is a problem.
	 */
	public static final TransformerFactory initialiseTransformerFactory(jiLogger logger) {
		// Every caller gets the same shared factory, so configuration changes made by one caller
		// affect all of them.
		if(transformerFactoryWrapper != null) {
			return(transformerFactoryWrapper.getInternalTransformerFactory(logger));
		}
		
		return(null);
	}
	
	
	/**
	 * Singleton static method
	 * @param logger for error logging
	 * @return the single instance we are wrapping..
	 */
	public static final TransformerFactory getTransformerFactory(jiLogger logger) {
		return(initialiseTransformerFactory(logger));
	}
	
	
	/**
	 * Creates a new Transformer Factory and applies supported security settings
	 * @param logger error logging
	 * @return the TransformerFactory we got
	 */
	private static final TransformerFactory newTransformer(jiLogger logger) {
		TransformerFactory transFactory = null;
		
		try {
			transFactory = TransformerFactory.newInstance();
			
			// Restrict external access by the transformer.
			setFeature(transFactory,XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// An empty string allows no protocols, so external DTDs cannot be fetched during
			// transformation.
			setAttribute(transFactory, XMLConstants.ACCESS_EXTERNAL_DTD,"");
			// Likewise, no protocol is allowed for loading external stylesheets through import or
			// include.
			setAttribute(transFactory, XMLConstants.ACCESS_EXTERNAL_STYLESHEET,"");
		}
		catch(TransformerFactoryConfigurationError e) {
			if(logger != null) {
				logger.log("Unable to create XSL transformer factory: "+e.getMessage()); //$NON-NLS-1$
			}
		}
		catch(Throwable t) {
			 // Report on stderr as well as the log.
			 String msg = "Could not create XML TransformerFactory";
			 System.err.println(msg);
			 t.printStackTrace();
			 if(logger != null) {
				 logger.log(msg);
			 }
		 }
		
		
		
		// Returns null when newInstance failed. If a later setting failed, the factory is still
		// returned, possibly only partly restricted.
		return(transFactory);
	}
	
	
	/** 
	 * A helper method used to set the Transformer Factory feature - but will avoid throwing an Exception.
	 * @param transformerFactory
	 * @param featureName
	 * @param state
	 */
	private static void setFeature(TransformerFactory transformerFactory, 
			String featureName, boolean state)
	{
		try {
			// An unsupported feature is reported on stdout and skipped, so the factory is still
			// returned.
			transformerFactory.setFeature(featureName, state);
		}
		catch (TransformerConfigurationException tce) {
			System.out.println("Unsupported Transformer feature: "+featureName);
		}
	}
	
	/** 
	 * A helper method used to set the Transformer Factory attribute - but will avoid throwing an Exception.
	 * @param transformerFactory
	 * @param attr
	 * @param value
	 */
	private static void setAttribute(TransformerFactory transformerFactory, 
			String attr, String value){
		try {
			transformerFactory.setAttribute( attr, value );
			
		} catch(IllegalArgumentException iae) {
			System.out.println("Unsupported Transformer attribute: "+attr);
		}
	}
	
}
