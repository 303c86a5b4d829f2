/*
 * Finds the encodings of Type0 fonts used by a PDF and installs any missing cmaps and font packs
 * by downloading zip archives and expanding them into the PDF library directory. A font-resources
 * index, fetched once into the repository and parsed into the shared fontResources table, maps
 * each resource name to a zip file and a region. populateFontsUsed parses the document against a
 * scratch file and collects fonts from page resources and annotation appearance streams. For each
 * encoding it then checks the installed lists, looks up the zip and calls
 * loadAdditionalFontResources. That method takes the zip from the repository cache or downloads
 * it, expands it, deletes the local copy and reports progress to an optional status listener.
 */
package ji.font;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import ji.document.jiDocumentConfig;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterMessageProvider;
import ji.filter.jiFontUsageRecorder;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRandomWrapper;
import ji.io.jiFileUtils;
import ji.io.jiRandomAccessExtended;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.res.jiRepository;
import ji.util.CommonUtil;
import ji.util.jiInstallation;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSName;
import pdf.cos.COSObjectLazyLoad;
import pdf.cos.COSStream;
import pdf.io.RandomAccess;
import pdf.io.RandomAccessFile;
import pdf.pdmodel.PDDocument;
import pdf.pdmodel.PDPage;
import pdf.pdmodel.PDResources;
import pdf.pdmodel.font.PDFont;
import pdf.pdmodel.interactive.annotation.PDAnnotation;
import pdf.pdmodel.interactive.annotation.PDAppearanceDictionary;
import pdf.splitter.PDFParserXRef;

import valritor.io.jiBaseIOUtil;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.jiResponse;
import valritor.zip.jiZip;
import valritor.res.jiMsgConstants;

/**
 * Every member is static and the lookups share the fontResources table, so loadFontResourcesList
 * must run before populateFontsUsed or the install helpers, while loadAdditionalFontResources can
 * also be called on its own with a zip name.
 */
public class jiPdfFontUtils {

    //Used for Encoding detection
    private final static String FONT_CIDTYPE0 = "type0";
    private final static String ENCODING_IDENTITY_H = "identity-h";
    private final static String ENCODING_IDENTITY_V = "identity-v";

    /**
     * Keys are resource names, lowercased when read from a version 1.1 index; null until
     * loadFontResourcesList first runs, and never replaced afterwards, so a failed or partial load
     * stays in place for the rest of the process.
     */
    private static Hashtable<String, FontResource> fontResources = null;
    private static boolean fontResError = false;

    private static final String fontResourcesFilenameBase = "fontresources";
    private static final String fontResourcesFilename = fontResourcesFilenameBase + ".txt";

    private static final String fontResourcesIndexFilenameBase = "idx";
    private static final String fontResourcesIndexFilename = fontResourcesIndexFilenameBase + ".txt";

    //Attempt to load fontresources.txt from server

