package ji.document;

import static ji.document.jiDocumentConfig.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ji.document.jiAbstractConfig.Config;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;

/**
 * Filter Configuration for role based redaction renders. 
 * 
 * <p>The whiteList is built from, in this order (later entries replace earlier ones):
 * <ul>
 *  <li> the ignored parameters, marked as ignored</li>
 *  <li> the configs in renderOverride, marked as overridden</li>
 *  <li> the system whitelisted configs, marked as overridable</li>
 *  <li> the overridable parameters, marked as overridable</li>
 * </ul> 
 */    		
public class RenderConfigFilter extends ServerConfigFilter{
	
	/**
	 * Names already logged as unsupported by this instance, so each one is logged once per filter
	 * rather than once per request.
	 */
	private HashSet<String> loggedParam = new HashSet<String>();

	/**
	 * Keys are lower-cased and trimmed; values are FilterOption names. Built once in the
	 * constructor.
	 */
	private Map<String, String> whiteList = null;
	private boolean continueOnFilterFailure = false;
	
	/** Whitelist of system configs that are always overridable. **/
	private static List<Config> systemWhiteList = Collections.unmodifiableList(Arrays.asList(
			REDACTION_CHECK_ANNOTINFO_FILTER,
			REDACTION_LIMIT_AUTOREDACTION_FILTERIDS,
			STORE_RENDEREDCHECKSUM,
			OBFUSCATE_UV,
			VIEWONE_SERVER_CHECK, 
			VIEWONE_SERVER_CHECK_RETRY,
			DOC_ID_MARKER, 
			FILENET, 
			FILENET_SYSTEM, 
			FILENET_EDITION, 
			ADD_ESCAPE_CHARS_TO_XML, 
			EXCEL_GRIDLINES, 
			COMPLEX_BREAK_LINE_METHOD, 
			USERID, 
			FILENET_Z_ORDER, 
			FILENET_Z_ORDER_CHANGE, 
			FILENET_UPDATESTATUS_ON_ZORDERCHANGE, 
			FILENET_ALWAYS_RUBBERBAND,
			FILENET_ANNOTATION_CREATOR_ATTRIBUTE, 
			FILENET_TEXTANNOTATION_ROTATION, 
			ANNOTATION_BURN_PDF_TO_PDF,
			CUSTOM_EMAIL_IMG_RENDER,
			REDACT_ALLOW_MIME_TYPE,
			EMAIL_RENDERER , 
			SUPPORT_MULTIPLE_SAVE_FORMATS,
			LOW_MEM_SUPPORT, 
			ALLOW_COLOR_SAVING_IN_TIFF, 
			PRINT_LABELS,
			ALLOW_PRINT_HEADER,
			PDFRE_VIEW_MODE,
			KEEPSCROLL, 
			PDF_PRINT_PASSTHROUGH, 
			PRINT_EMBEDDED_ANNOTATIONS, 
			INTERNAL_PRINT_MIXED_EMBEDDED,
			CONTINUOUS_DOCUMENT_ENABLED));

	/** Config parameter index in renderOverride array **/
	private static int CONFIG_INDEX = 0;
	/** Config value index in renderOverride array **/
	private static int CONFIGVALUE_INDEX = 1;

	/** Configs whose values are always forced for renders, with the forced value. **/
	public final static Object[][] renderOverride ={
		{ALLOW_CONVERSION_FONT_SUBSTITUTIONS, false},
		{ALLOW_REDACTION_FONT_SUBSTITUTIONS, false},
		{EMAIL_LOCALIZE_DATES, false}
	};

	/**
	 * The parent project identifier. Currently used by 
	 * {@link jiLogManager} to log data.
	 */
	private String parentId;
	
