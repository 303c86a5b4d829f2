package com.ibm.dv.external;

/**
 * Version and release info of the external resources, checked by the front end against
 * ji.server.jiv2 before it builds the server class loader
 *
 */
public class jiv2 {

    public static final int CODE = ji.server.jiv2.CODE;
    public static final String VERSION = ji.server.jiv2.VERSION;
    public static final String RELEASE_VERSION = ji.server.jiv2.RELEASE_VERSION;
}
