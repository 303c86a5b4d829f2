package ji.server.annotation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Vector;

import ji.logging.jiLogger;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Parses the bracketed text annotation format into Annotation objects. A section starts at a line
 * ending in "[type]", and the lines after it belong to that section. A lone [EMPTY] marker means
 * "no annotations" and must never be mixed with real sections.
 */
public class AnnotationParser {

    private final static boolean debug = false;
    /**
     * Cached process-wide on first use. The check-then-set is not synchronized, so two threads may
     * both compute the value, and both get the same result.
     */
    private static boolean gotDefaultEncoding = false;
    private static String defEncoding = null;

    /**
     * These flags are per instance, so each parse uses a fresh parser to start clean.
     */
    private boolean emptyMarkerPresent;
    private boolean annotationDataPresent;

    /**
     * Parse Annotation data and extract annotations.
     * 
     * @param is
     *            Stream containing the Annotation data.
     * @param inputEncoding
     *            Encoding of the Annotation data to read (optional: the default encoding is used when {@code null}).
     * @param logger
     *            Logger.
     * @return Annotations holder which containes Annotation objects.
     * @throws AnnotationParseException
     */
    public final static Annotations getAnnotations(final InputStream is, final String inputEncoding, final jiLogger logger)
            throws AnnotationParseException {
        // A null stream gives a null result rather than an exception.
        Annotations annotations = null;

        if (is != null) {

            // Convert data from file into Vector of lines.
            //
            Vector<String> lines = convertToLines(is, inputEncoding, logger);

            // Separate annotations into individual lines for an individual
            // annotation.
            //
            annotations = new AnnotationParser().processLines(lines, logger);
        }

        return annotations;
    }

    public final static Annotations getAnnotations(InputStream is, String inputEncoding, final int requestedPage,
            final jiLogger logger) throws AnnotationParseException {
        Annotations annotations = getAnnotations(is, inputEncoding, logger);
        if (annotations != null) {
            // Keeps only the requested page, ordered by ordinal. If that page has no annotations,
            // the result is an empty holder.
            annotations = new Annotations(annotations.getAnnotations(requestedPage));
        }
        return annotations;
    }

    /**
     * Converts annotation data in XML to AnnotationHandler data.
     * 
     * @param xmlString
     *            Annotation data in XML.
     * @param handler
     *            AnnotationHelper
     * @return Annotations holder containing converted annotation data.
     * @throws IOException
     * @throws AnnotationParseException
     */
    public static Annotations getAnnotations(String xmlString, AnnotationHandler handler, String encoding)
            throws IOException, AnnotationParseException {

        // Round-trips the XML through the handler to get the bracket format in UTF-8. If the
        // handler writes nothing, the text becomes [EMPTY], so parsing gives an empty result
        // instead of the "no marker" error.
        ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();

        // Convert XML string to UTF-8 encoded AnnotationHandler data.
        //
        String outputEncoding = "UTF-8";

        handler.saveAnnotations(
                false,
                new ByteArrayInputStream(xmlString.getBytes(encoding)), xmlOut, encoding,
                outputEncoding, false
                );

        String annotString = new String(xmlOut.toByteArray(), outputEncoding);
        xmlOut.close();

        if (jiUtil.isEmpty(annotString)) {
            annotString = "[EMPTY]";
        }

        // A null logger turns off parser logging for this path.
        return getAnnotations(annotString.getBytes(outputEncoding), outputEncoding, null);
    }

    /**
     * Parse Annotation data and extract annotations.
     * 
     * @param data
     *            Annotation data.
     * @param encoding
     *            Encoding of the Annotation data to read.
     * @param logger
     *            Logger.
     * @return Annotations holder which containes Annotation objects.
     * @throws AnnotationParseException
     */
    public final static Annotations getAnnotations(final byte[] data, final String encoding, final jiLogger logger)
            throws AnnotationParseException {
        Annotations annotations = null;

        // Convert data from file into Vector of lines.
        //
        Vector<String> lines = convertToLines(data, encoding, logger);

        //
        // Separate annotations into individual lines for an individual
        // annotation.
        //
        annotations = new AnnotationParser().processLines(lines, logger);

        return annotations;
    }

    // ------------------------------------------------------------------------------------------------
    // --
    // -- Methods for setting the Annotation Data.
    // --
    // -- Separate the Annotation data to individual Annotation objects.
    // --
    // ------------------------------------------------------------------------------------------------

    /**
     * Creates an AnnotationHolder which contains a vector of Annotation objects which represent all the annpotations found.
     * 
     * @param lines
     *            Vector containing lines of data for each annotation.
     * @throws AnnotationParseException
     */
    private final Annotations processLines(Vector<String> lines, final jiLogger logger) throws AnnotationParseException {

        Annotations annotations = null;

        if (lines != null) {
            log(logger, "Separating annotations...");

            // If convertToLines failed it returns null, and this method then returns null too
            // rather than throwing.
            annotations = new Annotations(getAnnotationsByType(lines));

        }

        return annotations;
    }

