package ji.document;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ji.document.jiAbstractConfig.Config;
import ji.util.ServiceException;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Config writer that additionally filters configurations through a
 * {@link RenderConfigFilter} for role based redaction renders.
 */
public class RenderConfigWriter extends jiConfigWriter {

	/**
	 * Caching all logged events in memory to prevent log spam
	 */
	private static HashSet<String> loggedParam = new HashSet<String>();
	/**
	 * Applied first, so client-only configs are dropped before the render filter is consulted.
	 */
	ServerConfigFilter serverFilter;
	RenderConfigFilter renderfilter;
	
	/**
	 * The parent project identifier. Currently used by 
	 * {@link jiLogManager} to log data.
	 */
	private String parentId;

	public RenderConfigWriter(String parentId, String stripDocumentBase, String extraParam, RenderConfigFilter filter) throws UnsupportedEncodingException {
		super(stripDocumentBase, extraParam);
		this.renderfilter = filter;
		this.serverFilter = new ServerConfigFilter();
		this.parentId = parentId;
	}

	
    /*
     * Filters blacklisted, unchanged and client-only configurations, then applies
     * the render config filter to decide whether a configuration should be passed.
     */
	@Override
	protected boolean isFilterRequired(Config config, jiAbstractConfig mainConfig) throws IOException {
		boolean result = false;
		// Blacklisted configs and those unchanged from mainConfig are skipped without any logging.
		if(config.isBlacklisted() || !config.isChanged(mainConfig)){
			result = true;
		}else if(!serverFilter.isValidConfig(config.getName())){
			result = true;
		}else {
			String configName = config.getName();
			if (!renderfilter.isValidConfig(configName)){
				// The log-or-throw choice comes from the render filter, so writer and filter
				// behave alike.
				if(renderfilter.isContinueOnFilterFailure() == true){
					result = true;
					// Ignore duplicate entries ( helps to reduce log noise when there are many users in the session )
					if (!loggedParam.contains(configName)) {
						// log the information
						loggedParam.add(configName);
						// Reading the value may fail; the fallback logs the name alone so the name
						// is still reported.
						try {
							jiLogManager.logText(parentId, "Unsupported document parameter:  "
									+ configName
									+ "="
									+ config.getValue(mainConfig).toString()
									+ ", if this is a required parameter please add to the configurationOverridesList server configuration parameter.");
						} catch (Exception e) {
							jiLogManager.logText(parentId, "Unsupported document parameter:  "
									+ configName
									+ ", if this is a required parameter please add to the configurationOverridesList server configuration parameter.");
						}
					}
				}else{
					// Error code 2010 is wrapped in the IOException so callers can tell this
					// failure apart.
					throw new IOException(new ServiceException(jiMsgConstants.configNotSupportedInRoleBaseRedaction, null, 
							"There were document configurations that are not a supported for role based redaction.", null));
				}
			}
		}
		return result;		
	}


    /**
     * Refer to {@link jiConfigWriter#getConfigParameters(jiAbstractConfig)} 
     * for documentation.
     */
	@Override
	protected Map<String, Config> getConfigParameters(jiAbstractConfig mainConfig) throws IOException {
		Map<String, Config> configs = new HashMap<String, Config>();
		// Configs are keyed by their primary name; a later one with the same name replaces an
		// earlier one.
		for(Config config : super.getConfigParameters(mainConfig).values()){
			if(isFilterRequired(config, mainConfig)){
				continue;
			}
			configs.put(config.getName(), config);
		}
		
		// do not filter overriden configs
		List<Config> overridenConfigs = renderfilter.getOverridenConfigs(mainConfig);
		// Added after filtering so forced configs bypass every filter and replace any user config
		// of the same name.
		for (Config config : overridenConfigs) {
			configs.put(config.getName(), config);
		}
		return configs;
	}

	
}
