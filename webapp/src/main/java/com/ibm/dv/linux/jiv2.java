package com.ibm.dv.linux;

/**
 * Version and release info of the Linux platform resources (jiserver-resources-linux.jar), whose
 * presence the server checks at its start
 *
 */
public class jiv2 {

    public static final int CODE = ji.server.jiv2.CODE;
    public static final String VERSION = ji.server.jiv2.VERSION;
    public static final String RELEASE_VERSION = ji.server.jiv2.RELEASE_VERSION;
}
