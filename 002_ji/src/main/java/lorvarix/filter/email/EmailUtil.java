package lorvarix.filter.email;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import ji.io.XMLTagFilterInputStream;
import ji.io.jiRandomAccess;
import ji.io.jiRandomAccessExtended;
import ji.logging.jiLogger;
import ji.util.CharacterEncoding;

/**
 * Static helpers for choosing character encodings and building readers for email content.
 */
public class EmailUtil {

    /**
     * Whether all ASCII characters are to be converted to the ISO encoding,
     * which is the case when the email content transfer encoding is
     * "quoted-printable".
     *
     * @param message
     * @return boolean - true if all ASCII characters are to be converted
     */
    public static final boolean isConvertASCIIEncodingToISOEncoding(jiEmailMessage message) {
        
        boolean value = false;

        if (message != null) {
            String cte = message.getContentTransferEncoding();

            // The comparison ignores case, so "Quoted-Printable" also counts. Any other or missing
            // transfer encoding yields false, as does a null message.
            if (cte != null && "quoted-printable".equalsIgnoreCase(cte)) {
                value = true;
            }
        }

        return value;
    }

    /**
     * Return the applicable encoding for a simple mail file, based on the
     * message's character encoding if there is one.
     *
     * @param rerand
     * @param msg
     * @return String - encoding
     * @throws Exception
     */
    public static final String getCharEncoding(jiRandomAccess rerand, jiEmailMessage msg) throws Exception {
        String encoding = null;

        // A null message gives a null encoding hint. In that case detection is left to
        // CharacterEncoding with the ISO conversion flag false.
        if (msg != null) {
            encoding = msg.getCharEncoding();
        }

        return CharacterEncoding.getCharEncoding(rerand, encoding, EmailUtil.isConvertASCIIEncodingToISOEncoding(msg));
    }
    
    /**
     * For the remaining data from the current file pointer and an encoding name,
     * return a new Reader for the stream - either a standard reader for the
     * default system locale or one using the validated character encoding.
     * 
     * In addition if the stream needs to take account of XML tags then wrap the
     * stream in an XMLTagFilterInputStream that does the filtering as the reads
     * are done.
     * 
     * @param data
     * @param encoding
     * @param checkForTags - looking for potential xml tags e.g. text/xml type
     * @param logger
     * @throws Exception 
     * @exception - UnsupportedEncodingException if the encoding is unknown
     */
    public static Reader createReader(jiRandomAccessExtended data, 
    																	String encoding, 
    																	boolean checkForTags, 
    																	jiLogger logger) throws Exception, UnsupportedEncodingException {

    	// The new stream covers the bytes from the current file pointer to the end. For example,
    	// with length 1000 and pointer 200 it covers 800 bytes.
    	return EmailUtil.createReader(data.createIndependentInputStream(data.getFilePointer(), Long.valueOf(data.length() - data.getFilePointer())), encoding, checkForTags, logger);
    }

    /**
     * For the given stream and an encoding name, return a new Reader for
     * the stream - either a standard reader for the default system locale or 
     * one using the validated character encoding.
     * 
     * In addition if the stream needs to take account of XML tags then wrap the
     * stream in an XMLTagFilterInputStream that does the filtering as the reads
     * are done.
     * 
     * @param data
     * @param encoding
     * @param checkForTags - looking for potential xml tags e.g. text/xml type
     * @param logger
     * @exception - UnsupportedEncodingException if the encoding is unknown
     */
    public static Reader createReader(InputStream data, String encoding, boolean checkForTags, jiLogger logger) 
    	throws UnsupportedEncodingException {        

        Reader reader = null;

        //
        // If we're looking for document text as well then wrap the read stream into
        // the XML filter that will parse out the tagged text as it goes.
        //
        InputStream wrappedInputStream = data;
        if (checkForTags) {
        	// Tag filtering is applied to the bytes before decoding, so the reader sees
        	// already-filtered data.
        	wrappedInputStream = new XMLTagFilterInputStream(wrappedInputStream);
        }

        //
        // If no encoding then assume system locale is correct
        //
        if (encoding == null) {
            // With no encoding, the reader uses the platform default charset.
            reader = new InputStreamReader(wrappedInputStream);
        }
        else {
            //
            // This takes into account any mapping of incorrectly specified character sets
            //
            encoding = CharacterEncoding.validateCharset(encoding, logger);
            reader = new InputStreamReader(wrappedInputStream, encoding);
        }
        
        return reader;
    }
}
