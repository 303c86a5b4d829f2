/*
 * Defines the string keys that name Java PDF decoder settings, each constant's value being the
 * property name itself, such as "useJAI" or "fontAliases". As interface fields they are implicitly
 * public, static and final, so code can use JPDFDecoderProperties.USE_JAI without implementing the
 * interface.
 */
package ji.filter;

/**
 * Public Java PDF decoder properties.
 */
public interface JPDFDecoderProperties {
    public static final String USE_JAI = "useJAI";
    public static final String ENABLE_DOWNSAMPLING = "enableDownsampling";
    public static final String USE_CUSTOM_DECODER = "useCustomDecoder";
    public static final String USE_CUSTOM_RENDERER = "useCustomRenderer";
    public static final String USE_CUSTOM_RENDERER_ALWAYS = "useCustomRendererAlways";
    public static final String USE_TEXT_SELECTION_LINE_MODE = "useTextSelectionLineMode";
    public static final String ALLOW_JPEDAL_MASK_HANDLING = "allowJpedalMaskHandling";
    public static final String FONT_ALIASES = "fontAliases";
    public static final String ENABLE_ANTI_ALIASING = "enableAntiAliasing";
    public static final String USE_EXCLUSIVE_FONT_DIRECTORY = "useExclusiveFontDirectory";
    public static final String USE_TTFONT_HINTING = "useTTFontHinting";
    public static final String USE_SOFT_CLIPPING = "useSoftClipping";
    public static final String IGNORE_CLEAR_MASKS = "ignoreClearMasks";
}
