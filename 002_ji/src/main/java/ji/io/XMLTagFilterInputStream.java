package ji.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small wrapper around an InputStream that scans the bytes read for an XML
 * tag, whether it is uppercase or lowercase, and rearranges the bytes where
 * it is found.
 */
public class XMLTagFilterInputStream extends FilterInputStream {

    /**
     * Both cases share the first two bytes, so matching starts from the lowercase table.
     */
    byte[] lowerXMLtag = new byte[]{'<','?','x','m','l'};
    byte[] upperXMLtag = new byte[]{'<','?','X','M','L'};
    /**
     * Match progress kept across read calls, so a tag split between buffers is still handled.
     */
    int stopAt=0;
    boolean found = false;

    /**
     * Stream to wrap
     *
     * @param in inputstream to wrap
     */
    public XMLTagFilterInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        //simply read on underlying stream, then scan bytes
        int read = super.read(bytes, off, len);
        for(int ii =off ; ii< off +read;ii++){
            //check out for lowercase xml tag or not
            if(bytes[ii]==lowerXMLtag[0] || stopAt!=0){
                // Scanning stops at the array end or a zero byte and saves the progress in stopAt.
                boolean startReading = true;
                for(int jj=1;jj<lowerXMLtag.length-stopAt;jj++){
                    if(bytes.length<=ii+jj || lowerXMLtag.length<=jj+stopAt){
                        stopAt+=jj;
                        break;
                    }
                    if(bytes[ii+jj]==lowerXMLtag[jj+stopAt] || bytes[ii+jj]==upperXMLtag[jj+stopAt]){
                        if(startReading && ii+1-stopAt>=off && ii+4-stopAt<off+read){
                            byte first=bytes[ii+1-stopAt];
                            bytes[ii+1-stopAt]=bytes[ii+2-stopAt];
                            bytes[ii+2-stopAt]=bytes[ii+3-stopAt];
                            bytes[ii+3-stopAt]=bytes[ii+4-stopAt];
                            bytes[ii+4-stopAt]=first;
                            stopAt=0;
                        }
                    }
                    else {

                        if(bytes[ii+jj]==0){
                            stopAt+=jj;
                        }else{
                            //sequence ended, so reset stopAt
                            stopAt = 0;
                        }
                        break;
                    }
                }
            }
            // Skips bytes already consumed by a partial match.
            if(stopAt>1)
                ii+=stopAt-1;
        }
        return read;
    }
    
}
