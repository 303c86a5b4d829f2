package ji.util;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import ji.annotate.jiTextKeyMappings;
import ji.document.datasource.LocalDocumentSource;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.res.jiMsg;
import ji.secure.jiEncrypt;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * General static utility methods
 */

public final class jiUtil extends jiUtilSimple {

    private static jiEncrypt encrypter;
    private static boolean clipTextSet;
    private static String clipText;
    private static jiTextKeyMappings annotationKeyMappings;

    private static final jiFileFactory fileFactory;

    public static final String[] convertToLines(final byte[] bytes, final boolean isURL, final Component parentWindow, final String encoding, final String URLAddress, final String systemId, final boolean warnOnError, final boolean ignoreBlankLines) throws Exception {
        String[] lines = null;
        String msgTitle = "";
        try {
            List tempLines = new ArrayList();
            String line = "";
            int length = -1;
            int lineCount = 0;
            int byteIndex = 0;
            String localEncoding = encoding != null ? encoding : getDefaultEncoding(systemId);

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

            InputStreamReader in = null;
            BufferedReader bRead = null;

            int reTryCount = 2; // first attempt plus one retry with a fallback encoding
            while (reTryCount > 0) {
                try {
                    if (!jiUtil.isEmpty(localEncoding)) {
                        in = new InputStreamReader(bais, localEncoding);
                    } else {
                        in = new InputStreamReader(bais);
                    }
                } catch (Exception e) {
                    jiLogManager.logText(systemId, "Error processing file with encoding: " + localEncoding);
                    e.printStackTrace();
                    localEncoding = getDefaultEncoding(systemId); //revert to default
                    jiLogManager.logText(systemId, "Using default encoding : " + localEncoding);
                    in = new InputStreamReader(bais, localEncoding);
                }

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                    jiLogManager.logText(systemId, "Encoding: " + localEncoding);
                }
                try {
                    bRead = new BufferedReader(in);

                    for (line = bRead.readLine(); line != null; line = bRead.readLine()) {
                        if (line != null) {
                            lineCount++;
                            tempLines.add(line);
                        }
                    }
                    reTryCount = 0;
                } catch (Exception e) {
                    jiLogManager.logText(systemId, "Error processing file: " + e);

                    jiLogManager.logText(systemId, "Error processing file with encoding: " + localEncoding);
                    reTryCount--;
                    if (reTryCount > 0) {
                        bais.reset();
                        String defaultEncoding = getDefaultEncoding(systemId);
                        if (defaultEncoding != null && localEncoding != null) {
                            if (defaultEncoding.equalsIgnoreCase(localEncoding)) {
                                localEncoding = "";
                            } else {
                                localEncoding = getDefaultEncoding(systemId);
                            }
                        } else {
                            localEncoding = getDefaultEncoding(systemId);
                        }
                        jiLogManager.logText(systemId, "Retrying with with encoding: " + (jiUtil.isEmpty(localEncoding) ? "DEFAULT" : localEncoding));
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException ex) {
                        }
                        try {
                            if (bRead != null) {
                                bRead.close();
                            }
                        } catch (IOException ex) {
                        }
                    } else {
                        jiLogManager.logText(systemId, "Aborting");
                    }
                    jiLogManager.handleException(systemId, e);
                }
            }

