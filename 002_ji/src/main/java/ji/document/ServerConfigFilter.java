package ji.document;

import static ji.document.jiDocumentConfig.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ji.document.jiAbstractConfig.Config;
import ji.util.jiUtilSimple;

/**
 * This filter's only job is to remove all 
 * CLIENT specific configs.
 */
public class ServerConfigFilter implements IConfigFilter {

	/**
	 * Known client configs. These usually control how the
	 * client views the page and are removed by this filter.
	 */
	private static final List<Config> knownClientConfigList = Collections.unmodifiableList(
            Arrays.asList(
               ALLOW_ANNOTATE,ANNOTATE_EDIT, ANNOTATION_BURN_COMPRESSXML,
               ANNOTATION_BURN_INCREMENTAL, ANNOTATION_BURN_COMBINEPAGES, ANNOTATION_DEFAULTS,
               ANNOTATION_AUTO_BURN_PROMPT_ONCLOSE, ANNOTATION_AUTO_BURN_ONCLOSE,
               ANNOTATION_HIDE_BUTTONS, ANNOTATION_HIDE_CONTEXT_BUTTONS, ANNOTATION_HIDE_CONTEXT_BUTTONS_IDS,
               ANNOTATION_HIDE_CONTEXT_BUTTON_ARRAY, ANNOTATION_HIDE_CONTEXT_BUTTONS_ID_ARRAY,
               ANNOTATION_POST_PREFIX, ANNOTATION_SAVE_POST, ANNOTATION_SAVE_SERVLET,
               ANNOTATION_SAVE_METHOD, EDIT_MODE_TOGGLE, ANNOTATION_SUPPRESS_EMPTY_MESSAGE,
               BURNER_URL, BURN_FORMAT, RECEIVE_BURNT_DOC,
               EVENTHANDLER_JSON_THIRDPARAM,EVENT_HANDLER, EVENT_INTEREST,ROUTE_DOCS,
               UI_THEME, PREFETCH_PARAM, TRANSPARENT_REDACTION_COLOR,
               SERVER_COMMS_REQUEST_TIMEOUT, GUI, DND, TOOLBAR_SIZE, ACTIVE_BUTTONS, ANIMATE_TRANSFORMS,BACK_COLOR,
               VIEW_MODE, EXTERNAL_MAGNIFIER, ALLOW_TEXT_FIND, SCALE, USE_ANNOTATION_DEFINED_MODULE,
               FLIP_BUTTONS, PRINT_BUTTONS, INVERT_BUTTONS, FILE_BUTTONS,
               FILE_BUTTON_OPEN, FILE_BUTTON_CLOSE, FILE_BUTTON_SAVE,
               PAGE_BUTTONS, IMAGE_BUTTONS, DISPLAY_DOC_BUTTONS, VISIBLE_IMAGE_BUTTONS, ZOOM100_OPTIONS, NEW_WIN_BUTTON,
               VIEW_BUTTONS, VIEW_BUTTONS_DETAIL, ALL_BUTTONS,
               SHOW_HOT_KEYS, SUPPORT_KEYS, DOCKED_CONTEXT_MENU, SUPPRESS_MENU_DURING_OPEN, CUSTOM_ANNOTATION_TOOLTIP,
               ALWAYS_SHOW_CUSTOMANNOTATION_TOOLTIP,MAX_TOOL_TIP_LENGTH, SHOW_NOTE_TOOLTIPS, TOOL_TIPS_BACKGROUND, TOOL_TIPS_FOREGROUND,
               TOOL_TIPS,REDACT_TOOLTIP, CUSTOM_ANNOTATION_TOOLTIP, ALWAYS_SHOW_CUSTOMANNOTATION_TOOLTIP,  
               LANGUAGE, UV_TEXT_ORDER_METHOD, RTL_GUI,
               ANNOTATION_AUTO_SAVE_J2_SHUTDOWN, ANNOTATION_AUTO_SAVE, ANNOTATION_AUTO_PROMPT,PAGE,
               ANNOTATION_STAMP,ANNOTATION_STAMP_PROPS,BAR1BUTTON_TOP,BAR2BUTTON_BOTTOM,BAR3BUTTON_ANN,
               BAR4BUTTON_ANNCONTEXT,ANNOTATION_SAVE_HANDLER,ANNOTATION_SAVE_HANDLER_TIMEOUT,STATUS_BAR,SHOW_FOCUS_BORDER,
               HIDE_THUMBNAIL_CLOSE_ICON,DISABLE_UI_GRADIENT, MAG_OPTIONS,SYNCHRONIZE_THUMBS,THUMB_DBLCLICK_SELECT,THUMB_DBLCLICK, 
               TOOLBAR_EXPAND_ALLOWED, TOOLBAR_COLLAPSE_DELAY, TOOLBAR_EXPAND_DELAY, INITIAL_FOCUS, THUMBS_TEXT_ENABLED,
               FIT_SCREEN_DESKTOP, FIT_SCREEN_TABLET,SNAP_BEST_FIT_ON_ZOOM,TABLET_UI_ON, ALLOW_ANNOTATION_SELECT_LEFT_MOUSE,
               ALLOW_SAVE_EMAIL_ATTACHMENTS,DOCBUILDER_UNSAVED_PROMPT_ONCLOSE,BAR1AFTER_BUTTON_TOP, BAR2AFTER_BUTTON_BOTTOM,
               BAR3AFTER_BUTTON_ANN,BAR4AFTER_BUTTON_ANNCONTEXT,DOCBUILDERMODE_SHOW_BUTTONS, EDITMODE_INITIALVIEW,
               NO_REDACT_DIALOG, KEEPSCROLL, CUSTOM_MODEL_CREATION_TIMEOUT,  CUSTOM_MODEL_PROVIDER,CUSTOM_RENDERER, CLIENT_PDF_TILE_GENERATION,
               CLIENT_CONCURRENT_LOAD,CLIENT_DIRECT_FETCH, UX_UI, ALL_KEYS, FILE_KEYS,
               VIEW_KEYS, PRINT_KEYS,ENABLE_SEARCH, INTERNAL_ENABLE_TEXTLAYER, ENABLE_NOTIFICATION,JAVA_PDF_IGNORE_CLEAR_MASKS,
               SKIP_STREAM_IN_THREAD,THUMBS_PREFETCH_SIZE, CLIENT_PREFETCH_PARAM, CMAP_PACKED, CMAP_LOCATION,ENABLE_DRAG_PAGE_THUMBNAIL,
               GROUP_ANNOTATIONS_IN_TOOLBAR, DESIGN_PACKAGE, ANN_TOOLBAR_MODE));

					
	/** 
	 * Map version of knownClientConfigList 
	 */
	private static Map<String, String> knownClientConfigs = null;
	static {
		// get map version
		knownClientConfigs = new HashMap<String, String>();
		// Aliases are listed too, so a client config is caught under any of its names.
		for(Config config : knownClientConfigList){
			if (config.hasAliases()) {
				String[] names = config.getNames();
				for (int i = 0; i < names.length; i++) {
					knownClientConfigs.put(names[i], FilterOption.IGNORE.getName());
				}
			}
			
			knownClientConfigs.put(config.getName(), FilterOption.IGNORE.getName());
		}
		// Normalized last so lookups with lower-cased, trimmed names match.
		knownClientConfigs = cleanseConfigNames(knownClientConfigs);
		
	}
	
