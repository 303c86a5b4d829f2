package com.ibm.dv.net;

/**
 *
 * Definition of different types of custom url that can be
 * created using a custom url factory.
 */
public enum CustomURLType {
    REDACTION, DOWNLOAD;

    /**
     * Display names for the URL types; the default branch is unreachable while only these two
     * constants exist.
     */
    public String toString() {
        switch (this) {
            case REDACTION:
                return "Redaction";
            case DOWNLOAD:
                return "Download";
            default:
                return "undefined";
        }
    }

    /**
     * Fully qualified class name of the factory for each type, so the names must stay in step with
     * those classes if they are renamed or moved.
     */
    public String getFactoryClassName() {
        switch (this) {
            case REDACTION:
                return "com.ibm.dv.net.RedactionURLFactoryInternal";
            case DOWNLOAD:
                return "com.ibm.dv.net.DownloadURLFactoryInternal";
            default:
                return "undefined";
        }
    }
}