            try {
                if (bRead != null) {
                    bRead.close();
                }
                if (in != null) {
                    in.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (IOException e) {
            }

            List outLines = tempLines;
            if (ignoreBlankLines && tempLines.size() > 0) {
                String tempLine = "";
                outLines = new ArrayList();
                for (final Object o : tempLines) {
                    tempLine = (String) o;
                    tempLine = strTrim(tempLine);
                    tempLine = strTrimCRLF(tempLine);
                    if (!jiUtil.isEmpty(tempLine)) {
                        outLines.add(o);
                    }
                }
            }

            if (outLines.size() > 0) {
                lines = new String[outLines.size()];
                line = "";
                String tempLine = "";
                int i = 0;
                for (final Object o : outLines) {
                    tempLine = (String) o;
                    tempLine = strTrim(tempLine);
                    tempLine = strTrimCRLF(tempLine);
                    if (!jiUtil.isEmpty(tempLine)) {
                        if (tempLine.startsWith("//")) {
                            lines[i] = "";
                        } else if (tempLine.startsWith("<")) {
                            lines[i] = "";
                        } else {
                            lines[i] = tempLine;
                        }
                    } else if (!ignoreBlankLines) {
                        lines[i] = "";
                    }
                    i++;
                }
            } else {
                if (parentWindow != null) {
                    msgTitle = URLAddress + "\n" + " ----- " + jiMsg.strRes(286, systemId) + " -----";
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(systemId, e);
        }

        if (warnOnError && !isURL) {
            if (msgTitle.length() > 0) {
                throw new Exception(msgTitle);
            }
        }
        return lines;
    }

    public static final String encryptPassword(String pw) throws Exception {
        if (!isEmpty(pw)) {
            if (pw.toLowerCase().startsWith("url:")) {
                return pw;
            }
            if (encrypter == null) {
                encrypter = new jiEncrypt();
            }
            return new String(encrypter.encrypt(pw.getBytes(), 0, true)).toUpperCase();
        }
        return pw;
    }

    public static final String decryptPassword(String pw) throws Exception {

        if (!isEmpty(pw)) {
            if (pw.toLowerCase().startsWith("url:")) {
                return pw;
            }
            try {
                if (encrypter == null) {
                    encrypter = new jiEncrypt();
                }
                return new String(encrypter.decrypt(pw.toUpperCase().getBytes(), true));
            } catch (Exception e) {
                return pw;

            }
        }
        return pw;
    }

    public static final boolean verifyPassword(String inputtedPassword, String definedPassword, jiNetCache cache, Object source, String sysId, jiStatusListener listener) {
        String verifyPassword = null;
        if (!jiUtil.isEmpty(inputtedPassword) && !jiUtil.isEmpty(definedPassword)) {
            if (definedPassword.toLowerCase().startsWith("url:")) {
                final String urlPath = definedPassword.substring(4);
                String url = null;
                LocalDocumentSource file = null;
                URL obj = null;
                try {
                    url = urlPath + URLEncoder.encode(inputtedPassword, "UTF-8").replace("+", "%20").replace(".", "%2E");
                    obj = new URL(jiUtil2.getCodeBase(sysId), url);
                    file = cache.getFile(15, obj, false, false, "", source, listener, null);
                } catch (Exception e) {
                    jiLogManager.handleException(sysId, e);
                    return false;
                }
                if (file != null) {
                    try {
                        jiFileRead data = fileFactory.createInstance(file, false, false, 0, false, false, sysId);
                        byte[] bArray = null;

                        try {
                            bArray = new byte[(int) data.getLengthExcludingExtension()];
                            data.read(bArray);
                        } finally {
                            data.close();
                        }
                        data = null;
                        try {
                            file.delete(sysId);
                        } catch (Exception e) {
                            jiLogManager.handleException(sysId, e);
                        }
                        verifyPassword = new String(bArray);
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                            jiLogManager.logText(sysId, System.currentTimeMillis() + "> NetPW: Response:" + verifyPassword);
                        }

                        if (!jiUtil.isEmpty(verifyPassword)) {
                            if (verifyPassword.toLowerCase().indexOf("passwordok") >= 0) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                                    jiLogManager.logText(sysId, System.currentTimeMillis() + "> NetPW: Response was PASSWORD OK!");
                                }
                                return true;
                            } else {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
                                    jiLogManager.logText(sysId, System.currentTimeMillis() + "> NetPW: Response was INVALID PASSWORD!");
                                }
                                return false;
                            }
                        } else {
                            // the request URL carries the password, so only its configured part is logged
                            jiLogManager.logText(sysId, "Empty response from password server: " + urlPath);
                            return false;
                        }
                    } catch (Exception e) {
                        jiLogManager.handleException(sysId, e);
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return definedPassword.equals(inputtedPassword);
            }
        } else {
            return false;
        }
    }

