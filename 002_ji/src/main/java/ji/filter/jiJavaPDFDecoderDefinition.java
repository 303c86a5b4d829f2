package ji.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ji.document.jiDocumentConfig;
import ji.filter.external.jiDecoderDefinition;
import ji.filter.pdf.jiFilterPDFJava;
import ji.font.jiFontUtils;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.util.jiUtil;
import ji.util.jiUtil2;

/**
 * Wraps the necessary PDF filter to the Java Decoder
 */
public final class jiJavaPDFDecoderDefinition implements jiDecoderDefinition, JPDFDecoderProperties {
	
    /**
     * The name of this filter
     */
    public static final String JAVA_PDF="PDF (J)";
	
	/**
	 * The jars names required for this decoder.
	 */
	private final String jarNames[] = new String[]{"syderix.jar", "galranix-ext4.jar", "galranix-ext5.jar"};
	
	/**
	 * Cached comma separated list of font aliases
	 */
	private String fontAliases = null;
	
	/*
	 * The filter context.
	 */
	private final jiFilterContext parent;
	
	/**
	 * The id used for the config settings.
	 */
	private final String parentId;
	
	/**
	 * Constructor for objects of this definition
	 * @param context			jiFilterContext
	 * @param parentId			id
	 */
	jiJavaPDFDecoderDefinition(final jiFilterContext context, final String parentId) {
		this.parent=context;
		this.parentId = parentId;
	}
	
	/*
	 * The version class of this decoder
	 */
	@Override
	public String getVersionClass() {
		return "syderix.jiv2";
	}
	
