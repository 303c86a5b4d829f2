/*
 * Holds a plain string annotation part read up to a zero byte. Unlike the file-name part, it
 * writes and counts only the string's bytes, with no terminator, and it reports an empty name.
 */
package ji.wang;

import ji.io.jiFile;

import valritor.logging.jiLogManager;

class jiAnString implements AddOn {
    public String string;

    /**
     *  Constructor for the jiAnString object, reading a null-terminated string
     */
    public jiAnString(jiFile inputFile, String requestID) {
        // The whole read is inside the try, so a failure leaves string null, while a failure after
        // the first byte still discards what was read.
        try {
            char c = (char) inputFile.readByteAsInt();
            StringBuffer sb = new StringBuffer();

            while (c != 0) {
                sb.append(c);
                c = (char) inputFile.readByteAsInt();
            }

            string = sb.toString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
            jiLogManager.logText(requestID, "WANG: Processing annotation String: " + string);
        }

    }

    /**
     * Release resources.
     */
    @Override
    public void releaseResources() {
        string = null;
    }

    @Override
    public int getDataLength() {
        // This count equals what write emits, because both use getBytes in the default charset.
        return string.getBytes().length;
    }

    @Override
    public String getName() {
        return "";
    }

    /**
     *  Write out annotation
     */
    @Override
    public int write(jiFile destFile, String requestID) throws Exception {
        byte[] buffer = string.getBytes();
        destFile.write(buffer);

        return buffer.length;
    }

}