    public static final void clearClipText() {
        clipTextSet = false;
        clipText = null;
    }

    public static final void setClipText(String theClipText) {
        clipTextSet = true;
        clipText = theClipText;
    }

    public static final String getClipText() {
        return clipText;
    }

    public static final boolean isClipText() {
        return clipTextSet;
    }

    public static final String addHotKeyMenu(final String theHotKey, int keyCode, final String menuTitle, final String docId) {
        if (jiConfig.isSet(jiConfig.SHOW_HOT_KEYS, docId)) {
            String sHotKey = jiUtil.strTrim(theHotKey);
            if (!jiUtil.isEmpty(sHotKey)) {
                final String ALT_MODIFIER = "-";
                final String TAIL_MODIFIER = "+";
                if (!sHotKey.equals(ALT_MODIFIER)) {
                    if (sHotKey.toLowerCase().equals("f1")) {
                        keyCode = KeyEvent.VK_F1;
                    }
                    if (keyCode >= 0) {
                        String sNewKeyText = jiUtil.strReplace(sHotKey, "s-", KeyEvent.getKeyText(KeyEvent.VK_SHIFT) + ALT_MODIFIER);
                        sNewKeyText = jiUtil.strReplace(sNewKeyText, "c-", KeyEvent.getKeyText(KeyEvent.VK_CONTROL) + ALT_MODIFIER);
                        int nMod = sNewKeyText.lastIndexOf(ALT_MODIFIER);
                        String MOD = null;
                        if (nMod >= 0) {
                            MOD = sNewKeyText.substring(0, nMod);
                        }
                        String keyStr = sHotKey;
                        switch (keyCode) {
                            case KeyEvent.VK_PLUS:
                            case KeyEvent.VK_ADD:
                                keyStr = TAIL_MODIFIER;
                                break;

                            case KeyEvent.VK_MINUS:
                            case KeyEvent.VK_SUBTRACT:
                                keyStr = ALT_MODIFIER;
                                break;

                            case KeyEvent.VK_NUMPAD0:
                            case KeyEvent.VK_NUMPAD1:
                            case KeyEvent.VK_NUMPAD2:
                            case KeyEvent.VK_NUMPAD3:
                            case KeyEvent.VK_NUMPAD4:
                            case KeyEvent.VK_NUMPAD5:
                            case KeyEvent.VK_NUMPAD6:
                            case KeyEvent.VK_NUMPAD7:
                            case KeyEvent.VK_NUMPAD8:
                            case KeyEvent.VK_NUMPAD9:
                                // keep the configured key text
                                break;

                            default:
                                keyStr = KeyEvent.getKeyText(keyCode).toUpperCase();
                        }
                        if (MOD != null) {
                            keyStr = MOD + "-" + keyStr;
                        }
                        return menuTitle + " (" + keyStr + ")";
                    }
                }
            }
        }
        return menuTitle;
    }

    public static final String addHotKeyButton(final String theHotKey, final int keyCode, final String menuTitle, final String docId) {
        return addHotKeyMenu(theHotKey, keyCode, menuTitle, docId);
    }

    public static final byte[] decompressMonoLine(short[] data, int dLen, int iTargetBufSize) {
        return decompressMonoLine(data, dLen, iTargetBufSize, 0);
    }

