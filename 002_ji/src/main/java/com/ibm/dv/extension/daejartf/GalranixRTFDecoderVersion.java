package com.ibm.dv.extension.daejartf;

/**
 * Encapsulates the version number of the decoder.
 */
public class GalranixRTFDecoderVersion {

    public static final int majorVersion = 1;
    /**
     * Reported through getMinorVersion of the decoder.
     */
    public static final int minorVersion = 201;  
}
