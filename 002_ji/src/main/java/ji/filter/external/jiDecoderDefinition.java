package ji.filter.external;

import java.util.Map;

import ji.io.jiFileRead;

/**
 * External decoder definition interface.  Provides identification information
 * for an external decoder so that it can be properly loaded and utilized.
 *
 */
public interface jiDecoderDefinition {

    /**
     * Provides the name of the filter this decoder implements.
     * @return Decoder filter name.
     */
    public String getFilterName();

    /**
     * Gets an array of JAR names that are a part of the external decoder.
     * @return Array of JAR names.
     */
    public String[] getJarNames();

    /**
     * Gets the name of the class (or DLL) that provides the name and version of
     * the decoder.
     * @return String name of "version class" or "version dll"
     */
    public String getVersionClass();

    /**
     * Gets the name of the class (or DLL) that provides the decoding functionality.
     * @return String name of "decode class" or "decode dll"
     */
    public String getDecoderClass();

    /**
     * Determines if the decoder loads images with the provided extension.
     * @param ext Extension to check
     * @return  <CODE>true</CODE> if this decoder will load an image file with the
     *      provided extension
     */
    public boolean loadsExtension(String ext);

    /**
     * Indicates if the decoder is enabled.
     * @return <CODE>true</CODE> if decoder is enabled
     */
    public boolean isEnabled();


    /**
     * Determines if the decoder is licensed according to the given license string.
     * @param s License information to check.
     * @return <CODE>true</CODE> if the decoder is licensed.
     */
    public boolean isLicensed(String s);

    /**
     * Gets the properties that configure the decoder.
     * @return Map of property names to values
     */
    public Map<String, String> getDecoderProperties();

    /**
     * Indicates if the decoder supports a change in resolution.
     * @return <CODE>true</CODE> if decoder can change resolutions.
     */
    public boolean supportResolutionChange();

    /**
     * Gets the bits per sample resolution used in the decompression.
     * @return Bits per sample resolution.
     */
    public int getResolution();

    /**
     * Sets the bits per sample resolution to use in decompression.
     * @param newBitDepth desired bits per sample (bps)
     */
    public void setResolution(int newBitDepth);

    /**
     * Gets the state of the auto resolution limit feature.
     * @return  <CODE>true</CODE> if the highest possible resolution from the decoder
     *          is automatically set or false if the user must set the correct resolution.
     */
    public boolean getAutoLimitResolution();

    /**
     * Sets the auto resolution limit state.
     * @param newAutoResLimit <CODE>true</CODE> to enable the auto resolution limit.
     */
    public void setAutoLimitResolution(boolean newAutoResLimit);

    /**
     * Gets the max DIB band size (in bytes) in which the decoder is optimal.
     * @return maximum size of a single DIB using the decoder in bytes
     */
    public int getMaxDIBBandSize();

    /**
     * Indicates if the decoder needs a font finder.
     * @return <CODE>true</CODE> if a font finder is required.
     */
    public boolean requiresFontFinder();

    /**
     * Releases any resources associated with the decoder.
     */
    public void releaseResources();

    /**
     * Determines if the browsed file is a valid type the decoder can handle.
     * @param f File to check
     * @return  a code describing the validity of the file type
     */
    public int isValidFiletype(jiFileRead f);

}
