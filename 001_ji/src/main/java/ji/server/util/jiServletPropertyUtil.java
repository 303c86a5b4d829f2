package ji.server.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import ji.logging.jiLogger;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiNameValue;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Property utility, reads properties from the master defaults file or the new "<i>servleturl</i>.properties"
 * This class can set properties from another servlet's configuration.
 *
 */
public class jiServletPropertyUtil {
	
	/**
	 *  
	 *  The default rendering DPI to use when rendering documents.
	 */
	public static final int DEFAULT_VECTOR_DOCUMENT_RENDER_DPI  = 300;
	public static final int DEFAULT_VECTOR_DOCUMENT_PRINT_DPI  = 300;
	public static final int DEFAULT_VECTOR_DOCUMENT_OFFICE_MIN_DPI  = 200;
	
	// DO NOT CHANGE THESE VALUES UNLESS YOU KNOW WHAT YOU ARE DOING!
	public static final int MAX_VECTOR_DOCUMENT_DPI  = 1200;  	
	public static final int MIN_VECTOR_DOCUMENT_DPI  = 50;  	 	

    /**
     * Reads the configuration properties for the specified servlet, lower-cases the property names
     * and applies any overrides supplied as JVM system properties.
     * @param servletName function name used for JVM overrides and error handling
     * @param servlet servlet initialised by the servlet container calling <CODE>init(ServletConfig sc)</CODE>
     * @param assumeUTF8 if <CODE>true</CODE>, property file read using UTF-8.
     * @param logger logger to use. Can be <Code>null</Code>
     * @param jiConfigDir local configuration directory or <CODE>null</CODE>
     * @return the list of properties.
     * @throws PropertyLoadException 
     */
    public final static jiCaseInsensitivePropertyMap retrieveConfigurationProperties(String servletName,
        HttpServlet servlet, boolean assumeUTF8,
        jiLogger logger, final String jiConfigDir) throws PropertyLoadException {
        
        // The file name comes from the container's servlet name, while servletName is used only
        // for JVM overrides and error reporting, so the two can differ.
        final String propFilePath = servlet.getServletName() + ".properties"; //$NON-NLS-1$
        final jiParameterConfig initParams = new jiParameterConfig( servlet.getServletConfig(), 
        	assumeUTF8);
        final ServletContext context = servlet.getServletContext();
        // Need to lowercase all the configuration property names 
        jiCaseInsensitivePropertyMap config = new jiCaseInsensitivePropertyMap();
        // jiProperties writes through to config, so whatever retrieveProperties loads lands in the
        // map returned below.
        final jiProperties properties = new jiProperties( config );
        jiPropertyUtil.retrieveProperties( properties, initParams, context, jiConfigDir,
            propFilePath, logger, servletName);
        
        // Iterate and change property names to lowercase.
        List propertyNamelist = new ArrayList(config.keySet());
        // The keys are copied to a list first because removing and re-putting while iterating over
        // keySet directly would fail with a concurrent modification error.
        for (int i = 0; i < propertyNamelist.size(); i++) {
        	String name = (String)propertyNamelist.get(i);
        	// Removing before putting matters when the name is already lower case: the value is
        	// put straight back under the same key and is not lost.
        	Object value = config.remove(name);
        	config.put(jiBaseUtil.toLowerCase(name), value);
        }
        
		//Process server init logging
		String value = config.getProperty("traceserverinit");
		// Only the exact lower-case string "false" turns init tracing off; "False" or any other
		// value leaves the default alone.
		if ( value != null && value.equals("false") ) { //$NON-NLS-1$
			jiLogManager.setServerInitDefaultValue(false);
		}
		//Overwrite with JVM supplied values, if any 
		overrideWithJVMSuppliedConfiguration(servletName, logger, config);
				
		// This runs after the JVM overrides, so a system property override can also switch on
		// ignorejicheck. Presence alone is enough: any value, even "false", sets the system
		// property to "true".
		try {
			if (config.get("ignorejicheck") != null){
           		System.setProperty("ignorejicheck", "true");            		
            }
		} catch (Exception e) {
			jiLogManager.handleException(servletName, e);
		}
        
        return(config);
    }
    
    
    