	/**
	 * Constructs a new RenderConfigFilter object. The whitelist marks the ignored
	 * parameters as ignored, the render overrides as overridden, and the system
	 * whitelisted configs and the overridable parameters as overridable.
	 * 
	 * @param overridableParams	List of all parameters the render config 
	 * 		  filter can handle 
	 * @param ignoredParams    List of all parameters the render config 
	 * 		  filter must ignore 
	 * @param continueOnFilterFailure  If false, an error is thrown when an invalid 
	 * 		  document config is found.
	 * @param parentId	The parent project identifier
	 */
	public RenderConfigFilter(final List<String> overridableParams, final List<String>  ignoredParams, final boolean continueOnFilterFailure, String parentId){
		
		this.parentId = parentId;
			
		// Insertion order matters: each later group overwrites the option of an earlier one for
		// the same name, so a name in both ignoredParams and overridableParams ends up
		// overridable.
		whiteList = new HashMap<String, String>();

		// set ignore configs from user input
		if (ignoredParams != null){
			for (String param : ignoredParams) {
				whiteList.put(param, FilterOption.IGNORE.getName());
			}
		}

		//  add overriden configs (always safe)
		for (String param : getOverridenConfigsAsStringMap().keySet()) {
			// Render overrides replace any ignore entry, so a user-ignored name that is also
			// forced is still treated as overridden.
			whiteList.put(param, FilterOption.OVERRIDDEN.getName());
		}
		
		
		
		// Add system overridable parameters
		if (systemWhiteList != null) {
			for (Config config : systemWhiteList) {
				// Every alias is registered as well as the primary name, because incoming configs
				// may use any of them.
				if (config.hasAliases()) {
					String[] names = config.getNames();
					for (int i = 0; i < names.length; i++) {
						whiteList.put(names[i], FilterOption.OVERRIDABLE.getName());
					}
				}

				whiteList.put(config.getName(), FilterOption.OVERRIDABLE.getName());
			}
		}
		
		if (overridableParams != null) {
			// set client specific overridable parameters
			for (String param : overridableParams) {
				// Client-specific entries come last, so they win over ignore and override markings
				// for the same name.
				whiteList.put(param, FilterOption.OVERRIDABLE.getName());
			}
		}
		
		// Normalize whitelist names to lower case
		whiteList = cleanseConfigNames(whiteList);
		
		// Keys are normalized only after all groups are merged; two names differing only in case
		// collapse to one key.
		this.continueOnFilterFailure = continueOnFilterFailure;
	}

	public boolean isContinueOnFilterFailure() {
		return continueOnFilterFailure;
	}

	/**
	 * Determines if a configuration is listed on the internal list of render configurations
	 * returns true if so, false otherwise.
	 * 
	 * @param configName	Configuration to be checked.
	 * @return	True if config is a valid configuration, false otherwise.
	 */
	@Override
	public boolean isValidConfig(String configName){
		// Null or empty names are never valid.
		if(jiUtilSimple.isEmpty(configName)) return false;
		// Lower-casing, trimming and index stripping match the normalized whitelist keys, so
		// "Scale[2]" checks as "scale".
		String nameToChk = removeArrayIndex(configName.toLowerCase().trim());
		if (whiteList.containsKey(nameToChk)){
			return true;
		}
		return false;
	}

