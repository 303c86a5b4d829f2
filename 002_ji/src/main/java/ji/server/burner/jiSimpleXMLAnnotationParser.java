package ji.server.burner;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import ji.annotate.api.jiAnnotations;
import ji.document.jiBurnHelper;
import ji.parser.xml.jiParser;
import ji.parser.xml.jiXMLDocHandler;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;

import valritor.util.jiBaseUtil;

/**
 * Parser for burnspec annotation content.
 * Simply call the parseAnnotations() method and pass in the XML content.
 * Only the annotations for the desired page will be returned.
 *
 */
public class jiSimpleXMLAnnotationParser
{
    private int targetPage;
    /**
     * Created lazily when the first valid checksum is seen. It stays null when no element carries
     * CRC32checksumFile.
     */
    private Map<Long, Long> crc32Checksums = null;
    private jiBurnHelper image;
    private jiStatusListener listener;

    /**
     * Create a new annotation parser based on the passed in image and status listener.
     *
     * @param image
     *    The burn helper image.
     * @param listener
     *    The status listener.
     */
    public jiSimpleXMLAnnotationParser(jiBurnHelper image, jiStatusListener listener)
    {
        this.image = image;
        this.listener = listener;
    }

    /**
     * Parse the XML annotation content and wrap it as jiAnnotations.
     * All annotations not associated with the passed in pageno will be ignored,
     * unless pageno is -1.
     *
     *
     * @param pageno
     *     the page number for the annotations to return.
     * @param xmlSource
     *     The XML annotation content.
     * @return
     *     A jiAnnotations object containing annotations for the specified page.
     *
     * @throws Exception
     *    If an error parsing occurs.
     */
    public jiAnnotations parseAnnotations(int pageno, String xmlSource) throws Exception
    {
        if (xmlSource == null)
        {
            return null;
        }

        // Parser state is held per instance, so one instance must not parse two documents at the
        // same time.
        this.targetPage = pageno;
        this.crc32Checksums = null;

        AnnotationHandler annotHandler = new AnnotationHandler();
        // The string is re-encoded as UTF-8 and read back with the same charset, so non-ASCII
        // characters pass through unchanged.
        jiParser.parse(annotHandler, new InputStreamReader(new ByteArrayInputStream(xmlSource.getBytes("UTF-8")), "UTF-8"));

        String lines[] = annotHandler.getAnnotationLines();

        return image.parseAnnotationLines(lines, pageno, listener);
    }

    /**
     * Get the CRC32 checksum for the passed page if found while parsing.
     *
     * @param pageno
     *     Page number to locate CRC32 checksum for.
     * @return
     *     Discovered CRC32 checksum or 0 if not found.
     */
    public long getCRC32Checksum(long pageno)
    {
        if (crc32Checksums != null)
        {
            // Missing pages yield 0. A real checksum of 0 cannot be told apart from "not found".
            Long checksum = crc32Checksums.get(new Long(pageno));

            if (checksum != null)
            {
                return checksum.longValue();
            }
        }

        return 0L;
    }

    /**
     * Convenience method to get the checksum for the first page.
     *
     * @see
     *    #getCRC32Checksum(long)
     */
    public long getCRC32Checksum()
    {
        return getCRC32Checksum(1);
    }

    // Internal class for receiving XML parser events and building INI-format lines
    private class AnnotationHandler implements jiXMLDocHandler
    {
        private boolean invertedAnnotations;
        private List<List<String>> lines;

        public AnnotationHandler()
        {
            this.invertedAnnotations = false;
            this.lines = new ArrayList<List<String>>();
        }

        public void startDocument() throws Exception
        {
            // Nothing to do
        }

        public void endDocument() throws Exception
        {
            // Nothing to do
        }

        public void text(String text) throws Exception
        {
            // Nothing to do
        }