    private final Vector<Annotation> getAnnotationsByType(Vector<String> lines) throws AnnotationParseException {

        String annotType = null;
        Vector<String> annotData = null;
        Vector<Annotation> lis = null;
        String line = null;
        char cc = 0;
        int leftBracketIndex = -1;
        int rightBracketIndex = -1;
        boolean isBracketLine = false;
        int ordinal = -1;

        // Scans once and cuts sections at header lines. For example, "[A]", "x", "[B]", "y" gives
        // A(x) with ordinal 0 and B(y) with ordinal 1.
        for (int li = 0, len = lines.size(); li < len; li++) {
            line = lines.elementAt(li);
            isBracketLine = false;

            // Check if the line contains a '['
            //
            leftBracketIndex = line.indexOf("[");

            if (leftBracketIndex >= 0) {
                rightBracketIndex = line.indexOf("]", leftBracketIndex + 1);

                if (rightBracketIndex >= 0) {

                    // The right bracket must be the last character of the
                    // line.
                    //
                    if (rightBracketIndex >= (line.length() - 1)) {

                        if (annotData != null) {

                            // Found a new Annot, flush old if it exists.
                            if (lis == null) {
                                lis = new Vector<Annotation>(100);
                            }

                            lis.addElement(new Annotation(annotType, annotData, ordinal));
                            // The Annotation is built before this clear runs and receives this
                            // same vector. Clearing it here may empty the data the Annotation
                            // holds, unless the constructor copies it.
                            annotData.clear();
                            annotData = null;
                        }

                        annotType = line.substring(leftBracketIndex + 1, rightBracketIndex);

                        // The match ignores case, so "[empty]" is also taken as the marker.
                        // Parsing stops at the marker, and any lines after it are never examined.
                        if (annotType.toLowerCase().equals("empty")) {
                            if (annotationDataPresent) {
                                throw new AnnotationParseException(
                                        "Annotation data contains annotation data and an [EMPTY] marker, invalid.");
                            }
                            annotType = null; // Ignore this type
                            emptyMarkerPresent = true;
                            break;
                        } else {

                            if (emptyMarkerPresent) {
                                throw new AnnotationParseException(
                                        "Annotation data contains an [EMPTY] marker and annotation data, invalid.");
                            }
                            annotationDataPresent = true;
                        }
                        // Lines that come before the first header have no section, so they are
                        // dropped.
                        annotData = new Vector<String>(100);
                        isBracketLine = true;
                        ordinal++;

                    }
                }
            }

            if (!isBracketLine && (annotData != null)) {
                annotData.addElement(line);
            }

        }

        // Need to flush the last set of annotations
        //
        if (annotData != null) {
            if (lis == null) {
                lis = new Vector<Annotation>(100);
            }
            lis.addElement(new Annotation(annotType, annotData, ordinal));
            annotData.clear();
            annotData = null;
        }

        // Input with neither sections nor a marker is rejected. A valid [EMPTY] returns null here,
        // and the Annotations constructor turns that into an empty list.
        if (((lis == null) || (lis.size() == 0)) && !emptyMarkerPresent) {
            // Trying to parse incorrect annotation format
            //
            throw new AnnotationParseException("No [EMPTY] marker or annotation data found, invalid");
        }
        return lis;
    }

    /**
     * Convert data to a vector of lines.
     * 
     * @param value
     *            Value containing binary data.
     * @return Vector of lines extracted from the data.
     */
    private final static Vector<String> convertToLines(final byte[] value, final String encoding, final jiLogger logger) {

        return convertToLines(new ByteArrayInputStream(value), encoding, logger);

    }

