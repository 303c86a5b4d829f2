/*
 * Hyperlink annotation part whose constructors leave every field at its default value; write
 * outputs nothing and returns 0, getDataLength returns 0, and getName returns an empty name.
 */
package ji.wang;

import ji.io.jiFile;

class jiAnHypLink implements AddOn {
    public int nVersion;
    public int nLinkSize;
    public char szLinkString;
    public int nLOcationSize;
    public char sqLocationString;
    public int nWorkDirSize;
    public char szWorkDirString;
    public int nFlags;

    /**
     *  Constructor for the jiAnHypLink object
     */
    public jiAnHypLink(int[] value, int size, int capacity) {
    }

    public jiAnHypLink(jiFile inputFile, int lsboffset) {
    }

    /**
     *  Write out annotation
     */
    @Override
    public int write(jiFile destFile, String requestID) {
        return 0;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public int getDataLength() {
        return 0;
    }

    @Override
    public void releaseResources() {
    }
}
