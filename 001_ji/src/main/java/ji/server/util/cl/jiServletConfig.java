package ji.server.util.cl;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import ji.util.jiIteratorAsEnumeration;

import valritor.util.jiBaseUtil;

/**
 * A ServletConfig built from an inherited property map or from an existing config, with keys
 * lower-cased and function prefixes stripped. Lookups fall back to the parent properties.
 */
public class jiServletConfig implements ServletConfig {
	private Map<String, Object> servletConfigProps;
    private ServletContext servletContext;
    private Map<String, Object> parentProperties;
    private String functionName;
    private String functionAlias;
    private String servletName;

	/**
	 * Used to create a new ServletConfig based on properties to inherit.
	 * 
	 * Intended to be used for when a servlet needs to create another servlet, 
	 * and can't access the old ServletConfig
	 * 
	 * @param props the parent's List of properties
	 * @param servletName
	 * @param functionName
	 * @param sc
	 * @param parentProperties
	 */
	public jiServletConfig(Map<String, Object> props,
			String servletName,
			String functionName,
			ServletContext sc, Map<String, Object> parentProperties) {
		// sc is null here, so the private constructor reads parentProperties, which must not be
		// null.
		this(props, servletName, functionName, null, (ServletConfig) null, sc, parentProperties);
	}

	public jiServletConfig(Map<String, Object> props,
			String servletName,
			String functionName,
			String functionAlias,
			ServletContext sc, Map<String, Object> parentProperties) {
		this(props, servletName, functionName, functionAlias, (ServletConfig) null, sc, parentProperties);
	}

	/**
	 * Used when we are working on our child function and its parent and want the option of fall back to use the parent's properties.
	 * 
	 * However the parent's properties must have matching keys for this to be used.
	 * 
	 * @param functionName
	 * @param sc
	 * @param parentProperties
	 */
	public jiServletConfig(String functionName,
			ServletConfig sc, Map<String, Object> parentProperties) {
		// sc must not be null, because its name and context are read before delegation.
		this(null, sc.getServletName(), functionName, null, sc, sc.getServletContext(), parentProperties);
	}
	
	public jiServletConfig(String functionName, String functionAlias, ServletConfig sc, Map<String, Object> parentProperties) {
		this(null, sc.getServletName(), functionName, functionAlias, sc, sc.getServletContext(), parentProperties);
	}
	
	/**
	 * Constructs the jiServletConfig from either a normal ServletConfig or the parent properties
	 * 
	 * @param servletName
	 * @param functionName
	 * @param sc
	 */
	private jiServletConfig(Map<String, Object> props,
			String servletName,
			String functionName,
			String functionAlias, 
			ServletConfig sc, 
			ServletContext servletContext,
			Map<String, Object> parentProperties
			) {
		this.functionName = functionName;
		this.functionAlias = functionAlias;
		this.parentProperties = parentProperties;
		
		// servletConfigProps contains the properties that will be returned from this jiServletConfig object.
		if (props == null)
			this.servletConfigProps = new HashMap<String, Object>();
		else
			this.servletConfigProps = new HashMap<String, Object>(props);
		
		// Add/overwrite the properties that are already in the servletConfigProps 
		// with those from the ServletConfig sc
		
		if(sc == null) { // We don't have a ServletConfig, use the parent props...
			// With neither a ServletConfig nor parentProperties this throws a
			// NullPointerException. A null localName, which happens when functionName is null, is
			// passed to toLowerCase.
			for (String key : parentProperties.keySet()){
				String localName = jiPropertyBaseUtil.getLocalParamName(key, this.functionName, functionAlias);
				servletConfigProps.put(jiBaseUtil.toLowerCase(localName), parentProperties.get(key));
			}
		}			
		else {
			Enumeration e = sc.getInitParameterNames();
			while (e.hasMoreElements()){
				String name =(String) e.nextElement();
				if (name == null) continue;

				String value = sc.getInitParameter(name);
				if (value == null) continue;
				String localName = jiPropertyBaseUtil.getLocalParamName(name, this.functionName, functionAlias);
				// Init parameters overwrite entries copied from props when their keys match after
				// lower-casing.
				servletConfigProps.put(jiBaseUtil.toLowerCase(localName), value);
			}		
		}
		
		this.servletContext = servletContext;
		this.servletName = servletName;
		
		if(functionName != null) {
			// Function instances are told apart by name, for example "viewer.search".
			this.servletName = servletName +"."+ functionName;
		}
	}

	@Override
	public String getInitParameter(String name) {
		String value = null;
		// first, search for the specified function name (eg "search")
		if (functionName != null){
			// "/" is tried before "." so that a slash-qualified key wins when both forms exist.
			// Since stored keys are already prefix-stripped, these lookups only hit keys that were
			// not stripped.
			value = jiPropertyBaseUtil.getString(this.servletConfigProps, (functionName + "/" + name), null); //$NON-NLS-1$
			if (value == null){
				value = jiPropertyBaseUtil.getString(this.servletConfigProps, (functionName + "." + name), null); //$NON-NLS-1$
			}
		}		
		// just search for the param without looking at the function
		if (value == null){
			value = jiPropertyBaseUtil.getString(this.servletConfigProps, name, null);
			if (value == null){
				// parentProperties may be null here, which getString handles by returning the
				// default.
				value = jiPropertyBaseUtil.getString(parentProperties, name, null);
			}
		}

		return value;
	}

	@Override
	public Enumeration getInitParameterNames() {
		// Only lists this config's own keys; names that resolve only through parentProperties are
		// not included.
		return new jiIteratorAsEnumeration(this.servletConfigProps.keySet());
	}

	@Override
	public ServletContext getServletContext() {
		return this.servletContext;
	}

	@Override
	public String getServletName() {
		return this.servletName;
	}

	public String getFunctionName() {
		return this.functionName;
	}
	
	public String getFunctionAlias() {
		return this.functionAlias;
	}
	
	public Map<String, Object> getParentProperties(){
		return this.parentProperties;
	}

}