    /**
     * Convert data to a Vector of Strings where each String should be the exact Annotation data without break of line or carriage return.
     * 
     * @param is
     *            Input stream containing text data.
     * @return Vector of lines extracted from the file, or {@code null} if the conversion failed.
     */
    private final static Vector<String> convertToLines(final InputStream is, final String inputEncoding, final jiLogger logger) {

        Vector<String> lines = null;

        try {

            // Our initial capacity is 100 lines.
            //
            lines = new Vector<String>(100);
            String line = null;
            LineNumberReader br = null;

            InputStreamReader ir = null;

            // One retry is allowed. A read failure rewinds the stream and tries the platform
            // default encoding.
            int numAttempts = 2;

            String encoding = (inputEncoding != null) ? inputEncoding : getDefaultEncoding();

            while (numAttempts > 0) {

                try {

                    if (encoding != null) {

                        ir = new InputStreamReader(is, encoding);
                    } else {

                        ir = new InputStreamReader(is);
                    }

                } catch (Exception ee) {

                    // An unusable encoding name falls back at once to the default, without using
                    // up an attempt.
                    log(logger, "Error processing annotations with encoding: " + encoding, ee);
                    encoding = getDefaultEncoding();
                    log(logger, "Using default encoding : " + encoding);
                    ir = new InputStreamReader(is, encoding);
                }

                log(logger, "Encoding: " + encoding);

                try {

                    br = new LineNumberReader(ir);
                    int num = 0;

                    line = br.readLine();

                    // Read whole file buffering lines that contain Annotation
                    // data.
                    //
                    while (line != null) {

                        if (line != null) {

                            num++;
                            lines.addElement(line);
                        }
                        line = br.readLine();

                    }

                    numAttempts = 0;

                } catch (Exception ee) {

                    log(logger, "Error reading annotation data: " + ee);
                    log(logger, "Error processing data with encoding: " + encoding);
                    if (--numAttempts > 0) {
                        // reset() needs a stream that supports mark/reset, such as the
                        // ByteArrayInputStream from the byte[] path. Lines read before the failure
                        // stay in the list, so a retry can produce duplicate lines.
                        is.reset();
                        encoding = getDefaultEncoding();
                        log(logger, "Retrying with with encoding: " + encoding);

                        try {
                            if (ir != null) {

                                ir.close();
                            }
                        } catch (IOException eeee) {
                        }

                        try {

                            if (br != null) {

                                br.close();
                            }
                        } catch (IOException eeee) {
                        }

                    } else {

                        throw new Exception("Erorr: Aborting annotation processing, failed to extract annotation data.");

                    }

                }
            }

            // The caller's stream is closed here whether the read succeeded or not.
            try {

                if (br != null) {

                    br.close();
                }

                if (ir != null) {

                    ir.close();
                }

                if (is != null) {
                    is.close();
                }
            } catch (IOException eeee) {
            }

            // First pass: trims whitespace and stray CR/LF, then drops lines that are empty.
            if (lines.size() > 0) {
                int index;

                Vector<String> tmp = new Vector<String>();

                for (index = 0; index < lines.size(); index++) {

                    String item = lines.elementAt(index);

                    // Trim string (this is why we need a tmp vector)
                    //
                    item = item.trim();

                    // Skip empty strings or strings with only a CR.
                    // Also trim CR'LF if there is a series of them at the start
                    // or end of the string
                    //
                    item = trimCRLF(item);
                    if (!isEmpty(item)) {

                        tmp.addElement(item);

                    }
                }
                lines = tmp;
            }

            // Second pass: also drops "//" comments and lines starting with "<", so stray XML
            // never becomes section data. Input with no lines at all is an error, reported as a
            // null return.
            if (lines.size() > 0) {

                // Remove extra spaces, empty lines, and comments.
                //
                Vector<String> tmp = new Vector<String>(lines.size());

                String item;
                for (int i = 0, len = lines.size(); i < len; i++) {
                    item = lines.elementAt(i);

                    item = item.trim();

                    // Trim string.
                    item = trimCRLF(item);

                    // Ignore comments also...
                    //
                    if (!isEmpty(item) && !item.startsWith("//") && !item.startsWith("<")) {

                        tmp.addElement(item);
                    }
                }

                lines = tmp;
            } else {

                throw new Exception("Error: Empty Annotation Data!");

            }

        } catch (Exception e) {
            log(logger, "Conversion stage failed", e);
            lines = null;
        }

        return lines;
    }

    /**
     * Log message that is passed.
     * 
     * @param message
     *            Message to be logged.
     */
    private final static void log(final jiLogger logger, final String message) {
        // Messages are written only when annotation or burn tracing is on and a logger was
        // supplied.
        if (logger != null && (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)
                || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))) {
            logger.log(message);
        }
    }

    /**
     * Log message and throwable that is passed.
     *
     * @param message
     *            Message to be logged.
     */
    private final static void log(final jiLogger logger, final String message, final Throwable t) {
        if (logger != null && (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)
                || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))) {
            logger.log(message, t);
        }
    }

    /**
     * Finds the platform default charset name as seen by InputStreamReader. If that fails, it
     * returns null, which later means the no-charset reader constructor is used.
     */
    public final static String getDefaultEncoding() {
        try {

            if (!gotDefaultEncoding) {
                byte[] temp = "Test String".getBytes();
                ByteArrayInputStream bis = new ByteArrayInputStream(temp);
                InputStreamReader ir = new InputStreamReader(bis);

                defEncoding = ir.getEncoding();

                ir.close();
                bis.close();
                gotDefaultEncoding = true;
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }

        return defEncoding;
    }

    private static boolean isEmpty(String value) {
        boolean result = true;

        if (value != null && value.length() > 0) {
            result = false;
        }

        return result;
    }

    /**
     * Removes line feeds and carriage returns at the beginning and end of strings.
     * 
     * @param str
     *            String whose line breaks at beginning and end of string will be removed.
     * @return String of passed in string with line breaks at beginning and end removed.
     */
    private final static String trimCRLF(String str) {
        // Strips leading LFs and then leading CRs, so a leading "\r\n" is only partly removed:
        // "\r\nx" becomes "\nx". The two trailing loops mirror this, so "x\r\n" becomes "x".
        String result = str;

        try {

            if (result != null) {
                while (result.startsWith("\n")) {
                    result = result.substring(1);

                }

                while (result.startsWith("\r")) {
                    result = result.substring(1);

                }

                while (result.endsWith("\r")) {
                    result = result.substring(0, result.length() - 1);
                }

                while (result.endsWith("\n")) {
                    result = result.substring(0, result.length() - 1);
                }

            }

        } catch (Exception eeee) {

            jiLogManager.handleException(null, eeee);

        }

        return result;

    }

}
