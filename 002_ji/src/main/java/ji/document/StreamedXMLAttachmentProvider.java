/*
 * Builds a document's attachment list by fetching an XML listing from a streaming URL and turning
 * each attachment element into attachment data. getAttachmentData connects, feeds the response to
 * the inner parser and caches the resulting array, which later calls and isAttachmentAvailable
 * reuse. The inner parser reads docURL and parentId from the enclosing provider to build each
 * entry. Streaming or saving a single attachment does nothing here.
 */
package ji.document;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ji.net.jiNetCache;
import ji.parser.xml.jiParser;
import ji.parser.xml.jiXMLDocHandler;
import ji.util.jiConnectionUtil;
import ji.util.jiUtil;

/**
 * Attachment provider for streaming xml documents
 */
public class StreamedXMLAttachmentProvider implements AttachmentProvider {

    private final URL streamerURL;      // URL for streaming the XML attachment list
    private final URL docURL;           // Original document URL
    private final String parentId;      // Document ID of the calling document
    /**
     * Stays null until a load completes; an empty array records that the listing held no usable
     * entries.
     */
    private jiAttachmentData[] cachedAttachments;

    /**
     * Creates a new instance of the provider.
     * @param streamerURL URL of the streaming XML provider with the attachment list
     * @param docURL original Document URL
     * @param parentId ID of the document containing the attachments
     */
    public StreamedXMLAttachmentProvider(final URL streamerURL, final URL docURL, final String parentId) {
        super();
        this.streamerURL = streamerURL;
        this.docURL = docURL;
        this.parentId = parentId;
    }

    /**
     * Returns false when there is no streamer URL or the loaded
     * attachment list turned out to be empty.
     */
    public boolean isAttachmentAvailable() {
        if (streamerURL == null) return false;
        // Before any load this returns true whenever a streamer URL exists, so availability is
        // optimistic until getAttachmentData has run.
        if (cachedAttachments != null && cachedAttachments.length == 0) return false;
        return true;
    }

    public jiAttachmentData[] getAttachmentData() throws Exception {
        // Once loaded, the listing is never fetched again; if a load throws, the cache stays null
        // and the next call retries.
        if (cachedAttachments != null) return cachedAttachments;
        if (streamerURL != null) {
            URLConnection conn = jiConnectionUtil.connectURLRetrieveDataOnly(streamerURL,
                    null, false, parentId, new jiDocHandler.StreamerOptions(parentId));

            InputStream is = conn.getInputStream();
            AttachmentDataParser adp = new AttachmentDataParser();
            jiParser.parse(adp, new InputStreamReader(is));
            is.close();
            List dataList = adp.getAttachmentData();
            // The parser's list is null when no attachment element appeared, so an empty array is
            // stored to mark the result as loaded.
            if (dataList == null) {
                cachedAttachments = new jiAttachmentData[0];
            } else {
                cachedAttachments = (jiAttachmentData[]) dataList.toArray(new jiAttachmentData[] {});
            }
            return cachedAttachments;
        } else return null;
    }

    /**
     * Inline attachments get no separate handling and share the same cached array.
     */
    public jiAttachmentData[] getAttachmentDataWithInlines() throws Exception {
        return getAttachmentData();
    }

    public void streamAttachment(final jiAttachmentData data, final OutputStream out) throws Exception {
        // Not supported
    }

    public void saveAttachment(final jiAttachmentData data, final OutputStream out, final jiNetCache cache) throws Exception {
        // Not supported
    }

    public class AttachmentDataParser implements jiXMLDocHandler {

        /**
         * Appended to the unescaped document URL to give the reference prefix that every entry
         * shares.
         */
        private final String refStr = "#attach=";

        private List<jiAttachmentData> attachments;

        public void startElement(final String elementName, final Map<String, String> attrs) throws Exception {
            if ("attachment".equals(elementName)) {
                // The list is created on the first attachment element even when that element is
                // skipped, which leaves an empty list rather than null.
                if (attachments == null) attachments = new ArrayList<>();
                String displayName = attrs.get("displayName");
                // Elements without a displayName add no entry.
                if (displayName != null) {
                    displayName = jiUtil.decodeHex(displayName, 4);
                    final String attachPrefix = jiUtil.unescape(docURL.toExternalForm()) + refStr;
                    int index = 0;
                    final String attachIndex = attrs.get("attachIndex");
                    if (attachIndex != null && attachIndex.length() > 0) {
                        // attachIndex is one-based in the XML, so "3" becomes index 2; a missing
                        // or empty value keeps 0, and a non-numeric value throws
                        // NumberFormatException.
                        index = Integer.valueOf(attachIndex).intValue() - 1;
                    }
                    String extension = attrs.get("extension");
                    String mimetype = attrs.get("mimetype");
                    String iconbase = attrs.get("iconbase");
                    // The decoded displayName fills all three name arguments.
                    jiAttachmentData data = new jiAttachmentData(index, null, attachPrefix, displayName, displayName, displayName, mimetype, extension,
                            false, parentId);
                    attachments.add(data);
                }
            }
        }

        public void endElement(String s) throws Exception {
        }

        public void startDocument() throws Exception {
        }

        public void endDocument() throws Exception {
        }

        public List<jiAttachmentData> getAttachmentData() {
            return attachments;
        }

        public void text(String elementText) throws Exception {
        }

    }

}
