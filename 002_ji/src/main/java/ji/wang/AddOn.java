/*
 * Annotation part that names itself, sizes, writes and releases its data.
 */
package ji.wang;

import ji.io.jiFile;

interface AddOn {
   int write(jiFile destFile, String requestID) throws Exception;
   int getDataLength();
   String getName();
   void releaseResources();
}