	/**
	 * Does not perform any specific server configuration validation. It
	 * is primarily used to remove client side only configurations.
	 * 
	 * @param confName Configuration to be checked.
	 * @return False if the name is empty or a known client config, true otherwise
	 */
	@Override
	public boolean isValidConfig(String confName){
		if(jiUtilSimple.isEmpty(confName)) return false;
		// Names are normalized the same way as the keys before lookup; unknown names count as
		// valid.
		String nameToChk = removeArrayIndex(confName.toLowerCase().trim());
		boolean isValid = true;
		if (knownClientConfigs.containsKey(nameToChk)) {
			if (knownClientConfigs.get(nameToChk).equals(FilterOption.IGNORE.getName())) {
				isValid = false;
			}
		}
		return isValid;
	}
	
	/**
	 * Filters the given collection of configs, only
	 * permitting non-client configs to pass. All client config
	 * strings are ignored.
	 * 
	 * @param rawConfigMap    All configs specified.
	 * @return A collection of server supported configs from the supplied config.
	 */
	@Override
	public Map<String, String> getFilteredConfigs(Map<String, String> rawConfigMap) throws IOException {
		if ((rawConfigMap == null) || rawConfigMap.isEmpty()) {
			return new HashMap<String, String>();
		}
		// Keys are lower-cased and trimmed; the output keeps those keys, with any index, not the
		// original spelling.
		Map<String, String> configMap = cleanseConfigNames(rawConfigMap);
		Map<String, String> validMap = new HashMap<String, String>();
		for (String key : configMap.keySet()) {
			// The index is stripped only for lookup, so "page[3]" is dropped as a client config
			// while its key stays indexed when kept.
			String nameToChk = removeArrayIndex(key);
			if (knownClientConfigs.containsKey(nameToChk)) {
				if (knownClientConfigs.get(nameToChk).equals(FilterOption.IGNORE.getName())) {
					continue;	//  client-only config, ignore
				}
			}
			
			validMap.put(key, configMap.get(key));
		}

		return validMap;
	}
	
	/**
	 * Creates a map with all the keys in lower case of the map received
	 * @param config is the map to process
	 * @return null if the map sent is null, otherwise a map with all the keys in lower case and trimmed
	 */
	public static Map<String,String> cleanseConfigNames(Map<String,String> config) {
		Map<String,String> cleansed = null;
		if (config!=null) {
			cleansed = new HashMap<String, String>();
			for (String key : config.keySet()) {
				// Keys that differ only in case or surrounding spaces collapse; which value
				// survives depends on map iteration order.
				String cleanKey = jiUtilSimple.toLowerCase(key).trim();
				if (!cleansed.containsKey(key)) {
					cleansed.put(cleanKey, config.get(key));
				}
				
			}
		}
		return cleansed;
	}

	/**
	 * Removes any array index from the parameter name.
	 * @param paramName    Parameter name to be processed
	 */
	private String removeArrayIndex(String paramName) {
		// A null result means there was no index to remove, so the name is returned as given.
		String checkedParam = jiAbstractConfig.removeIndexFromParameter(paramName);
		if (checkedParam == null) {
			return paramName;
		}
		
		return checkedParam;
	}

}
