/*
 * Lists configuration settings that are forced for supported annotation repository types, and
 * applies them to a jiDocumentConfig. Each enum constant pairs a config entry with one value for
 * FileNet P8 content and one for standard content. setOverridesOnSuppliedConfig walks every
 * constant and parses the value for the given type into the config, skipping null values. The
 * config names of all constants are also collected once into an unmodifiable list.
 */
package ji.server.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ji.document.jiAbstractConfig;
import ji.document.jiDocumentConfig;

/**
 * Insert the standard repository configuration details for the default VQW
 * parameter values
 */
public class OverrideParameterMapFactory {

	/**
	 * configurations that will be overridden by supported repositories
	 * 
	 */
	public enum RbrOverrideConfigurations{

		/**
		 * A null value means that repository type leaves the setting untouched, so FILENET and
		 * ANNOTATIONENCODING apply only to FileNet P8 content.
		 */
		FILENET(jiDocumentConfig.FILENET,"true",null),
		ANNOTATIONENCODING(jiDocumentConfig.ANNOTATION_ENCODING, "UTF8",null),
		USEANNOTATIONDEFAULTMODULE(jiDocumentConfig.USE_ANNOTATION_DEFINED_MODULE, "always", "always"),
		EMAILUSEANNOTATIONDEFINEDMODULE(jiDocumentConfig.EMAIL_USE_ANNOTATION_DEFINED_MODULE, "always", "always");
		
		private final jiAbstractConfig.Config config;
		private final String p8Value ;
		private final String stdValue;
		/**
		 * Filled by the static block after all constants exist, in declaration order.
		 */
		public static final List<String> allEnumNames;
		static {
			
			final List<String> enumNameList = new ArrayList<String>();
			
			for (RbrOverrideConfigurations conf : RbrOverrideConfigurations.values()) { 
				enumNameList.add(conf.getName());
			} 
			
			allEnumNames = Collections.unmodifiableList(enumNameList);
		}

		
		RbrOverrideConfigurations(jiAbstractConfig.Config config, String p8Value, String stdValue) {

			this.config = config;
			this.p8Value = p8Value;
			this.stdValue = stdValue; 
		}
		
		public String getName() 
		{
			return this.config.getName();
		}		
		
		public jiAbstractConfig.Config getConfig() {
			return config;
		}

		public String getFileNetP8RepositoryValue() {
			return p8Value;
		}

		public String getStandardRepositoryValue() {
			return stdValue;
		}
		
		
		/**
		 * get all RBR Override Configuration Names
		 * 
		 * @return all RBR Override Configuration Names
		 */
		public static List<String> getIgnoredOverriddenConfigurationNames() 
		{ 
			return RbrOverrideConfigurations.allEnumNames;
		}
		
		/**
		 * Set the override values as set on the enum
		 * @param annotationContentType
		 * @param config
		 */
		public static void setOverridesOnSuppliedConfig(AnnotationContentType annotationContentType, jiDocumentConfig config) {
			
			for (RbrOverrideConfigurations overridenConfig : RbrOverrideConfigurations.values()) {
				
				// UNDEFINED falls to the default branch and changes nothing;
				// AnnotationContentType.setDefaultConfig rejects it before this call. Example: for
				// STANDARD, only the two annotation-defined-module entries are parsed, each with
				// "always".
				switch (annotationContentType) {
				case FILENET_P8:
					
					if(null != overridenConfig.getFileNetP8RepositoryValue())
						overridenConfig.getConfig().parse(overridenConfig.getFileNetP8RepositoryValue(), config);
					
					break;

				case STANDARD:
					
					if(null != overridenConfig.getStandardRepositoryValue())
						overridenConfig.getConfig().parse(overridenConfig.getStandardRepositoryValue(), config);
					
					break;
				default:
					break;
				}
			}
		}
	}
}