	/*
	 * Returns the jars names required for this decoder.
	 */
	@Override
	public String[] getJarNames() {
		return jarNames;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFilterName(){	
		return JAVA_PDF;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDecoderClass(){
		return "syderix.filter.jpdf.jiJPDFDecoder";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean loadsExtension(final String extension){
		
		//check pdf
		if(extension!=null && extension.toLowerCase(Locale.ENGLISH).equals("pdf"))
			return true;
		
		return false;
	}
	
	/*
	 * This decoder can be configured
	 */
	@Override
	public boolean isEnabled() {
		// Read from the config on every call, so enabling or disabling takes effect without
		// recreating this definition.
		return jiDocumentConfig.isSet(parentId, jiDocumentConfig.JAVA_PDF_DECODER_ENABLED);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public boolean isLicensed(final String decoderLicenseKey){
		
		return jiUtil2.isPDFLicAvailable(decoderLicenseKey);
	}
	
	/*
	 * This is how the properties are passed to the decoder
	 */
	@Override
	public Map<String, String> getDecoderProperties() {
		
		//settings supplied on initialisation
		Map<String, String> props = new HashMap<String, String>();

		//use JAI processing - if jai enabled
		boolean useJAI = jiDocumentConfig.isSet(parentId, jiDocumentConfig.JAVA_PDF_USE_JAI) && jiDocumentConfig.isSet(parentId, jiDocumentConfig.JAVA_PDF_CANLOAD_JAI);
		// JAI is used only when it is both requested and loadable, so a configured request without
		// a loadable JAI still yields "false".
		props.put("useJAI", ((useJAI==true) ? "true" : "false"));

		// do we enable downsampling?
		boolean enableDownSampling = jiDocumentConfig.isSet(parentId, jiDocumentConfig.ENABLE_JAVA_PDF_DOWNSAMPLING);
		props.put("enableDownsampling", ((enableDownSampling==true) ? "true" : "false"));

		// do we enable anti aliasing
		boolean enableAntiAliasing = jiDocumentConfig.isSet(parentId, jiDocumentConfig.ENABLE_JAVA_PDF_ANTI_ALIASING);
		props.put("enableAntiAliasing", ((enableAntiAliasing==true) ? "true" : "false"));

		// have we an exclusive font directory set
		String fontDirectory = jiDocumentConfig.getStr(parentId, jiDocumentConfig.EXCLUSIVE_FONT_DIRECTORY);
		
		// Only the presence of a directory is reported; the path itself is not passed in these
		// properties.
		props.put("useExclusiveFontDirectory", ((fontDirectory!=null) ? "true" : "false"));

        //font set hinting
		boolean useTTFontHinting = jiDocumentConfig.isSet(parentId, jiDocumentConfig.PLATFORM_INDEPENDANT_PDF_TTFONT_HINTING);
		props.put("useTTFontHinting", ((useTTFontHinting==true) ? "true" : "false"));
		
		//soft clipping
		boolean softClipping = jiDocumentConfig.isSet(parentId, jiDocumentConfig.PLATFORM_INDEPENDANT_PDF_SOFT_CLIPPING);
		props.put("useSoftClipping", ((softClipping==true) ? "true" : "false"));

        //custom/java decoding
		props.put("useCustomDecoder", jiDocumentConfig.isSet(parentId, jiDocumentConfig.USE_CUSTOM_DECODER) ? "true" : "false");
		props.put("useCustomRenderer", jiDocumentConfig.isSet(parentId, jiDocumentConfig.PLATFORM_INDEPENDANT_PDF_USE_CUSTOM_RENDERER) ? "true" : "false");
		props.put("useCustomRendererAlways", jiDocumentConfig.isSet(parentId, jiDocumentConfig.USE_CUSTOM_RENDERER_ALWAYS) ? "true" : "false");
		
        //whether to use text selection line mode
		props.put("useTextSelectionLineMode", jiDocumentConfig.isSet(parentId, jiDocumentConfig.TEXT_SELECTION_LINE_MODE) ? "true" : "false");

        //allow group mask handling for Jpedal
		props.put("allowJpedalMaskHandling", jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_JPEDAL_MASK_HANDLING) ? "true" : "false");
		
		// ignore clear masks
		props.put("ignoreClearMasks", jiDocumentConfig.isSet(parentId, jiDocumentConfig.JAVA_PDF_IGNORE_CLEAR_MASKS) ? "true" : "false");

		//font aliases
		if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.PDF_FONT_ALIASES_SUPLIED)){

			// The alias list is built once per definition and cached; later config changes to the
			// aliases are not picked up until a new definition is created.
			if(fontAliases==null){

				//build comma seperated list
				StringBuilder aliases = new StringBuilder();

				//add all from list
				List<String> entries = jiFontUtils.getPDFFontAliases(parentId);
				
				// An empty alias list leaves fontAliases as an empty string, which is still cached
				// and passed on as "fontAliases".
				if(!entries.isEmpty()){
					
					//ensure only first has comma
					boolean first=true;

					//add all from list
					for(String line : entries){

						if(line.length()>0){

							// Only entries of the form key=value are kept. For "Arial=Helvetica"
							// the split gives two sections and the whole line is appended
							// unchanged; "Arial" alone or "=x" with an empty key still splits, but
							// "Arial=" yields one section and is dropped.
							String[] sections = line.split("=");

							if(sections.length>1 && sections[0]!=null && sections[1]!=null){
								// The flag places commas between kept entries only, so skipped
								// lines never leave a leading or doubled comma, e.g. "A=B,C=D".
								if(first){
									first = false;
								}else{
									aliases.append(",");
								}

								String key = sections[0];
								String value = sections[1];

								aliases.append(line);
							}
						}
					}
				}

				fontAliases = aliases.toString();
			}

			props.put("fontAliases", fontAliases);
		}		

		return props;
	}

	/*
	 * Resolution changes can be supported on the fly
	 */
	@Override
	public boolean supportResolutionChange() {
		
		return true;
	}
	
	/*
	 * get PDF resolution
	 */
	@Override
	public int getResolution() {
		
		final jiPrefs prefs=parent.getPrefs();
		return prefs!=null ? prefs.getPDFResolution(jiUtil.defaultResolution) : jiUtil.defaultResolution;
	}

	/**
	 * set PDF resolution
	 * @param newResolution		desired pdf resolution
	 */
	@Override
	public void setResolution(final int newResolution) {
		
		final jiPrefs prefs=parent.getPrefs();
		if(prefs!=null)
			prefs.setPDFResolution(newResolution);
	}
	
	/*
	 * get resolution auto limit setting
	 */
	@Override
	public boolean getAutoLimitResolution() {

		// Falls back to the library default when no prefs are available, so the call never fails
		// for a missing prefs object.
		boolean isLimit=jiUtil.defaultAutoLimitPDFMemory;
		
		final jiPrefs prefs=parent.getPrefs();

		if(prefs!=null)
			isLimit=prefs.getAutoLimitPDFMemory(jiUtil.defaultAutoLimitPDFMemory);

		return isLimit;
	}
	
	/*
	 * set resolution auto limit setting
	 */
	@Override
	public void setAutoLimitResolution(final boolean isLimit) {
		
		final jiPrefs prefs=parent.getPrefs();

		// Without prefs the setting is silently dropped and not stored anywhere else.
		if(prefs!=null)
			prefs.setAutoLimitPDFMemory(isLimit);
	}
	
	/*
	 * get Max DIB band size setting
	 */
	@Override
    public int getMaxDIBBandSize(){

		return jiDocumentConfig.getInt(parentId, jiDocumentConfig.JAVA_PDF_MAX_DIB_BAND_MEMORY);
	}
    
	@Override
	public boolean requiresFontFinder() {
		return true;
	}
	
	/*
	 * This decoder definition holds no resources of its own.
	 */
	@Override
	public void releaseResources() {		
	}

	/*
	 * (non-Javadoc)
	 * @see ji.filter.external.jiDecoderDefinition#isValidFiletype(ji.io.jiFileRead)
	 */
	@Override
	public int isValidFiletype(jiFileRead f) {
		// The int result comes straight from the PDF filter check, so its meaning follows that
		// method.
		return jiFilterPDFJava.isPdfFile(f, parentId);
	}


}