    private static byte[] loadFontResourcesIndexFile(final String objID, final String lookup) {

        byte[] rawData = null;
        try {
            if (fontResError == false) {
                final jiResponse oResponse = new jiResponse();
                int iRepository = 3;
                if (rawData == null) {
                    rawData = jiRepository.loadDataFile(6, lookup, jiUtil2.getResourcePath(), iRepository, null, null, objID, oResponse, true);
                }
                if (rawData == null) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(objID, "Failure downloading fontresources.txt");
                    }
                    fontResError = true;
                }
            } else {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                    jiLogManager.logText(objID, "Unable to download fontresources.txt due to a previous error");
                }
            }
        } catch (Exception e) {
            fontResError = true;
            e.printStackTrace();
            return null;
        }
        return rawData;
    }

    /**
     * Returns a local path to the index file, taken from the repository cache when present and
     * otherwise downloaded into it, or null when no usable name is configured or the download
     * fails; alwaysUpdate adds progress log lines and is passed on to the download.
     */
    private static final String downloadFontResourcesIndexIntoRepository(final jiStatusListener listener, final Component refOwner, final String objID, final boolean alwaysUpdate) {
        String repositoryPath = null;
        // Null here means the configured index path has no file name containing a dot, so nothing
        // is fetched and null is returned.
        String lookup = getFontResourcesIndexName(objID);
        if (lookup == null) {
            if (alwaysUpdate) {
                jiLogManager.logText(objID, "Font resources: Unable to download file - No valid Font resources index filename provided");
            }
        } else {
            try {
                // A repository hit is returned as it is, so the index is downloaded at most once
                // per repository.
                repositoryPath = jiRepository.loadDataFileFromRepository(lookup, null, objID);
                if (repositoryPath == null) {
                    if (alwaysUpdate) {
                        jiLogManager.logText(objID, "Font resources: '" + lookup + "' not in repository so downloading...");
                    }
                    String sError = jiMsg.strRes(jiMsgConstants.helpDownloadingFonts, objID) + "...";
                    jiUtil2.setRetrievalText(sError);
                    if (listener != null) {
                        // The same message goes to the listener as event code 9 after it is set as
                        // the retrieval text, so a listening owner can show it.
                        listener.statusChanged(new jiStatusEvent(refOwner, 9, sError));
                    }
                    String idx = jiDocumentConfig.getDocumentConfig(objID).getStr(jiDocumentConfig.PDF_FONT_RESOURCES_INDEX);
                    // The configured index path is resolved against the code base with
                    // java.net.URL rules, so a relative path such as res/idx.txt sits under the
                    // code base and an absolute URL replaces it.
                    URL sourceFile = new URL(jiUtil2.getCodeBase(objID), idx);
                    repositoryPath = jiRepository.downloadFileIntoRepository(sourceFile, lookup, refOwner, objID, listener, alwaysUpdate);
                    if (repositoryPath == null) {
                        jiLogManager.logText(objID, "Font resources: Unable to download file '" + lookup + "'");
                    } else if (alwaysUpdate) {
                        jiLogManager.logText(objID, "Font resources: Downloaded '" + lookup + "'.");
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and the method returns the path set before it, which is
                // null unless the repository lookup had succeeded.
                jiLogManager.handleException(objID, e);
            }
        }
        return repositoryPath;
    }

    /**
     * Builds the font resources table from the index file; the table is created before the
     * download, so when the index cannot be fetched the field is still non-null and later calls
     * return at once without retrying.
     */
    public static void loadFontResourcesList(final jiStatusListener listener, final Component refOwner, final String objID, final boolean alwaysUpdate) {
        if (fontResources == null) {
            fontResources = new Hashtable<String, FontResource>();

            String fontResourcesIndexPath = downloadFontResourcesIndexIntoRepository(listener, refOwner, objID, alwaysUpdate);

            if (fontResourcesIndexPath != null) {
                File fontResIndFile = new File(fontResourcesIndexPath);
                if (fontResIndFile.exists()) {
                    BufferedReader input = null;
                    try {
                        // The stream is read with the platform default charset, one entry per
                        // line.
                        input = new BufferedReader(new InputStreamReader(new DataInputStream(new FileInputStream(fontResourcesIndexPath))));
                        String line = null; //not declared within while loop
                        String version = null;
                        int resType = -1;
                        String currentFilename = null;
                        boolean firstline = true;
                        while ((line = input.readLine()) != null) {
                            if (firstline == true) //version
                            {
                                firstline = false;
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                                    jiLogManager.logText(objID, "Index version: " + line);
                                }
                                // The first line holds the version after one leading character, so
                                // a first line of v1.1 yields 1.1 and selects the section parser
                                // below.
                                version = line.substring(1);
                                continue;
                            }
                            // Version 1.0 lines are name=file pairs kept in their original case
                            // with no region, so isFontPackInstalled reports false for these
                            // encodings.
                            if ("1.0".equals(version)) {
                                String sFindStrArr[] = line.split("="); //resname=resfile
                                if (sFindStrArr.length == 2) {
                                    final FontResource fr = new FontResource(FontResource.RES_TYPE_CMAP, sFindStrArr[0], null, sFindStrArr[1]);
                                    fontResources.put(sFindStrArr[0], fr);
                                } else {
                                    jiLogManager.logText(objID, "Invalid font resource definition: " + line);
                                }
                            } else if ("1.1".equals(version)) {
                                // Version 1.1 header lines switch the section (#cmaps or #fonts)
                                // or set the zip file used for the entries that follow (#file);
                                // header lines add no entries.
                                if (line.startsWith("#")) {
                                    if (line.contains("#cmaps")) {
                                        resType = FontResource.RES_TYPE_CMAP;
                                    } else if (line.contains("#fonts")) {
                                        resType = FontResource.RES_TYPE_FONT;
                                    } else if (line.contains("#file")) {
                                        // The six characters of "#file" and one separator are
                                        // skipped, so "#file pack1.zip" sets the current file to
                                        // pack1.zip.
                                        currentFilename = line.substring(6);
                                    }
                                    continue;
                                }

                                if (resType == FontResource.RES_TYPE_CMAP) //CMAPS
                                {
                                    String sFindStrArr[] = line.split("="); //resname=regions
                                    if (sFindStrArr.length == 2) {
                                        // A cmap line such as Name-H=regionA is stored under
                                        // name-h with region regionA and the zip named by the last
                                        // #file header.
                                        final FontResource fr = new FontResource(FontResource.RES_TYPE_CMAP, sFindStrArr[0].toLowerCase(Locale.ENGLISH), sFindStrArr[1], currentFilename);
                                        fontResources.put(sFindStrArr[0].toLowerCase(Locale.ENGLISH), fr);
                                    } else {
                                        jiLogManager.logText(objID, "Invalid CMAP definition: " + line);
                                    }
                                } else if (resType == FontResource.RES_TYPE_FONT) //FONTS
                                {
                                    // The region of a font is the current file name before its
                                    // dot, so pack1.zip gives region pack1; a name with no dot or
                                    // with several dots yields no entry and is logged.
                                    String[] parts = currentFilename.split("\\.");
                                    if (parts.length == 2) {
                                        String region = parts[0];
                                        final FontResource fr = new FontResource(FontResource.RES_TYPE_FONT, line.toLowerCase(Locale.ENGLISH), region, currentFilename);
                                        fontResources.put(line.toLowerCase(Locale.ENGLISH), fr);
                                    } else {
                                        jiLogManager.logText(objID, "Invalid font definition: " + line);
                                    }
                                }
                            } else {
                                jiLogManager.logText(objID, "Invalid version: " + version + " - cannot parse");
                                // An unknown version stops parsing; the finally block still closes
                                // the reader and entries added so far stay in the table.
                                return;
                            }

                        }

                        input.close();

                    } catch (Exception e) {
                        // Read errors are logged and leave the table holding whatever entries were
                        // parsed before the failure.
                        jiLogManager.handleException(objID, e);
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Throwable t) {
                                jiLogManager.handleException(objID, t);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns the zip file recorded for a resource, or null when the table is not loaded or lacks
     * the name; callers pass lowercased names so they match the lowercased version 1.1 keys.
     */
    private static String getZipFileForResource(final String resName) {
        String ret = null;
        if (fontResources != null) {
            if (fontResources.containsKey(resName.toLowerCase()) == true) {
                ret = fontResources.get(resName).getFileName();
            }
        }
        return ret;
    }

    /**
     * Finds a font-pack zip for an encoding through its region: the encoding's cmap entry gives
     * the region, then the first font entry of that region in Hashtable iteration order supplies
     * the file name.
     */
    private static String getZipFileForEncoding(final String encoding) {
        String ret = null;
        if (fontResources != null) {
            String region = null;
            if (fontResources.containsKey(encoding.toLowerCase()) == true) {
                region = fontResources.get(encoding).getResRegion();
            }
            // No region means the encoding is unknown to the index or came from a version 1.0
            // index, and the result stays null.
            if (region != null) {
                Iterator<String> e = fontResources.keySet().iterator(); //linear search for the first font of the region
                while (e.hasNext()) {
                    final String el = e.next();
                    final FontResource fr = fontResources.get(el);
                    if (fr.getResType() == FontResource.RES_TYPE_FONT) {
                        if (fr.getResRegion().equalsIgnoreCase(region) == true) {
                            ret = fr.getFileName();
                            break; //don't carry on looking
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Derives the repository lookup name from the configured index path by keeping the text after
     * the last slash.
     */
    private static String getFontResourcesIndexName(final String objID) {
        String fileName = null;
        String fullFilename = jiDocumentConfig.getDocumentConfig(objID).getStr(jiDocumentConfig.PDF_FONT_RESOURCES_INDEX);
        if (fullFilename != null) {
            int slash = fullFilename.lastIndexOf("/");
            // For res/fonts/idx.txt the name is idx.txt; a path without a slash is used whole.
            if (slash != -1 && fullFilename.length() > slash) {
                fileName = fullFilename.substring(slash + 1);
            } else {
                fileName = fullFilename;
            }
            if (fileName != null) {
                // A name without a dot, including the empty name left by a trailing slash, is
                // rejected and null is returned.
                if (fileName.contains(".") == false) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                        jiLogManager.logText(objID, "Index file name invalid: " + fullFilename);
                    }
                    fileName = null;
                }
            } else {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                    jiLogManager.logText(objID, "No index file name supplied");
                }
            }
        }
        return fileName;
    }

    /**
     * Returns the download base for font zips: the directory part of the configured index path, or
     * the code base when that part is empty or absent.
     */
    private static String getFontResourcesLocation(final String objID) {
        String ret = null;
        String fullFilename = jiDocumentConfig.getDocumentConfig(objID).getStr(jiDocumentConfig.PDF_FONT_RESOURCES_INDEX);
        String location = null;
        if (!jiUtil.isEmpty(fullFilename)) {
            int slash = fullFilename.lastIndexOf("/");
            // For res/fonts/idx.txt the location is res/fonts; a path with no slash falls back to
            // the code base.
            if (slash != -1) {
                location = fullFilename.substring(0, slash);
            }
        }
        if (jiUtil.isEmpty(location)) {
            if (jiUtil2.getCodeBase(objID) != null) {
                ret = jiUtil2.getCodeBase(objID).toString();
            }
        } else {
            ret = location;
        }
        return ret;
    }

    /**
     * Lists the cmap directory under the filter group's library path, lowercased, as the
     * installed-cmap list that isCmapInstalled checks.
     */
    public static String[] loadInstalledCmaps(final String filterGroup, final String objID) {
        String path = jiInstallation.getLibraryPath(filterGroup, objID) + File.separator + "cmap";

        File dir = new File(path);
        // File.list returns null when the directory does not exist or cannot be read, which gives
        // an empty result.
        String[] list = dir.list(); // Returns names of the files + dirs

        String toRet[];
        if (list == null) {
            toRet = new String[0];
        } else {
            // The array is sized for every entry and then trimmed to the entries kept, so 5
            // entries of which 2 end in .lst give an array of 3.
            toRet = new String[list.length];
            int pos = 0;
            for (int i = 0; i < list.length; i++) {
                if (list[i].toLowerCase().endsWith(".lst") == false) //skip list files
                {
                    toRet[pos] = list[i].toLowerCase(Locale.ENGLISH);
                    pos++;
                }
            }
            if (pos != toRet.length) {
                toRet = Arrays.copyOf(toRet, pos);
            }
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
            jiLogManager.logText(objID, "Found " + toRet.length + " installed cmaps");
        }
        return toRet;
    }

    /**
     * Lists the font directory under the filter group's library path in the same way, lowercasing
     * each name before the .lst check so .LST files are skipped too.
     */
    public static String[] loadInstalledFonts(final String filterGroup, final String objID) {
        String path = jiInstallation.getLibraryPath(filterGroup, objID) + File.separator + "font";

        File dir = new File(path);
        String[] list = dir.list(); // Returns names of the files + dirs

        String toRet[] = null;
        if (list == null) {
            toRet = new String[0];
        } else {
            toRet = new String[list.length];
            int pos = 0;
            for (int i = 0; i < toRet.length; i++) {
                String s = list[i].toLowerCase(Locale.ENGLISH);
                if (s.endsWith(".lst") == false) //skip list files
                {
                    toRet[pos] = s;
                    pos++;

                }
            }
            // Trimmed to the kept entries as in loadInstalledCmaps, so an empty or missing
            // directory gives an empty array.
            if (pos != toRet.length) {
                toRet = Arrays.copyOf(toRet, pos);
            }
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
            jiLogManager.logText(objID, "Found " + toRet.length + " installed fonts");
        }
        return toRet;
    }

    //Checks to see if a give cmap is installed
    private static boolean isCmapInstalled(final String cmap, final String installedCmaps[], final String objID) {
        // Only the installed names are lowercased here, so the cmap argument must already be
        // lowercase; a null cmap or null list gives false.
        boolean ret = false;
        if (cmap != null) {
            if (installedCmaps != null) {
                for (int i = 0; i < installedCmaps.length; i++) {
                    if (cmap.equals(installedCmaps[i].toLowerCase(Locale.ENGLISH))) {
                        ret = true;
                        break;
                    }
                }
                if (ret == true && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                    jiLogManager.logText(objID, "Cmap for encoding " + cmap + " already installed");
                }
            }
        }
        return ret;
    }

    //Checks to see if a particular font pack is installed
    private static boolean isFontPackInstalled(final String encoding, final Set<String> installedFontsHashSet) {
        // Starting true means a region with no font entries counts as installed; with region fonts
        // a and b and only a installed, the loop below turns the result false.
        boolean ret = true; //assume true
        // fontResources must already exist, which loadFontResourcesList guarantees by creating it
        // even when the index cannot be loaded.
        final FontResource fr = fontResources.get(encoding.toLowerCase());
        if (fr == null) //there are no resources defined for the encoding
        {
            ret = false;
        } else {
            final String encodingRegion = fr.getResRegion();
            // Encodings read from a version 1.0 index carry no region, so they always report the
            // font pack as missing.
            if (encodingRegion == null) {
                ret = false;
            } else {

                /*
                 * Every font that belongs to the region of the encoding must be installed, otherwise the font pack needs to be loaded
                 */
                for (FontResource tempFR : fontResources.values()) {
                    if (tempFR.getResType() == FontResource.RES_TYPE_FONT) {
                        if (tempFR.getResRegion().equalsIgnoreCase(encodingRegion) == true) { //fontpack
                            String fontName = tempFR.getResName();
                            fontName = fontName.toLowerCase(Locale.ENGLISH);
                            if (installedFontsHashSet.contains(fontName) == false) //not installed
                            {
                                ret = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * gathers up the encodings of the CMap fonts used in a PDF and installs any missing cmaps and font packs
     *
     * refOwner is the component used for owning dialogs (can be null)
     */
    public static boolean populateFontsUsed(final jiFilterHeader oHeader, final boolean autoLoad, final Component refOwner, final String objID, final jiLogger logger, final String installedCmaps[], final String installedFonts[], final jiFontUsageRecorder fontUsageRecorder, final String filterGroup, jiFilterMessageProvider messageProvider) {

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
            jiLogManager.logText(objID, "Building list of fonts used in document...");
        }

        // With automatic loading on, the font directory system property is pointed at pdf\font
        // under the repository directory, with backslash separators.
        if (autoLoad) {
            System.setProperty("org.jpedal.fontdirs", jiRepository.getRepDir(objID) + "\\pdf\\font");
        }

        boolean fontDownloaded = false;

        try {
            // An encrypted source is also handled in server mode, so the scratch data goes through
            // a jiFile wrapper instead of a plain RandomAccessFile.
            boolean serverMode = CommonUtil.isServer();
            //Check if file is now encrypted
            if (oHeader.localFilename.isEncrypted()) {
                serverMode = true;
            }

            RandomAccess randomFile = null;
            File toDelete = null;

            jiCacheFile cacheFile = jiCacheFile.getCacheFile(objID);
            // The parser needs a scratch file; its name comes from the document's cache file and
            // server mode.
            String fofcTmpName = cacheFile.getTempFilename(jiCacheFile.getTmpExtension(), serverMode);
            toDelete = new File(fofcTmpName);

            // The scratch file must not already exist; a clash or a failed create returns false
            // before anything is parsed, so two runs never share one scratch file.
            if (toDelete.exists()) {
                jiLogManager.logText(objID, "*** Cannot build font list - scratch file clash");
                return false;
            } else {
                if (!toDelete.createNewFile()) {
                    jiLogManager.logText(objID, "*** Cannot build font list - cannot create scratch file");
                    return false;
                }
            }

            PDDocument docPDDocument = null;
            try {
            if (serverMode) {
                jiFile oLocalFile = jiFileFactory.get().createInstance(toDelete.getAbsolutePath(), true, false, 0, false, false, objID, false, serverMode, false);
                jiFileRandomWrapper jiafile = new jiFileRandomWrapper(oLocalFile, objID, true);
                // The document is read through the header's random access, wrapped as a
                // RandomAccess, while the parser writes its own data to the scratch file.
                docPDDocument = PDFParserXRef.load(new jiPdfRandomAccess(oHeader.localFilename.getRandomAccess()), jiafile, logger);
            } else {
                randomFile = new RandomAccessFile(toDelete, "rw");
                docPDDocument = PDFParserXRef.load(new jiPdfRandomAccess(oHeader.localFilename.getRandomAccess()), randomFile, logger);
            }

            List allPages = docPDDocument.getDocumentCatalog().getAllPages();

            // A document without pages installs nothing and returns false.
            if (allPages != null && allPages.size() > 0) {

                final Set<PDFont> fonts = buildFontList(allPages);
                final Set<String> encodings = new HashSet<String>();

                for (PDFont currentFont : fonts) {
                    String fontName = currentFont.getBaseFont();

                    if (fontName != null) {
                        if (fontName != null && fontName.length() > 7 && fontName.charAt(6) == '+') {
                            fontName = fontName.substring(7);
                        }

                        // The subtype is lowercased so it can be compared with FONT_CIDTYPE0.
                        final String subType = currentFont.getSubType().toLowerCase(Locale.ENGLISH);

                        // An empty string comes back when the font names no encoding, so the
                        // lowercase call below never sees null.
                        String oldEncodingValue = getEncodingName(currentFont);
                        final String encodingValue = oldEncodingValue.toLowerCase(Locale.ENGLISH);

                        boolean identityEncoding = false;
                        if (encodingValue.equals(ENCODING_IDENTITY_H) || encodingValue.equals(ENCODING_IDENTITY_V)) {
                            identityEncoding = true;
                        }

                        isEmbedded(currentFont);
                        isSubset(currentFont);

                        //When an font has explicit CMap, get its encoding name and store into a hash for Cmap install usage later.
                        if (subType.equals(FONT_CIDTYPE0)) {
                            // Only Type0 fonts add encodings; the set compares the original case,
                            // so Identity-H and identity-h become two entries that are checked
                            // separately after lowercasing.
                            encodings.add(oldEncodingValue); //keep the original case of the encoding name
                        }


                    }
                }

                try {
                    // The document is closed before any download starts; setting it to null stops
                    // the finally block from closing it again.
                    docPDDocument.close();
                } catch (IOException e) {
                }
                docPDDocument = null;

                //Install all Cmaps for each encountered encoding
                int count = 0;
                Iterator<String> itEncodings = encodings.iterator();
                while (itEncodings.hasNext()) {
                    String currentEncoding = itEncodings.next();
                    String lowercaseEncoding = currentEncoding.toLowerCase(Locale.ENGLISH);
                    // The cmap check and download run only for encodings missing from
                    // installedCmaps, and only when autoLoad is set; otherwise the gap is just
                    // logged.
                    if (isCmapInstalled(lowercaseEncoding, installedCmaps, objID) == false) {
                        if (autoLoad) {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                                jiLogManager.logText(objID, "A font requires cmap " + lowercaseEncoding);
                            }
                            boolean cmapInstalled = installCmapForEncoding(oHeader, installedCmaps, lowercaseEncoding, refOwner, objID, filterGroup, messageProvider);
                            if (cmapInstalled) {
                                // The return value turns true only when a cmap install succeeds;
                                // font-pack installs below do not change it.
                                fontDownloaded = true;
                            }
                        } else {
                            jiLogManager.logText(objID, "*** cmap missing for encoding " + lowercaseEncoding + " but no resources supplied ***");
                        }
                    }

                    // The installed-font set is rebuilt from installedFonts for each encoding, and
                    // the font-pack check runs even when autoLoad is off.
                    boolean fontPackInstalled = isFontPackInstalled(lowercaseEncoding, new HashSet<String>(Arrays.asList(installedFonts)));

                    if (fontPackInstalled == false) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                            jiLogManager.logText(objID, "Font pack for encoding " + lowercaseEncoding + " needs to be installed");
                        }
                        installFontsForEncoding(oHeader, installedFonts, lowercaseEncoding, refOwner, objID, filterGroup, messageProvider);
                    } else {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                            jiLogManager.logText(objID, "Font pack for encoding " + lowercaseEncoding + " already installed");
                        }
                    }
                }
            }
            } finally {
                if (docPDDocument != null) {
                    try {
                        docPDDocument.close();
                    } catch (IOException e) {
                    }
                }
                if (randomFile != null) {
                    try {
                        randomFile.close();
                    } catch (IOException e) {
                    }
                }
                // The scratch file is deleted on every path once it has been created, after the
                // document and the random access file are closed.
                toDelete.delete();
            }
        } catch (Exception e) {
            // Parse and install errors are logged and the method returns whatever fontDownloaded
            // holds at that point.
            logger.log("*** Cannot build font list as an exception occurred", e);
            jiLogManager.handleException(objID, e);
        }

        return fontDownloaded;
    }

    /**
     * Collects the fonts of every page's resources plus those of each annotation's normal
     * appearance stream, so fonts used only by annotations are also found.
     */
    static Set<PDFont> buildFontList(List allPages) throws Exception {

        Set<PDFont> fonts = new HashSet<PDFont>();
        int cPage = 0;
        while (cPage < allPages.size()) {
            PDPage currentPage = (PDPage) allPages.get(cPage);
            PDResources pdResources = currentPage.findResources();
            Collection<PDFont> values = pdResources.getFonts().values();
            Object[] array = values.toArray();
            for (int i = 0; i < array.length; i++) {
                PDFont currentFont = (PDFont) array[i];
                fonts.add(currentFont);
            }

            List annotations = currentPage.getAnnotations();
            // Annotation appearances are read from the raw dictionaries because their fonts live
            // in the appearance stream's own resources, not in the page's.
            for (int cAnnot = 0; cAnnot < annotations.size(); cAnnot++) {
                PDAnnotation currentAnnot = (PDAnnotation) annotations.get(cAnnot);
                PDAppearanceDictionary appearance = currentAnnot.getAppearance();
                if (appearance != null) {
                    appearance.getNormalAppearance();
                    COSDictionary aDict = appearance.getDictionary();
                    // The cast to Object lets instanceof compile against a type the compiler sees
                    // as unrelated; lazy-load wrappers are resolved to their target object before
                    // use.
                    if ((Object) aDict instanceof COSObjectLazyLoad) {
                        aDict = (COSDictionary) ((COSObjectLazyLoad) (Object) aDict).getObject();
                    }

                    COSBase N1 = aDict.getItem(COSName.getPDFName("N"));
                    if ((Object) N1 instanceof COSObjectLazyLoad) {
                        N1 = ((COSObjectLazyLoad) (Object) N1).getObject();
                    }
                    // Only an N entry that is a single stream is searched; an N dictionary of
                    // named states adds no fonts.
                    if (N1 instanceof COSStream) {
                        COSBase RES = ((COSStream) N1).getItem(COSName.RESOURCES);
                        if ((Object) RES instanceof COSObjectLazyLoad) {
                            RES = ((COSObjectLazyLoad) (Object) RES).getObject();
                        }

                        // Resources that are missing or not a dictionary are skipped without
                        // error.
                        if (RES instanceof COSDictionary) {
                            PDResources pdResources2 = new PDResources((COSDictionary) RES);
                            Collection<PDFont> values2 = pdResources2.getFonts().values();
                            Object[] array2 = values2.toArray();
                            for (int i2 = 0; i2 < array2.length; i2++) {
                                PDFont currentFont3 = (PDFont) array2[i2];
                                fonts.add(currentFont3);
                            }
                        }
                    }
                }
            }

            cPage++;
        }

        return fonts;
    }

    /*
     * Downloads (if not already cached) and unzips the cmap resources for an encoding. If it fails, it returns false. The zip filename comes from the font resources index
     */

    private static boolean installCmapForEncoding(final jiFilterHeader oHeader, final String installedCmaps[], final String encoding, final Component refOwner, final String objID, final String filterGroup, jiFilterMessageProvider messageProvider) {
        // Returns true only when the index names a zip for the encoding and
        // loadAdditionalFontResources reports success.
        boolean success = false;

        String zipName = getZipFileForResource(encoding.toLowerCase(Locale.ENGLISH));
        if (zipName != null) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(objID, "Loading resources for encoding " + encoding + " from file " + zipName);
            }
            // The header supplies the status listener and the printing and thumbnail flags, which
            // mute the code 9 status events during the load.
            boolean ret = loadAdditionalFontResources(refOwner, objID, oHeader.statusListener, oHeader.printing, oHeader.thumbnail, zipName, messageProvider);
            if (ret) {
                success = true;
            } else {
                jiLogManager.logText(objID, "*** Could not install cmap due to previous error");
            }
        } else {
            jiLogManager.logText(objID, "*** Could not find cmap for encoding " + encoding);
        }

        return success;
    }

    private static void installFontsForEncoding(final jiFilterHeader oHeader, final String installedFonts[], final String encoding, Component refOwner, String objID, final String filterGroup, jiFilterMessageProvider messageProvider) {

        // The zip comes from the encoding's region, so an encoding absent from the index or
        // without a region logs a message and installs nothing.
        String zipName = getZipFileForEncoding(encoding.toLowerCase(Locale.ENGLISH));
        if (zipName != null) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(objID, "Loading fonts for encoding " + encoding + " from file " + zipName);
            }
            boolean ret = loadAdditionalFontResources(refOwner, objID, oHeader.statusListener, oHeader.printing, oHeader.thumbnail, zipName, messageProvider);
            if (ret) {
                // After a successful expansion the font directory is listed again.
                loadInstalledFonts(filterGroup, objID);
            } else {
                jiLogManager.logText(objID, "*** Could not install font due to previous error");
            }
        } else {
            jiLogManager.logText(objID, "*** Could not find fonts for encoding " + encoding);
        }

    }

    /**
     * Installs one font resource zip: takes it from the repository cache or downloads it from the
     * resources location, expands it into the PDF library path, then deletes the local zip;
     * returns false on any failure, including an empty download or a failed expansion.
     */
    public final static boolean loadAdditionalFontResources(final Component refOwner, final String objID, final jiStatusListener uCompanion, final boolean printing, final boolean thumbnail, String file, jiFilterMessageProvider messageProvider) {

        String location = getFontResourcesLocation(objID);
        if (jiUtil.isEmpty(location) && jiUtil2.getCodeBase(objID) != null) {
            location = jiUtil2.getCodeBase(objID).toString();
        }

        boolean ret = true;
        try {

            final String filterGroup = "PDF";
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(objID, "Loading Font Resource...");
            }
            // Status texts come from the message provider when one is given, otherwise from
            // localized resources.
            String sLoadError = getLoadingFontResourceMessage(objID, messageProvider);
            String sError = getDownloadingFontResources(objID, messageProvider);
            String exportingMessage = getCachingFontResource(objID, messageProvider);
            String loadingMessage = getLoadingDocument(objID, messageProvider);
            jiUtil2.setRetrievalText(sLoadError);

            String filePath = null;
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(objID, "loading " + file + "...");
            }
            // A cached copy in the repository avoids a second download.
            String localPath = jiRepository.loadDataFileFromRepository(file, null, objID);
            if (localPath != null) {
                localPath = jiFileUtils.getCanonicalPath(localPath);
            }

            try {
                // A cached file of length zero or less is deleted and treated as absent, so it is
                // downloaded again.
                if (localPath != null && (jiBaseIOUtil.fileLength(localPath)) <= 0) {
                    try {
                        jiFileUtils.delete(localPath, objID);
                    } catch (Exception e) {
                        jiLogManager.handleException(objID, e);
                    }
                    localPath = null;
                }
            } catch (Exception e) {
                jiLogManager.handleException(objID, e);
            }

            if (localPath == null) {
                jiUtil2.setRetrievalText(sError);
                fireStatus(uCompanion, new jiStatusEvent(refOwner, jiStatusEvent.STATUS_TEXT, sError));
                // Code 9 events go out only for interactive loads, not while printing or making
                // thumbnails.
                if (printing == false && thumbnail == false) {
                    fireStatus(uCompanion, new jiStatusEvent(refOwner, 9, sError));
                }
                String repDir = jiFileUtils.getCanonicalPath(jiRepository.getRepDir(objID));
                String fromPath = file;
                // The zip is downloaded to the repository directory under its own name, so the
                // later repository lookup finds it.
                String toPath = repDir + "/" + fromPath;

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                    jiLogManager.logText(objID, "downloading " + file + " to " + repDir + "...");
                }
                try {
                    // A download failure is logged and leaves filePath null, so the
                    // cached-or-downloaded check below fails and the method returns false.
                    jiRepository.loadDataFileWithException(2, fromPath, location, uCompanion, refOwner, objID, toPath, null, null, false);
                    filePath = jiRepository.loadDataFileFromRepository(file, null, objID);
                } catch (Exception e) {
                    jiLogManager.handleException(objID, e);
                    filePath = null;
                }

                if (filePath != null) {
                    jiUtil2.setRetrievalText(exportingMessage);
                    if (uCompanion != null) {
                        uCompanion.statusChanged(new jiStatusEvent(refOwner, jiStatusEvent.STATUS_TEXT, exportingMessage));
                    }
                    if (printing == false && thumbnail == false) {
                        fireStatus(uCompanion, new jiStatusEvent(refOwner, 9, exportingMessage));
                    }
                    // The progress value is reset to 0 before the zip expansion reports its own
                    // progress.
                    fireStatus(uCompanion, new jiStatusEvent(refOwner, jiStatusEvent.PROGRESS, "0"));
                    localPath = repDir + "/" + file;
                }

                jiUtil2.setRetrievalText(sLoadError);

                if (localPath != null) {
                    long size = jiBaseIOUtil.fileLength(localPath);
                    // A downloaded file of zero bytes is deleted and the load fails, so a bad
                    // download is not left in the repository.
                    if (size > 0) {
                        localPath = jiFileUtils.getCanonicalPath(localPath);
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                            jiLogManager.logText(objID, "Auto-Update, #9 downloaded (" + jiUtil.getValueAsText(size, objID) + ")...");
                        }
                    } else {
                        try {
                            jiFileUtils.delete(localPath, objID);
                        } catch (Exception e) {
                            jiLogManager.handleException(objID, e);
                        }
                        file = jiUtil2.getCodeBase(objID) + file;
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                            jiLogManager.logText(objID, "File not found! (" + file + ")...");
                        }

                        localPath = null;
                        ret = false;
                    }
                }
            }

            if (localPath != null) {
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                    jiLogManager.logText(objID, "Auto-Update, exporting Font Resource " + file + "...");
                }
                jiUtil2.setRetrievalText(exportingMessage);
                fireStatus(uCompanion, new jiStatusEvent(refOwner, jiStatusEvent.STATUS_TEXT, exportingMessage));
                if (printing == false && thumbnail == false) {
                    fireStatus(uCompanion, new jiStatusEvent(refOwner, 9, exportingMessage));
                }

                String destination = jiInstallation.getLibraryPath(filterGroup, objID);
                boolean overwriteAll = false;
                // In a versioned repository directory every existing file is overwritten during
                // expansion.
                if (jiRepository.isVersionedRepositoryDir(objID)) {
                    overwriteAll = true;
                }

                // The zip is expanded into the PDF library path, where loadInstalledCmaps and
                // loadInstalledFonts look for the cmap and font directories.
                boolean expanded = jiZip.getFilesFromZip(localPath, destination, null, true, objID, false, true, jiStatusEvent.createProgressWrapper(uCompanion), false, false, overwriteAll, null, null, null);

                if (expanded == true) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                        jiLogManager.logText(objID, "Auto-Update, expanded.");
                    }

                } else {
                    // A zip that fails to expand is deleted so the next attempt downloads it
                    // again.
                    try {
                        jiFileUtils.delete(localPath, objID);
                    } catch (Exception e) {
                        jiLogManager.handleException(objID, e);
                    }
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                        jiLogManager.logText(objID, "Auto-Update, unable to expand " + file + "!");
                    }

                    ret = false;
                }

                try {
                    if (localPath != null) {
                        // The local zip is removed after a successful expansion too, so it is not
                        // kept in the repository once expanded.
                        jiFileUtils.delete(localPath, objID);
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(objID, e);
                }

                try {
                    if (file != null) {
                        // The cached repository path is normalized to forward slashes before
                        // deletion; failures here are only logged.
                        String cachedPath = jiFileUtils.getCanonicalPath(filePath);
                        cachedPath = jiUtil.strReplace(cachedPath, "\\", "/");
                        jiFileUtils.delete(cachedPath, objID);
                    }
                } catch (Exception e) {
                    jiLogManager.handleException(objID, e);
                }
            } else {
                ret = false;
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(objID, "Loaded status: " + ret);
            }
            // On success the status turns to the loading-document message so the owner can
            // continue with the document.
            if (ret == true) {
                //fire complete
                if (uCompanion != null && printing == false && thumbnail == false) {
                    jiUtil2.setRetrievalText(loadingMessage);
                }
                if (uCompanion != null) {
                    uCompanion.statusChanged(new jiStatusEvent(refOwner, jiStatusEvent.STATUS_TEXT, loadingMessage));
                }
                if (uCompanion != null && printing == false && thumbnail == false) {
                    uCompanion.statusChanged(new jiStatusEvent(refOwner, 9, loadingMessage));
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(objID, e);
            ret = false;
        } finally {
            //tidy up
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                jiLogManager.logText(objID, "Load complete.");
            }
            // Runs on every path, clearing the installing-module state even after an exception.
            jiUtil2.setInstallingModule(false, 0, null, null);
        }
        return ret;
    }

    /**
     * Message id 4 from the provider, otherwise the localized loading-module and PDF-document
     * texts joined with a space and three dots.
     */
    private static String getLoadingDocument(String objID, jiFilterMessageProvider messageProvider) {
        String message = null;
        if (messageProvider != null) {
            message = messageProvider.getMessage(4);
        } else {
            message = jiMsg.strRes(jiMsgConstants.piLoadingModule1, objID) + " " + jiMsg.strRes(jiMsgConstants.piPDFDocument, objID) + "...";
        }
        return message;
    }

    /**
     * Message id 6 from the provider, otherwise the localized loading-module and font-resources
     * texts.
     */
    private static String getLoadingFontResourceMessage(String objID, jiFilterMessageProvider messageProvider) {
        String message = null;
        if (messageProvider != null) {
            message = messageProvider.getMessage(6);
        } else {
            message = jiMsg.strRes(jiMsgConstants.piLoadingModule1, objID) + " " + jiMsg.strRes(jiMsgConstants.fontResources, objID) + "...";
        }
        return message;
    }

    /**
     * Message id 7 from the provider, otherwise the localized downloading and font-resources
     * texts.
     */
    private static String getDownloadingFontResources(String objID, jiFilterMessageProvider messageProvider) {
        String message = null;
        if (messageProvider != null) {
            message = messageProvider.getMessage(7);
        } else {
            message = jiMsg.strRes(jiMsgConstants.ACMDownloading1, objID) + " " + jiMsg.strRes(jiMsgConstants.fontResources, objID) + "...";
        }
        return message;
    }

    /**
     * Message id 8 from the provider, otherwise the localized caching and font-resources texts.
     */
    private static String getCachingFontResource(String objID, jiFilterMessageProvider messageProvider) {
        String message = null;
        if (messageProvider != null) {
            message = messageProvider.getMessage(8);
        } else {
            message = jiMsg.strRes(jiMsgConstants.ACMCaching1, objID) + " " + jiMsg.strRes(jiMsgConstants.fontResources, objID) + "...";
        }
        return message;
    }

    /**
     * Lets callers send events without checking for a missing listener each time.
     */
    private static void fireStatus(final jiStatusListener uCompanion, final jiStatusEvent t1owneventName) {
        if (uCompanion != null) {
            uCompanion.statusChanged(t1owneventName);
        }
    }

    /**
     * The encoding name of a font dictionary: the /Encoding name, the /CMapName of an embedded CMap,
     * or the /BaseEncoding of an encoding dictionary; an empty string when the font names none.
     */
    private static String getEncodingName(final PDFont font) {
        final COSDictionary dict = (COSDictionary) font.getCOSObject();
        COSBase enc = dict.getDictionaryObject(COSName.ENCODING);
        if (enc instanceof COSStream) {
            // an embedded CMap names itself
            enc = ((COSStream) enc).getDictionaryObject(COSName.getPDFName("CMapName"));
        } else if (enc instanceof COSDictionary) {
            enc = ((COSDictionary) enc).getDictionaryObject(COSName.BASE_ENCODING);
        }
        // For example, an encoding dictionary with /BaseEncoding /WinAnsiEncoding yields
        // WinAnsiEncoding, and an embedded CMap stream without /CMapName yields the empty string.
        return enc instanceof COSName ? ((COSName) enc).getName() : "";
    }

    /** True when the font descriptor holds a font program (/FontFile, /FontFile2 or /FontFile3). */
    private static boolean isEmbedded(final PDFont font) {
        final pdf.pdmodel.font.PDFontDescriptor fd = font.getFontDescriptor();
        if (fd instanceof pdf.pdmodel.font.PDFontDescriptorDictionary) {
            final pdf.pdmodel.font.PDFontDescriptorDictionary fdd = (pdf.pdmodel.font.PDFontDescriptorDictionary) fd;
            return fdd.getFontFile() != null || fdd.getFontFile2() != null || fdd.getFontFile3() != null;
        }
        return false;
    }

    /** True when the base font name carries a subset tag, six capitals and a '+'. */
    private static boolean isSubset(final PDFont font) {
        final String name = font.getBaseFont();
        // ABCDEF+Font is a subset name, while abcdef+Font and ABCDE+Font are not.
        return name != null && name.length() > 7 && name.charAt(6) == '+' && name.substring(0, 6).matches("[A-Z]{6}");
    }

    /**
     * Adapts jiRandomAccessExtended to the parser's RandomAccess interface by delegating each
     * call; getPosition maps to the wrapped file pointer.
     */
    private static class jiPdfRandomAccess implements RandomAccess {

        jiRandomAccessExtended ra;
        private boolean isClosed = false;

        public jiPdfRandomAccess(jiRandomAccessExtended ra) {
            this.ra = ra;
        }

        @Override
        public void close() throws IOException {
            // Closing more than once closes the wrapped file only the first time, so both the
            // parser and the caller can close it.
            if (!isClosed) {
                ra.close();
                isClosed = true;
            }
        }

        @Override
        public void seek(long position) throws IOException {
            ra.seek(position);
        }

        @Override
        public int read() throws IOException {
            return ra.read();
        }

        @Override
        public int read(byte[] b, int offset, int length) throws IOException {
            return ra.read(b, offset, length);
        }

        @Override
        public long length() throws IOException {
            return ra.length();
        }

        @Override
        public void write(int b) throws IOException {
            ra.write(b);
        }

        @Override
        public void write(byte[] b, int offset, int size) throws IOException {
            ra.write(b, offset, size);
        }

        @Override
        public long getPosition() throws IOException {
            return ra.getFilePointer();
        }

        public long getFilePointer() throws IOException {
            return ra.getFilePointer();
        }

        public Lock getWriteLock() throws IOException {
            return ra.getWriteLock();
        }

        public InputStream createIndependentInputStream(long s, long e) throws IOException {
            return ra.createIndependentInputStream(s, e);
        }
    }
}