    public static final byte[] decompressMonoLine(short[] data, int dLen, int iTargetBufSize, int iTargetBufSizeMargin) {
        byte[] buff2 = new byte[dLen];
        int nexti;
        int nextByteSet = 1;
        int startPos = 1;

        int dataLen = data.length;
        if (iTargetBufSize < 0) {
            iTargetBufSize = dLen;
        }

        if (dataLen == 0) {
            // No pixels!
            return new byte[iTargetBufSize];
        }
        try {
            int pos = data[0] & 0xFFFF;
            while (pos < dLen && startPos < dataLen) {
                if (nextByteSet == 1) {
                    nexti = (pos + (data[startPos] & 0xFFFF));
                    if (nexti > dLen) {
                        nexti = dLen;
                    }
                    for (int j = pos; j < nexti; j++) {
                        buff2[j] = (byte) 0xFF;
                    }
                    pos = nexti;
                } else {
                    pos = (pos + (data[startPos] & 0xFFFF));
                }
                nextByteSet = 1 - nextByteSet;
                startPos++;
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }

        try {
            if (iTargetBufSize > 0 && dLen != iTargetBufSize) {
                byte[] buff3 = new byte[iTargetBufSize + iTargetBufSizeMargin];
                for (int i = 0; i < iTargetBufSize; i++) {
                    buff3[i] = buff2[i * dLen / iTargetBufSize];
                }
                buff2 = buff3;
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        return buff2;
    }

    public static final byte[] decompressMonoLine(int[] data, int dLen, int iTargetBufSize) {
        byte[] buff2 = new byte[dLen];
        int nexti;
        int nextByteSet = 1;
        int pos = 0;
        int startPos = 1;

        int dataLen = data.length;
        pos = data[0] & 0xFFFF;
        try {
            while (pos < dLen && startPos < dataLen) {
                if (nextByteSet == 1) {
                    nexti = (pos + (data[startPos] & 0xFFFF));
                    for (int j = pos; j < nexti; j++) {
                        buff2[j] = (byte) 0xFF;
                    }
                    pos = nexti;
                } else {
                    pos = (pos + (data[startPos] & 0xFFFF));
                }
                nextByteSet = 1 - nextByteSet;
                startPos++;
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        try {
            if (iTargetBufSize > 0 && dLen != iTargetBufSize) {
                byte[] buff3 = new byte[iTargetBufSize];
                for (int i = 0; i < iTargetBufSize; i++) {
                    buff3[i] = buff2[i * dLen / iTargetBufSize];
                }
                buff2 = buff3;
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        return buff2;
    }

    /**
     * Produces a packed mono image from colour.
     */
    public static final byte[] colourDataToCompactedMono(final int[] colourData, final int PX_WIDTH, final int PX_HEIGHT, final int BACKGROUND_COLOUR, final boolean ensureWORDAlignment) {
        int scan = PX_WIDTH / 8;
        if (scan * 8 != PX_WIDTH) {
            scan++;
        }
        if (ensureWORDAlignment) {
            int rem = scan % 4;
            if (rem > 0) {
                scan += 4 - rem;
            }
        }
        final int IMG_SCAN = scan;
        final byte[] newData = new byte[IMG_SCAN * PX_HEIGHT];
        try {
            final boolean whiteBG = BACKGROUND_COLOUR == -1;
            int i = 0;
            int j = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            int rgb = 0;
            for (i = 0; i < PX_HEIGHT; i++) {
                int bit = 128;
                for (j = 0; j < PX_WIDTH; j++) {
                    rgb = colourData[(i * PX_WIDTH) + j];
                    r = (rgb & 0x00FF0000) >> 16;
                    g = (rgb & 0x0000FF00) >> 8;
                    b = (rgb & 0x000000FF);

                    if (whiteBG ? ((r + g + b) > 128 * 3) : ((r + g + b) < 128 * 3)) {
                        newData[(i * IMG_SCAN) + ((j / 8))] |= (byte) bit;
                    }
                    bit >>= 1;
                    if (bit == 0) {
                        bit = 128;
                    }
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        return newData;
    }

    /**
     * Run-length encodes a line of mono pixels; the first run counts pixels of value 0.
     */
    public static final short[] compressMonoLine(byte[] monoLine) {
        return compressMonoLine(monoLine, false);
    }

    public static final short[] compressMonoLine(byte[] monoLine, boolean forceStartWithWhite) {
        int mlLen = monoLine.length;
        byte pixelState = 0;
        short runLength = 0;
        short[] mlOut = new short[mlLen + 2];
        int j = 0;

        if (forceStartWithWhite) {
            mlOut[j++] = 0;
        }

        for (int i = 0; i < mlLen; i++) {
            byte currentState = monoLine[i];
            if (currentState != pixelState) {
                mlOut[j++] = runLength;
                pixelState = currentState;
                runLength = 1;
            } else {
                runLength++;
            }
        }
        if (runLength > 0) {
            mlOut[j++] = runLength;
        }
        short finalOut[] = new short[j];
        System.arraycopy(mlOut, 0, finalOut, 0, j);
        return finalOut;
    }

    /**
     * Make a packed pixel display, based on a gray scale image.
     */
    public static final short[] compressMonoLineOfGray(byte[] rasterLine, int VALUE_FOR_BLACK, int[] grayScaleColorArray) {
        int lineLen = rasterLine.length;
        short[] compLine = new short[lineLen + 1];
        boolean currentPixelState = false;
        boolean fromPixelState = false;
        int pixCount = 0;
        int i = 0;
        short j = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        int rgb = 0;
        for (i = 0; i < lineLen; i++) {
            rgb = grayScaleColorArray[rasterLine[i] & 0xFF];
            r = (rgb & 0x00FF0000) >> 16 & 0xFF;
            g = (rgb & 0x0000FF00) >> 8 & 0xFF;
            b = (rgb & 0x000000FF) & 0xFF;
            currentPixelState = (r + g + b) / 3 < VALUE_FOR_BLACK ? false : true;
            if (currentPixelState != fromPixelState) {
                compLine[pixCount++] = j;
                fromPixelState = currentPixelState;
                j = 1;
            } else {
                j++;
            }
        }
        if (j > 0) {
            compLine[pixCount++] = j;
        }
        short finalOut[] = new short[pixCount];
        System.arraycopy(compLine, 0, finalOut, 0, pixCount);
        return finalOut;
    }

    /**
     * Make a packed pixel display, based on a colour image.
     */
    public static final short[] compressMonoLineOfColor(int[] colourLine, int VALUE_FOR_BLACK) {
        int lineLen = colourLine.length;
        short[] compLine = new short[lineLen + 1];
        boolean currentPixelState = false;
        boolean fromPixelState = false;
        int pixCount = 0;
        int i = 0;
        short j = 0;
        int rgb = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        for (i = 0; i < lineLen; i++) {
            rgb = colourLine[i] & 0x00FFFFFF;
            r = (rgb & 0x00FF0000) >> 16 & 0xFF;
            g = (rgb & 0x0000FF00) >> 8 & 0xFF;
            b = (rgb & 0x000000FF) & 0xFF;
            currentPixelState = (r + g + b) / 3 < VALUE_FOR_BLACK ? false : true;
            if (currentPixelState != fromPixelState) {
                compLine[pixCount++] = j;
                fromPixelState = currentPixelState;
                j = 1;
            } else {
                j++;
            }
        }
        if (j > 0) {
            compLine[pixCount++] = j;
        }
        short finalOut[] = new short[pixCount];
        System.arraycopy(compLine, 0, finalOut, 0, pixCount);
        return finalOut;
    }

    private static final String validTurkishCertname(final String strToFilter) {
        String retStr = "";
        String compareStr = strTrim(strToFilter);
        char[] chars = compareStr.toCharArray();

        boolean first = true;
        int numToks = 1;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                numToks++;
            }
        }

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                first = false;
                retStr += chars[i];
            } else if (chars[i] == 'i') {
                if (!first) {
                    break; //stop here
                }
                if (numToks > 1) {
                    retStr = "";
                } else if (i < chars.length / 2) {
                    retStr = ""; //ignore
                } else {
                    break; //stop here
                }
            } else {
                retStr += chars[i];
            }
        }
        return strTrim(retStr);
    }

    public static final String getNulledPageLabel(final String pageLabel, final String pageLabelToCompare) {
        if (pageLabel != null && pageLabelToCompare != null && pageLabel.toLowerCase().equals(pageLabelToCompare.toLowerCase())) {
            return null;
        }
        return pageLabel;
    }

    public static final Object getNewFilenetURL(final Object url, final String objStore, final long doc, final String vsId, final int pageID, final boolean produceProblem) {
        return getNewFilenetURL(url, objStore, doc + "", vsId, pageID, produceProblem);
    }

    public static final Object getNewFilenetURL(final Object url, final String objStore, final String doc, final String vsId, final int pageID, final boolean produceProblem) {
        String urlStr = "";
        try {
            urlStr = url.toString();
            int objStoreIndx = url.toString().toLowerCase(Locale.ENGLISH).indexOf(objStore.toLowerCase(Locale.ENGLISH));
            if (objStoreIndx == -1) {
                objStoreIndx = urlStr.indexOf(objStore);
            }
            if (objStoreIndx >= 0) {
                final String urlLHS = urlStr.substring(0, objStoreIndx + objStore.length());
                final String urlRHS = urlStr.substring(objStoreIndx + objStore.length(), urlStr.length());
                int amperstandIndex = urlRHS.indexOf("&");
                if (amperstandIndex >= 0) {
                    if (produceProblem) {
                        // wrap the document id in encoded braces
                        urlStr = urlLHS + "%7B" + doc + "%7D" + urlRHS.substring(amperstandIndex);
                    } else {
                        urlStr = urlLHS + doc + urlRHS.substring(amperstandIndex);
                    }
                } else {
                    urlStr = urlLHS + doc;
                }
            }

            int vsIdIndx = urlStr.toLowerCase(Locale.ENGLISH).indexOf(vsId.toLowerCase(Locale.ENGLISH));
            if (vsIdIndx == -1) {
                vsIdIndx = urlStr.indexOf(vsId);
            }
            if (vsIdIndx >= 0) {
                final String urlLHS = urlStr.substring(0, vsIdIndx + vsId.length());
                final String urlRHS = (urlStr.substring(vsIdIndx + vsId.length(), urlStr.length()));
                int amperstandIndex = (urlRHS.indexOf("&"));
                if (amperstandIndex >= 0) {
                    urlStr = urlLHS + pageID + urlRHS.substring(amperstandIndex);
                } else {
                    urlStr = urlLHS + (pageID);
                }
            }
            return new URL(urlStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final jiTextKeyMappings getAnnotationInputKeyMappings() {
        if (annotationKeyMappings == null) {
            annotationKeyMappings = new jiTextKeyMappings();
        }
        return annotationKeyMappings;
    }

    public static final void setAnnotationInputKeyMappings(String[] annotationKeyMappings, String keyMappingsLabel) {
        jiUtil.annotationKeyMappings = new jiTextKeyMappings(annotationKeyMappings, keyMappingsLabel);
    }

    /**
     * returns true if every colour in this palette has r = g = b
     */
    public static final boolean isPaletteGrayColors(final int[] palette, final String docID) {
        try {
            int nn = -1;
            int pLen = palette.length;
            for (int i = 0; i < pLen; i++) {
                if (!isGrayColour(palette[i])) {
                    return false;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(docID, e);
        }
        return true;
    }

    public static final boolean isGrayColour(final int colour) {
        int p0 = (colour & 0x00FF0000) >> 16;
        int p1 = (colour & 0x0000FF00) >> 8;
        int p2 = (colour & 0x000000FF);
        return p0 == p1 && p0 == p2 && p1 == p2;
    }

    /**
     * Returns True if the provided palette is a gray palette. this is distinctly different from the previous method. 
     */
    public static final boolean isPaletteGray(final int[] palette) {
        try {
            int nn = -1;
            int iRGBColor = -1;
            int pLen = palette.length;
            if (pLen < 255) {
                return false;
            }
            for (int i = 0; i < pLen; i++) {
                iRGBColor = palette[i];
                int p0 = (iRGBColor & 0x00FF0000) >> 16;
                int p1 = (iRGBColor & 0x0000FF00) >> 8;
                int p2 = (iRGBColor & 0x000000FF);
                if (p0 != p1) {
                    return false;
                }
                if (p0 != p2) {
                    return false;
                }
                if (i > 0) {
                    if (nn == iRGBColor) {
                        return false;
                    }
                }
                nn = iRGBColor;
            }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }
        return true;
    }
}
