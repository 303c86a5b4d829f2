/*
 * Holds a file-name annotation part stored as a zero-terminated byte string. It is built either
 * from a given name or by reading bytes up to a zero byte. write emits the name's bytes plus one
 * terminating zero, and getDataLength reports that same count.
 */
package ji.wang;

import ji.io.jiFile;

import valritor.logging.jiLogManager;

class jiAnFileName implements AddOn {
    public String fileName;

    /**
     *  Constructor for the jiAnFileName object
     */
    public jiAnFileName(String s) {
        fileName = s;
    }

    /**
     *  Constructor for the jiAnFileName object, reading a null-terminated name
     */
    public jiAnFileName(jiFile inputFile, String requestID) throws Exception {
        // Each byte becomes one char, so the name keeps the stream's bytes one for one until the
        // zero byte, which is consumed but not kept.
        char c = (char) inputFile.readByteAsInt();
        StringBuffer sb = new StringBuffer();

        try {
            while (c != 0) {
                sb.append(c);
                c = (char) inputFile.readByteAsInt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        fileName = sb.toString();

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
            jiLogManager.logText(requestID, "WANG: Processing annotation filename: " + fileName);
        }
    }

    /**
     * Release resources.
     */
    @Override
    public void releaseResources() {
        fileName = null;
    }

    /**
     *  Write out annotation
     */
    @Override
    public int write(jiFile destFile, String requestID) throws Exception {
        byte[] name = fileName.getBytes();
        // The extra slot stays zero, so it is the terminator; for "a.tif" with 5 bytes, 6 are
        // written.
        byte[] buffer = new byte[name.length + 1];
        System.arraycopy(name, 0, buffer, 0, name.length);
        destFile.write(buffer);

        return buffer.length;
    }

    @Override
    public int getDataLength() {
        // Must agree with write: name bytes in the platform default charset plus one.
        return fileName.getBytes().length + 1;
    }

    @Override
    public String getName() {
        return "OiFilNam";
    }
}
