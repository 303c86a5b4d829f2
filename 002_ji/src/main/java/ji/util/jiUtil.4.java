package ji.util;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import ji.awt.jiDimension;
import ji.awt.jiDoubleDimension;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.jiFilterTransformedFile;
import ji.filter.jiFontUsageRecorder;
import ji.filter.jiWorksheetFilter;
import ji.image.jiImageHeader;
import ji.res.jiMsg;
import ji.res.jiVersionText;
import ji.res.jiVersionUtils;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public final class jiUtil extends jiUtilSimple {
    public static jiPerformanceLog perfLog = null;

    /**
     * Builds the multi-line "label = value" text for the image properties display. It returns ""
     * when header is null. Any exception is logged at the end and the text built up to that point
     * is returned, so a failure truncates the listing instead of aborting. currentFilter and
     * document must be non-null and perfLog must be set, or the listing stops at their first use.
     */
    public static final String getImageHeaderProps(jiDocument document, jiImageHeader header,
            jiStatusListener statusListener, String currentPage, String id, int displayedPage,
            int numPages, jiFilter currentFilter) {
        String props0Text = "";
        String props1Text;
        if (header != null) {
            try {
                String productTitle = jiVersionText.getAppTitle(id);
                // The first line always carries the application title and its versions, even when
                // every later step fails.
                props0Text = productTitle + "  = " + jiVersionUtils.getFullUserDisplayVersion(id, false) + " " + jiVersionUtils.getCodeVersionNoNull(id, CommonUtil.isServer()) + "\n";

                if (isEmpty(header.serverVersion) == false) {
                    props1Text = jiMsg.strRes(1304, id) + " = ";
                    // The server's user version, when present, goes before the plain server
                    // version on the same line.
                    if (isEmpty(header.serverUserVersion) == false) {
                        props1Text += header.serverUserVersion + " ";
                    }
                    props1Text += header.serverVersion;
                    props0Text += props1Text + "\n";
                }
                if (isEmpty(header.serverError) == false) {
                    props0Text += jiMsg.strRes(1363, id) + " = " + header.serverError + "\n";
                }
                props0Text += "\n";

                if (isEmpty(currentPage) == false) {
                    props0Text += strCase(jiMsg.strRes(270, id)) + " = " + currentPage + "\n";
                }
                // currentObject takes precedence over filename. Both pass through removeEquals so
                // a name cannot add a second '=' to its line.
                if (header.currentObject != null) {
                    props0Text += jiMsg.strRes(669, id) + " = " + removeEquals(getDisplayableFilename(header.currentObject)) + "\n";

                } else if (header.filename != null) {
                    props0Text += jiMsg.strRes(669, id) + " = " + removeEquals(getDisplayableFilename(header.filename)) + "\n";
                }
                // The source length is listed only when positive, while the file length is always
                // listed, even as 0.
                if (header.sourceLength > 0) {
                    props0Text += jiMsg.strRes(1201, id) + " = " + getValueAsText(header.sourceLength, id) + "\n";
                }
                props0Text += jiMsg.strRes(670, id) + " = " + getValueAsText(header.fileLength, id) + "\n";
                String mimetype = null;
                // The original MIME type, format and filter are preferred when set, so the listing
                // shows the input type rather than the converted one.
                if (header.originalMimetype != null) {
                    mimetype = header.originalMimetype;
                } else {
                    mimetype = header.fullMimeType;
                }
                props0Text += jiMsg.strRes(671, id) + " = " + mimetype + "\n";
                String originalFormat = null;
                if (header.originalFormat != null) {
                    originalFormat = header.originalFormat;
                } else {
                    originalFormat = header.format;
                }
                props0Text += jiMsg.strRes(672, id) + " = " + originalFormat + "\n";
                String filterName = null;
                if (header.originalFilter != null) {
                    filterName = header.originalFilter;
                } else {
                    filterName = header.filterName;
                }
                props0Text += "  = " + filterName + "\n";
                // The displayed page number is shown only for documents with more than one page.
                if (numPages > 1) {
                    props0Text += jiMsg.strRes(302, id) + " = " + displayedPage + "\n";
                }
                String delayedPageCountText = " ";
                if (currentFilter.getDelayedPageCountProvider() != null) {
                    currentFilter.getDelayedPageCountProvider();
                    delayedPageCountText += jiUtil.getPageCountUpdateText(document, displayedPage, document.getPageEntity(1, null));
                }

                // A non-positive numPages falls back to the page count stored in the header.
                if (numPages > 0) {
                    props0Text += jiMsg.strRes(778, id) + " = " + numPages + delayedPageCountText + "\n";
                } else {
                    props0Text += jiMsg.strRes(778, id) + " = " + header.getNumPages() + delayedPageCountText + "\n";
                }
                if (currentFilter instanceof jiWorksheetFilter) {
                    String forcedPagesText = null;
                    jiWorksheetFilter worksheetFilter = (jiWorksheetFilter) currentFilter;
                    if (worksheetFilter.isForcedPageMode()) {
                        forcedPagesText = jiMsg.strRes(1810, id);
                    } else if (worksheetFilter.isSheetViewMode()) {
                        forcedPagesText = jiMsg.strRes(1811, id);
                    } else {
                        forcedPagesText = jiMsg.strRes(1812, id);
                    }
                    props0Text += jiMsg.strRes(1809, id) + " = " + forcedPagesText + "\n";
                }
                String bitDepthText = "" + header.pixelDepth;
                // -1 means no original depth is known. The original depth is shown beside the
                // current one only when both are known and differ.
                if ((header.orignalPixelDepth != -1) && (header.orignalPixelDepth != header.pixelDepth)) {
                    int orig = header.orignalPixelDepth;
                    bitDepthText = "" + orig + " (" + jiMsg.strRes(679, id) + " " + header.pixelDepth + ")\n";
                }
                props0Text += "\n" + jiMsg.strRes(677, id) + " = " + bitDepthText + "\n";
                jiDoubleDimension dbuff = header.getDisplayImageResolution();
                jiDimension dbuff2 = header.getDisplayImageDimensions();
                jiDoubleDimension dbuff3 = header.getDisplayImageDimensionsInInches();
                String imageSizeInfoText1 = jiMsg.strRes(673, id) + " = " + dbuff2.width + " " + jiMsg.strRes(675, id);
                String imageSizeInfoText2 = jiMsg.strRes(674, id) + " = " + dbuff2.height + " " + jiMsg.strRes(675, id);
                // Physical sizes are added only when both settings allow it and the resolution on
                // that axis is positive, which avoids dividing by an unknown resolution.
                if (jiConfig.isSet(jiConfig.INFO_DIALIG_SHOW_SIZE_UNITS, id)
                        && jiDocumentConfig.isSet(id, jiDocumentConfig.ALLOW_RESOLUTION_TAGS)) {
                    if (dbuff.getWidth() > 0.0) {
                        if (jiConfig.isSet(jiConfig.INFO_DIALOG_UNITS_CM, id) == false) {
                            imageSizeInfoText1 = imageSizeInfoText1 + " (" + strDecimalPlaces(dbuff3.getWidth() + "", 2) + " " + jiMsg.strRes(1186, id).toLowerCase() + ")";
                        } else {
                            // 2.54 converts inches to centimetres, e.g. 8.5 in gives 21.59 cm.
                            imageSizeInfoText1 = imageSizeInfoText1 + " (" + strDecimalPlaces((2.54 * dbuff3.getWidth()) + "", 2) + " " + jiMsg.strRes(1188, id).toLowerCase() + ")";
                        }
                    }
                    if (dbuff.getHeight() > 0.0) {
                        if (jiConfig.isSet(jiConfig.INFO_DIALOG_UNITS_CM, id) == false) {
                            imageSizeInfoText2 = imageSizeInfoText2 + " (" + strDecimalPlaces(dbuff3.getHeight() + "", 2) + " " + jiMsg.strRes(1186, id).toLowerCase() + ")";
                        } else {
                            imageSizeInfoText2 = imageSizeInfoText2 + " (" + strDecimalPlaces((2.54 * dbuff3.getHeight()) + "", 2) + " " + jiMsg.strRes(1188, id).toLowerCase() + ")";
                        }
                    }
                }
                props0Text += imageSizeInfoText1 + "\n";
                props0Text += imageSizeInfoText2 + "\n";
                String resolutionXText;
                if (jiDocumentConfig.isSet(id, jiDocumentConfig.ALLOW_RESOLUTION_TAGS)) {
                    // -1 means the user chose no resolution. The chosen value is reported only
                    // when it differs from the X resolution of the image.
                    if ((header.userSelectedResolution != -1) && (header.userSelectedResolution != dbuff.getWidth())) {
                        double orig = header.userSelectedResolution;
                        resolutionXText = strDecimalPlaces(orig + "", id);
                        imageSizeInfoText1 = jiMsg.strRes(1308, id, new Object[]{resolutionXText, strDecimalPlaces(dbuff.getWidth() + "", 2)});
                        imageSizeInfoText2 = jiMsg.strRes(1309, id, new Object[]{resolutionXText, strDecimalPlaces(dbuff.getHeight() + "", 2)});
                        props0Text += imageSizeInfoText1 + "\n";
                        props0Text += imageSizeInfoText2 + "\n";
                    } else {
                        imageSizeInfoText1 = "X " + jiMsg.strRes(676, id) + " = " + strDecimalPlaces(dbuff.getWidth() + "", 2) + " dpi";
                        imageSizeInfoText2 = "Y " + jiMsg.strRes(676, id) + " = " + strDecimalPlaces(dbuff.getHeight() + "", 2) + " dpi";
                        props0Text += imageSizeInfoText1 + "\n";
                        props0Text += imageSizeInfoText2 + "\n";
                    }
                }
                if ((header.fonts > 0) || (header.images > 0)) {
                    props0Text += "\n";
                    String imagesRessources2 = jiMsg.strRes(1221, id);
                    imagesRessources2 += " = " + document.getResourcesCount() + "\n";
                    String fontsRessources2 = jiMsg.strRes(1222, id);
                    fontsRessources2 += " = " + document.getResourcesRetrieved() + "\n";
                    props0Text += imagesRessources2 + fontsRessources2;
                }
                if ((header.fonts > 0) || (header.images > 0)) {
                    props0Text += "\n";
                    String imagesRessources1 = jiMsg.strRes(1217, id);
                    imagesRessources1 += " = " + header.fontsRetrieved + "\n";
                    String fontsRessources1 = jiMsg.strRes(1219, id);
                    fontsRessources1 += " = " + header.imagesRetrieved + "\n";
                    props0Text += imagesRessources1 + fontsRessources1;
                    String imagesInCache = jiMsg.strRes(1218, id);
                    props0Text += "\n";
                    imagesInCache += " = " + header.fontsPreCached + "\n";
                    String fontsInCache = jiMsg.strRes(1220, id);
                    fontsInCache += " = " + header.imagesPreCached + "\n";
                    props0Text += imagesInCache + fontsInCache;
                }
                // Records whether a blank separator line was already written, so the timing block
                // below starts with exactly one blank line.
                boolean switched = false;
                if (isEmpty(header.timeType) == false) {
                    try {
                        StringTokenizer tok = new StringTokenizer(header.timeType, ":");
                        // A timeType made only of ':' yields no tokens and so adds no blank line.
                        if (tok.countTokens() > 0) {
                            props0Text += "\n";
                            switched = true;
                        }
                        while (tok.hasMoreTokens()) {
                            props0Text += strTrim(tok.nextToken()) + "\n";
                        }
                    } catch (Exception e) {
                        jiLogManager.handleException(id, e);
                    }
                }

                String serverSendTime = jiMsg.strRes(723, id) + " = ";
                // A fractional rate is truncated to whole bytes by the int cast. "-" stands for no
                // measured rate.
                if (header.generalBytesPerSecond > 0.0) {
                    serverSendTime += getValueAsText((int) header.generalBytesPerSecond, id) + "/" + jiMsg.strRes(663, id) + "\n";
                } else {
                    serverSendTime += "-\n";
                }
                props0Text += serverSendTime;

                try {
                    if ((header.decompressionTime > 0)) {

                        // Milliseconds to seconds, truncated (not rounded) to three decimals:
                        // 1234567 ms gives "1234.567", 1500 ms gives "1.5". The singular unit is
                        // used only for exactly 1.0.
                        double renderTimeValue = ((double) header.decompressionTime) / 1000;
                        String renderTime = "" + renderTimeValue + "";
                        int dotKomma = renderTime.indexOf(".");
                        if (dotKomma > 0) {
                            renderTime = renderTime.substring(0, Math.min(dotKomma + 4, renderTime.length()));
                        }
                        if (renderTimeValue == 1.0) {
                            renderTime += " " + jiMsg.strRes(663, id);
                        } else {
                            renderTime += " " + jiMsg.strRes(664, id);
                        }

                        if (switched == false) {
                            props0Text += "\n";
                        }

                        props0Text += jiMsg.strRes(678, id) + " = " + renderTime + "\n";
                        // Set so the render time that follows does not add another blank line.
                        switched = true;
                    }

                    if ((header.renderTime > 0)) {
                        double renderTimeValue = ((double) header.renderTime) / 1000;
                        String renderTime = "" + renderTimeValue + "";
                        int dotKomma = renderTime.indexOf(".");
                        if (dotKomma > 0) {
                            renderTime = renderTime.substring(0, Math.min(dotKomma + 4, renderTime.length()));
                        }
                        if (renderTimeValue == 1.0) {
                            renderTime += " " + jiMsg.strRes(663, id);
                        } else {
                            renderTime += " " + jiMsg.strRes(664, id);
                        }

                        if (switched == false) {
                            props0Text += "\n";
                        }

                        props0Text += jiMsg.strRes(679, id) + " = " + renderTime + "\n";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Total network bytes are reported only alongside timeType data.
                if (isEmpty(header.timeType) == false) {
                    props0Text += jiMsg.strRes(1178, id) + " = " + getValueAsText(getTotalNetworkBytes(), id) + "\n";
                }

                props0Text += "\n";

                // The header-to-display time is shown only when no total net-to-display time was
                // measured, so only one of the two totals appears.
                if ((perfLog.loadImageHeaderToDisplayTime > 0) && (perfLog.totalTimeNetToDisplay == 0)) {
                    props0Text += jiMsg.strRes(1179, id) + " = " + getTimeString(perfLog.loadImageHeaderToDisplayTime, id) + "\n";
                }

                if (perfLog.totalTimeNetToDisplay > 0) {
                    props0Text += jiMsg.strRes(1180, id) + " = " + getTimeString(perfLog.totalTimeNetToDisplay, id) + "\n";
                }
                if (document.isSet(jiDocumentConfig.DISPLAY_TIMESINCELASTKEYPRESS)
                        && ((perfLog.timeSincelastMouseDownTime > 0) || (perfLog.timeSincelastMouseUpTime > 0))) {
                    // Equal mouse-down and mouse-up times are collapsed into a single line.
                    if (perfLog.timeSincelastMouseDownTime == perfLog.timeSincelastMouseUpTime) {
                        props0Text += jiMsg.strRes(1181, id) + " = " + getTimeString(perfLog.timeSincelastMouseDownTime, id) + "\n";
                    } else {
                        props0Text += jiMsg.strRes(1182, id) + " = " + getTimeString(perfLog.timeSincelastMouseDownTime, id) + "\n";
                        props0Text += jiMsg.strRes(1183, id) + " = " + getTimeString(perfLog.timeSincelastMouseUpTime, id) + "\n";
                    }
                    props0Text += "\n";
                } else {
                    props0Text += "\n";
                }
                jiFilter preFilter = document.getDocHandler().getFullPageFileFilter();
                if ((preFilter != null) && (preFilter instanceof jiFontUsageRecorder)) {
                    jiFontUsageRecorder fontRecoder = (jiFontUsageRecorder) preFilter;
                    Map fontsUnsupported = fontRecoder.getUnsupportedFonts();
                    if (fontsUnsupported != null) {
                        // The TreeSet lists fonts in sorted key order. Keys must be mutually
                        // comparable Strings, and values are cast to String.
                        SortedSet fontsUnsupportedSet = new TreeSet(fontsUnsupported.keySet());
                        if ((fontsUnsupportedSet != null) && (fontsUnsupportedSet.isEmpty() == false)) {
                            String fonts = jiMsg.strRes(1857, id);
                            props0Text += fonts + "\n";
                            props0Text += jiMsg.strRes(1716, id) + " = " + jiMsg.strRes(1717, id) + "\n";
                            Iterator iter = fontsUnsupportedSet.iterator();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                String alt = (String) fontsUnsupported.get(key);
                                props0Text += key + " = " + alt + "\n";
                            }
                            props0Text += "\n";
                        }
                    }
                    Map fontsSubstituted = fontRecoder.getFontSubstitutes();
                    if (fontsSubstituted != null) {
                        SortedSet fontsSubstitutedSet = new TreeSet(fontsSubstituted.keySet());
                        if ((fontsSubstitutedSet != null) && (fontsSubstitutedSet.isEmpty() == false)) {
                            String fonts = jiMsg.strRes(1715, id);
                            props0Text += fonts + "\n";
                            props0Text += jiMsg.strRes(1716, id) + " = " + jiMsg.strRes(1717, id) + "\n";
                            Iterator iter = fontsSubstitutedSet.iterator();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                String alt = (String) fontsSubstituted.get(key);
                                props0Text += key + " = " + alt + "\n";
                            }
                            props0Text += "\n";
                        }
                    }
                    Map fontsIncluded = fontRecoder.getFontsUsed();
                    if (fontsIncluded != null) {
                        SortedSet fontsIncludedSet = new TreeSet(fontsIncluded.keySet());
                        if ((fontsIncludedSet != null) && (fontsIncludedSet.isEmpty() == false)) {
                            String fonts = jiMsg.strRes(1718, id);
                            props0Text += fonts + "\n";
                            props0Text += jiMsg.strRes(1719, id) + " = " + jiMsg.strRes(1720, id) + "\n";
                            Iterator iter = fontsIncludedSet.iterator();
                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                String file = (String) fontsIncluded.get(key);
                                // show only the file name after the last path separator
                                int lastSlash = file.lastIndexOf("/");
                                int lastBSlash = file.lastIndexOf("\\");
                                // Uses whichever separator comes last, so mixed paths work:
                                // "C:\fonts/a.ttf" gives "a.ttf".
                                if (lastSlash > lastBSlash) {
                                    lastBSlash = lastSlash;
                                }
                                if (lastBSlash > -1) {
                                    file = file.substring(lastBSlash + 1);
                                }
                                props0Text += key + " = " + file + "\n";
                            }
                            props0Text += "\n";
                        }
                    }
                }
                // For a transformed file, the header's own MIME type, format and filter name are
                // listed after the original ones shown above.
                if ((preFilter != null) && (preFilter instanceof jiFilterTransformedFile)) {
                    String origMime = jiMsg.strRes(1794, id);
                    props0Text += origMime + " = " + header.fullMimeType + "\n";
                    props0Text += "  = " + header.format + "\n";
                    props0Text += "  = " + header.filterName + "\n";
                }

                Map props = header.properties;
                if (props != null) {
                    // The copy into a TreeMap lists properties sorted by key (case-sensitive)
                    // without changing header.properties.
                    props = new TreeMap(props);
                    // keys of properties that are not listed
                    String[] specialProps = new String[6];
                    specialProps[0] = jiMsg.strRes(835, id).toLowerCase();
                    specialProps[1] = jiMsg.strRes(836, id).toLowerCase();
                    specialProps[2] = jiMsg.strRes(824, id).toLowerCase();
                    specialProps[3] = jiMsg.strRes(825, id).toLowerCase();
                    specialProps[4] = jiMsg.strRes(853, id).toLowerCase();
                    Iterator iter = props.entrySet().iterator();
                    while (iter.hasNext()) {
                        boolean isSpecialProperty = false;
                        Map.Entry me = (Map.Entry) iter.next();
                        // Keys are compared in lower case against the lower-cased resource names,
                        // so exclusion ignores case.
                        String prop = ((String) me.getKey()).toLowerCase();
                        for (int i = 0; i < specialProps.length; i++) {
                            if (prop.equals(specialProps[i])) {
                                isSpecialProperty = true;
                                break;
                            }
                        }
                        if (isSpecialProperty == false) {
                            props0Text += (String) me.getKey() + " = " + me.getValue() + "\n";
                        }
                    }
                }
            } catch (Exception e) {
                jiLogManager.logText(id, e.toString());
            }
        }
        return props0Text;
    }

    /**
     * Replaces every '=' with "<EQ>" so that a value keeps the "label = value" lines unambiguous,
     * e.g. "a=b.tif" gives "a<EQ>b.tif".
     */
    public static final String removeEquals(String filename) {
        String normalized = strReplace(filename, "=", "<EQ>");
        return normalized;
    }

    /**
     * Formats milliseconds like the render times above: 0 or negative gives "0", 2500 gives "2.5"
     * plus the plural unit.
     */
    private static final String getTimeString(long ts, String id) {
        String printoutString = "0";
        if (ts > 0) {

            double timeValue = ((double) ts) / 1000;
            String printout = "" + timeValue + "";
            int dotKomma = printout.indexOf(".");
            if (dotKomma > 0) {
                printout = printout.substring(0, Math.min(dotKomma + 4, printout.length()));
            }
            if (timeValue == 1.0) {
                printoutString = printout + " " + jiMsg.strRes(663, id);
            } else {
                printoutString = printout + " " + jiMsg.strRes(664, id);
            }
        }
        return printoutString;
    }

    /**
     * o must be non-null. Each "/\" pair collapses to one '/' first, so it does not become "//"
     * when the remaining backslashes turn into '/': "C:\docs/\a.tif" gives "C:/docs/a.tif".
     */
    public static final String getDisplayableFilename(Object o) {
        String display = strReplace(strReplace(o.toString(), "/\\", "/"), "\\", "/");
        return display;
    }

    /**
     * The token is found case-insensitively, but the remainder is cut from the original string so
     * its case is kept. One '/' right after the token is skipped, and the rest goes to getURL with
     * startURL as base. If the token is absent, url is used unchanged and no slash adjustment
     * happens. Throws when the result is not a valid URL.
     */
    public static final URL getStartURLTokenReplacedURL(String url, String startURLTOken, URL startURL, boolean bAddEndingSlash, String id) throws Exception {
        String urlStr = url;
        String searchString = startURLTOken.toLowerCase();
        url = url.toLowerCase();
        int pos = url.indexOf(searchString);
        if (pos != -1) {
            pos += searchString.length();
            if ((urlStr.length() > pos) && (urlStr.charAt(pos) == '/')) {
                pos++;
            }
            urlStr = getURL(startURL, urlStr.substring(pos), id).toString();

            // now fix up the ending slash
            if (bAddEndingSlash) {
                // bAddEndingSlash decides whether the result ends in exactly one added '/' or has
                // a single trailing '/' removed.
                if (urlStr.endsWith("/") == false) {
                    urlStr = urlStr + '/';
                }
            } else {
                if (urlStr.endsWith("/")) {
                    urlStr = urlStr.substring(0, urlStr.length() - 1);
                }
            }
        }
        URL u = new URL(urlStr);
        return u;
    }

    public static final URL getParentURL(URL url, String id) {
        URL parentURL = null;
        try {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                jiLogManager.logText(id, "Retrieving Parent URL from: " + url.toExternalForm());
            }
            String parentStr = url.getProtocol() + "://" + getURLAuthority(url, id);
            String path = url.getFile();
            int pos = path.length();
            pos = path.indexOf('?');
            if (pos > -1) {
                path = path.substring(0, pos - 1);
            }
            // A trailing slash is removed first so a directory URL yields its parent rather than
            // itself. An empty path throws here and ends in the null result.
            if (path.charAt(path.length() - 1) == '/') {	// strip last slash
                path = path.substring(0, path.length() - 1);
            }
            pos = path.lastIndexOf('/');
            path = path.substring(0, pos + 1);
            parentStr = parentStr + path;
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                jiLogManager.logText(id, "Parent URL is: " + parentStr);
            }
            parentURL = new URL(parentStr);
        } catch (Exception e) {
            jiLogManager.handleException(id, e);
        }
        return parentURL;
    }

    public static final String getURLAuthority(URL url, String id) {
        String authority = url.getHost();
        int port = url.getPort();
        if (port > -1) {
            authority += ":" + port;
        }
        return authority;
    }

    /**
     * Same as the four-argument getURL with the flag set to false.
     */
    public static final Object getURL(URL base, String file, String id) {
        return getURL(base, file, false, id);
    }
}