        public void startElement(String elementName, Map<String, String> attributes) throws Exception
        {
            // Burnspec versions before 1.2 have their annotations in reverse order
            if (elementName.equals("burnspec"))
            {
                String version = attributes.get("version");

                if (jiBaseUtil.compare(version, new int[] {1, 2}) < 0)
                {
                    invertedAnnotations = true;
                }
            }
            if(elementName.equalsIgnoreCase("page"))
            {
                 try
                 {
                     // A page with a missing or non-numeric number attribute is skipped silently,
                     // and its checksum is not recorded.
                     int pageno = Integer.parseInt(attributes.get("number"));

                     if (pageno == targetPage || targetPage == -1)
                     {
                         handleChecksum(attributes, pageno);
                     }

                 }
                 catch (NumberFormatException nfe)
                 {
                      // do nothing
                 }
            }

            if (elementName.equalsIgnoreCase("annotation"))
            {
                List<String> annotationLines = new ArrayList<String>();

                String page = attributes.get("page");
                // Annotations without a valid page attribute count as page 0. They are kept only
                // when every page is requested (-1).
                int p = jiUtil.parseInt(page, 0);

                // Ignore annotations not on the target page.
                if (targetPage != -1 && p != targetPage)
                {
                    return;
                }

                // Handle CRC32 checksum.
                handleChecksum(attributes, p);

                String type = attributes.get("type");
                // A missing type yields the section header "[null]".
                annotationLines.add("[" + type + "]");

                // The attribute map's iteration order sets the order of the key=value lines. The
                // checksum attribute is left out of the INI output.
                for (String name : attributes.keySet())
                {
                    if (!(name.equals("type") || name.equals("CRC32checksumFile"))) // don't put type inside the braces
                    {
                        annotationLines.add(name + "=" + attributes.get(name));
                    }
                }
                // The empty line separates sections in the flattened INI text.
                annotationLines.add("");
                lines.add(annotationLines);
            }
        }

        // Check for CRC32 checksum
        private void handleChecksum(Map<String, String> attributes, long pnum)
        {
            Long checkSum = null;
            if (crc32Checksums != null)
            {
                checkSum = crc32Checksums.get(pnum);
            }

            // The first checksum found for a page wins. Later elements for the same page cannot
            // replace it.
            if (checkSum == null)
            {
                try
                {
                    // A missing attribute makes Long.valueOf(null) throw NumberFormatException.
                    // That is caught here, so nothing is recorded.
                    checkSum = Long.valueOf(attributes.get("CRC32checksumFile"));

                    if (checkSum != null)
                    {
                        if (crc32Checksums == null)
                        {
                            crc32Checksums = new HashMap<Long, Long>();
                        }

                        crc32Checksums.put(pnum, checkSum);
                    }
                }
                catch (NumberFormatException nfe)
                {
                    // do nothing
                }
            }
         }

        public void endElement(String elementName) throws Exception
        {
        }

        public String[] getAnnotationLines()
        {
            List<String> list = new ArrayList<String>();

            // Each annotation's lines are kept together. Only the order of whole annotations is
            // reversed, never the lines within one annotation.
            if (invertedAnnotations)
            {
                // For older burnspec (< v1.2), go through the list in reverse order
                ListIterator it = lines.listIterator(lines.size());

                while (it.hasPrevious())
                {
                    List<String> annotationLines = (List<String>) it.previous();
                    Iterator iter = annotationLines.iterator();

                    while (iter.hasNext())
                    {
                        String line = (String) iter.next();
                        list.add(line);
                    }
                }
            }
            else
            {
                Iterator it = lines.iterator();

                while (it.hasNext())
                {
                    List<String> annotationLines = (List<String>) it.next();
                    Iterator iter = annotationLines.iterator();

                    while (iter.hasNext())
                    {
                        String line = (String) iter.next();
                        list.add(line);
                    }
                }
            }

            String[] result = new String[list.size()];

            for (int i=0; i < result.length; i++)
            {
                result[i] = list.get(i);
            }
            return result;
        }
    }
}