	/**
	 * Filters the given collection of configs, only
	 * permitting overridable configs to pass. Ignored and overridden
	 * configs are dropped and the render overrides are added. Configs
	 * not on the whitelist are logged if continueOnFilterFailure is set,
	 * otherwise an IOException is thrown.
	 * 
	 * @param rawConfigMap All configs specified.
	 * @return A collection of All permitted configs from the supplied config.
	 */
	@Override
	public Map<String, String> getFilteredConfigs(Map<String, String> rawConfigMap) throws IOException {
		// Returns a fresh empty map rather than null, so callers can add to it.
		if ((rawConfigMap == null) || rawConfigMap.isEmpty()) {
			return new HashMap<String, String>();
		}
		Map<String, String> configMap = cleanseConfigNames(rawConfigMap);
		// With no whitelist nothing can pass; the failure flag decides between an empty result and
		// an exception.
		if ((whiteList == null) || whiteList.isEmpty()) {
			if(continueOnFilterFailure){
				return new HashMap<String, String>();
			} else {
				throw new IOException("There were document configurations that are not a supported for role based redaction because the whitelist is empty");
			}
		}
		Map<String, String> validMap = new HashMap<String, String>();
		for(String param : configMap.keySet()){
			String cleanParam = removeArrayIndex(param);
			if (whiteList.containsKey(cleanParam)){
				if (whiteList.get(cleanParam).equals(FilterOption.OVERRIDDEN.getName())) {
					continue;	// will be added back later
				} else if (whiteList.get(cleanParam).equals(FilterOption.OVERRIDABLE.getName())) {
					// The value is looked up and kept under the original name, so an indexed key
					// such as "name[1]" keeps its index and its own value.
					validMap.put(param, configMap.get(param));
				} else if (whiteList.get(cleanParam).equals(FilterOption.IGNORE.getName())) {
					continue;	// ignore this config
				}
			}else{
				// Unknown names are either logged or abort the whole filtering with an IOException
				// at the first one met.
				if (this.continueOnFilterFailure == true) {
					// Ignore duplicate entries ( helps to reduce log noise when there are many users in the session )
					if (!loggedParam.contains(cleanParam)) {
						// log the information
						loggedParam.add(cleanParam);
						jiLogManager.logText(parentId, "Unsupported document parameter:  "
								+ cleanParam
								+ "="
								+ configMap.get(cleanParam)
								+ ", if this is a required parameter please add to the configurationOverridesList server configuration parameter.");
					}
				} else {
					throw new IOException("There were document configurations that are not a supported for role based redaction: " + cleanParam);
				}
			}
		}
		// replace overriden configs
		Map<String, String> overridenConfigs = getOverridenConfigsAsStringMap();
		// Forced values are added after the loop so they always replace any user-supplied value,
		// including under every alias.
		for (String confName : overridenConfigs.keySet()) {
			validMap.put(confName, overridenConfigs.get(confName));
		}

		return validMap;
	}

	/**
	 * Returns the contents of renderOverride as a new map of config names
	 * (including aliases) to their override values as Strings.
	 **/
	public Map<String, String> getOverridenConfigsAsStringMap() {
		// A new map on each call; values are the String form of the forced objects, e.g. false
		// becomes "false".
		Map<String, String> configMap = new HashMap<String, String>();
		for (int i = 0; i < renderOverride.length; i++) {
			Object[] config = renderOverride[i];
			Config renderOverrideConf = (Config) config[CONFIG_INDEX];
			if (renderOverrideConf.hasAliases()) {
				String[] names = renderOverrideConf.getNames();
				for (int j = 0; j < names.length; j++) {
					configMap.put(names[j], String.valueOf(config[CONFIGVALUE_INDEX]));
				}
			}

			configMap.put(renderOverrideConf.getName(), String.valueOf(config[CONFIGVALUE_INDEX]));
		}

		return configMap;
	}

	/** List of the renderOverride config objects, each parsed with its override value against mainConfig. **/
	public List<Config> getOverridenConfigs(jiAbstractConfig mainConfig) {
		List<Config> configList = new ArrayList<Config>();
		for (int i = 0; i < renderOverride.length; i++) {
			Object[] config = renderOverride[i];
			Config renderOverrideConf = (Config) config[CONFIG_INDEX];
			// This parses into the shared static Config objects, so it changes their state for
			// every caller of mainConfig.
			renderOverrideConf.parse(String.valueOf(config[CONFIGVALUE_INDEX]), mainConfig);

			configList.add(renderOverrideConf);
		}

		return configList;
	}

	/** Removes any array index from the parameter name. **/
	private String removeArrayIndex(String paramName) {
		String checkedParam = jiAbstractConfig.removeIndexFromParameter(paramName);
		if (checkedParam == null) {
			return paramName;
		}
		return checkedParam;
	}

	public Set<String> getInvalidConfig(){
		// Returns the live set, not a copy; later logging shows up in it.
		return this.loggedParam;
	}
}