    /**
     * Overrides our class produced configured properties with those set as JVM system properties for this function
     * Note, these must follow the naming convention for the property, but with com.ibm.dv.servlet.<function>
     * and the JVM system properties are not case sensitive.
     * If no such properties are set, the -D<function>.config system property is used instead.
     * @param servletName function name
     * @param logger to log details
     * @param config what we currently have as configured for this function
     */
    @SuppressWarnings("rawtypes")
	static void overrideWithJVMSuppliedConfiguration(String servletName, jiLogger logger, jiCaseInsensitivePropertyMap config) {
    	// The prefix is lower-cased so that matching against system property names ignores case.
    	// For servletName "Search" the prefix is "com.ibm.dv.servlet.search.".
    	String comp = jiBaseUtil.toLowerCase("com.ibm.dv.servlet."+servletName+".");
    	int compLength = comp.length();
    	Properties sysProps = System.getProperties();
    	Properties configHolder = new Properties();
    	Iterator it = sysProps.entrySet().iterator();
    	while (it.hasNext()){
    		Map.Entry entry = (Map.Entry) it.next();
    		// Only the key is lower-cased for the test; substring then cuts the prefix length off
    		// the original key, which keeps the property's own case until the put below
    		// lower-cases it.
    		if (jiBaseUtil.toLowerCase(entry.getKey().toString()).startsWith(comp)){  
    			configHolder.put(entry.getKey().toString().substring(compLength), entry.getValue());
    		}
    	}
    	// The prefixed system properties and the <function>.config string are mutually exclusive:
    	// a single prefixed property makes the .config string be ignored completely.
    	if (configHolder.size()>0){
        	Iterator it1 = configHolder.entrySet().iterator();
    		while (it1.hasNext()){
        		Map.Entry newentry = (Map.Entry) it1.next();
        		config.put(newentry.getKey().toString().toLowerCase(), newentry.getValue().toString());
    		}
    	} else {
    		//Use -D<function>.config param if JVM supplied values have not been supplied
    		String jvmParmString = System.getProperty(servletName+".config");
    		//Reporting of features is only to trace log and only if trace is on
    		final boolean doTrace = logger != null && jiLogManager.isServerInitTracing();
    		// Each "|" separated token becomes one name=value pair. StringTokenizer skips empty
    		// tokens, so "a=1||b=2" gives two overrides.
    		if(null != jvmParmString) {
    			if(doTrace) {
    				logger.log("Overriding with properties set on system parameters: "+jvmParmString);
    			}
	           	// Example:
           	       //  java  -Dlaunchindex.config="QueuedThreadPool.1.minThreads=6|QueuedThreadPool.1.maxThreads=6|SearchTimeLimit=120000" ...

                StringTokenizer overrideTokens = new StringTokenizer(jvmParmString, "|");
                
                jiNameValue nVPair = null;
                while(overrideTokens.hasMoreTokens()) {
                    nVPair = new jiNameValue(overrideTokens.nextToken());
                    
                    // Keep record
                    config.put((nVPair.getName()).toLowerCase(), nVPair.getValue());
                    if(doTrace) {
                    	logger.log("System parameter override: "+nVPair);
                    }
                    
                }		
    		}
    		
    	}
    }
    

    

    /**
     * Ensures that the properties in the parameter map "params" are added to the parameter table "props", allowing for "default" prefix.
     * @param props table we are updating
     * @param params Map of properties to be merged with props
     * @param source (for tracing) describes properties file we found
     * @param logger logger
     * @param traceOn properties are only merged when this is true
     * @param functionName 
     * @param textStr prefix
     */
    @SuppressWarnings( {"unchecked" })
    public final static void internalSetProperties( Map<String, Object> props, Map<String, Object> params, String source,jiLogger logger, boolean traceOn,
            String functionName, String textStr){
       // When traceOn is false nothing is merged at all, not merely left untraced.
       if(traceOn && params != null){
          Iterator iter = null;
          String key = null;
          String localName=null;
          iter = params.keySet().iterator();
          while(iter.hasNext()) {
             key = (String) iter.next();            		 
             localName=jiPropertyUtil.getLocalParamName(key,functionName,textStr);
             setDefault(props, localName, (String) params.get(key), "Parent", source, logger );
          }
       }
    }	
	
 
    /**
     * Only adds a key that is missing, so values already in props always win over the defaults
     * passed in. The key is lower-cased with Locale.ENGLISH so the result does not depend on the
     * platform locale.
     */
    public final static void setDefault(Map<String, Object> props, String key, String value, String parent, String source, jiLogger logger ){
       final boolean doTrace = logger != null && jiLogManager.isServerInitTracing();
        String keyLC = key.toLowerCase(Locale.ENGLISH);
        // jiPropertyUtil ensures that all keys are lower case. Just to be sure we ensure that below - setDefault is called from other classes
        if(!props.containsKey(keyLC)){
           props.put(keyLC, value);
           // only do the trace if actually adding something
           if(doTrace){
              //log what we added and where
              logger.log(parent+" property added in "+source+":  "+key+"="+value ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
           }
        }
     }
    
    
    /**
     * Takes the passed in DPI and normalises it such that it is a multiple of 50. 
     * Allowed user range is MIN_VECTOR_DOCUMENT_DPI to MAX_VECTOR_DOCUMENT_DPI 
     * @param passedInDPI
     * @return normalised DPI
     */
    public static int getNormalizedDocumentDPi(int passedInDPI) {

		// Values are rounded down to a multiple of 50, except that anything from 1175 up becomes
		// 1200 and anything below 75 becomes 50. For example 70 -> 50, 149 -> 100, 1180 -> 1200,
		// and 0 or a negative value -> 50.
		int normalDpi = passedInDPI;
		
		// check min/max values
		if ( normalDpi  < 75 ) {
			normalDpi = MIN_VECTOR_DOCUMENT_DPI;
		} else if (normalDpi  > 1174) {
			normalDpi = MAX_VECTOR_DOCUMENT_DPI;
		} else if (normalDpi % MIN_VECTOR_DOCUMENT_DPI !=0){
               normalDpi -= normalDpi % MIN_VECTOR_DOCUMENT_DPI;			
		}
		return normalDpi;
	}
}
