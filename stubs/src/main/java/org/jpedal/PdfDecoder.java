// Stand-in for JPedal's PdfDecoder (org.jpedal.PdfDecoder), which OpenViewerFX 7.12.28 does not
// hold (it has only the JavaFX PdfDecoderFX). Opens, decrypts and renders PDF files with PDFBox 2.0
// and hands the results over in OpenViewerFX's own types: page sizes as PdfPageData, text line
// areas as TextLines, annotations as FormObjects through an AcroRenderer. It does not run JPedal's
// own page parser, so the external image handlers that callers register are kept but not called,
// and the text grouping object (PdfGroupingAlgorithms) is not available (getGroupingObject gives
// null).
package org.jpedal;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.FontMappings;
import org.jpedal.grouping.PdfGroupingAlgorithms;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.io.RandomAccessBuffer;
import org.jpedal.objects.PdfData;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.objects.acroforms.ReturnValues;
import org.jpedal.objects.acroforms.creation.SwingFormCreator;
import org.jpedal.objects.raw.EncryptionObject;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.BaseDisplay;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.render.SwingDisplay;
import org.jpedal.text.TextLines;

public class PdfDecoder {

    /** Page decode status: the page uses CID fonts that are not embedded. */
    private static final int NON_EMBEDDED_CID_FONTS = 4;

    private static boolean fontsInitialised;

    private byte[] fileBytes;
    private PDDocument document;
    private PDFRenderer pdfRenderer;
    private PdfObjectReader objectReader;
    private boolean encrypted;
    private PdfPageData pageData = new PdfPageData();
    private ObjectStore objectStore = new ObjectStore();
    private SwingDisplay renderer = new SwingDisplay(1, objectStore, false);
    private final Map<Integer, Object> externalHandlers = new HashMap<>();
    private final Map<Object, Object> parameters = new HashMap<>();
    private int extractionMode;
    private boolean xmlExtraction = true;
    private final TextLines textLines = new TextLines();
    private final Map<Integer, int[][]> lineAreas = new HashMap<>();
    private final Map<Integer, int[]> lineModes = new HashMap<>();
    private final Map<Integer, String> nonEmbeddedCidFonts = new HashMap<>();
    private final AnnotationRenderer formRenderer = new AnnotationRenderer();

    /**
     * Sets up the font substitutions once per process.
     */
    public static synchronized void init(final boolean enable) {
        if (enable && !fontsInitialised) {
            FontMappings.setFontReplacements();
            fontsInitialised = true;
        }
    }

    public void setExtractionMode(final int mode) {
        extractionMode = mode;
    }

    public int getExtractionMode() {
        return extractionMode;
    }

    public void useXMLExtraction() {
        xmlExtraction = true;
    }

    public void useTextExtraction() {
        xmlExtraction = false;
    }

    public boolean isXMLExtraction() {
        return xmlExtraction;
    }

    /**
     * The display that rendering settings (hints, object store) are given to.
     */
    public DynamicVectorRenderer getDynamicRenderer() {
        return renderer;
    }

    /**
     * Keeps the settings (JPedalSettings keys); they are read back with getParameter.
     */
    public void modifyNonstaticJPedalParameters(final Map values) throws PdfException {
        if (values != null) {
            parameters.putAll(values);
        }
    }

    public Object getParameter(final Object key) {
        return parameters.get(key);
    }

    /**
     * Uses the store for cached images, and gives the display a new renderer that uses it.
     */
    public void setObjectStore(final ObjectStore store) {
        objectStore = store;
        renderer = new SwingDisplay(1, store, false);
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }

    public void addExternalHandler(final Object handler, final int type) {
        externalHandlers.put(type, handler);
    }

    public Object getExternalHandler(final int type) {
        return externalHandlers.get(type);
    }

    /**
     * Opens the PDF held by the buffer. An encrypted file that needs a password opens as not
     * viewable until setEncryptionPassword gives the right one.
     */
    public void openPdfFileFromRandomAccessBuffer(final RandomAccessBuffer buffer) throws PdfException {
        closePdfFile();
        try {
            byte[] bytes = buffer.getPdfBuffer();
            if (bytes == null) {
                final long length = buffer.length();
                if (length > Integer.MAX_VALUE) {
                    throw new PdfException("PDF file too large: " + length + " bytes");
                }
                bytes = new byte[(int) length];
                buffer.seek(0);
                int pos = 0;
                while (pos < bytes.length) {
                    final byte[] part = new byte[Math.min(65536, bytes.length - pos)];
                    final int read = buffer.read(part);
                    if (read <= 0) {
                        break;
                    }
                    System.arraycopy(part, 0, bytes, pos, read);
                    pos += read;
                }
            }
            fileBytes = bytes;
        } catch (final IOException e) {
            throw new PdfException("Unable to read PDF file: " + e.getMessage(), e);
        }
        load("");
    }

    private boolean load(final String password) throws PdfException {
        try {
            final PDDocument doc = PDDocument.load(fileBytes, password);
            if (document != null) {
                document.close();
            }
            document = doc;
            encrypted = doc.isEncrypted();
            pdfRenderer = new PDFRenderer(doc);
            fillPageData();
            return true;
        } catch (final InvalidPasswordException e) {
            encrypted = true;
            return false;
        } catch (final IOException e) {
            throw new PdfException("Unable to open PDF file: " + e.getMessage(), e);
        }
    }

    private void fillPageData() {
        pageData = new PdfPageData();
        int pageNumber = 1;
        for (final PDPage page : document.getPages()) {
            final PDRectangle media = page.getMediaBox();
            final PDRectangle crop = page.getCropBox();
            pageData.setMediaBox(new float[]{media.getLowerLeftX(), media.getLowerLeftY(), media.getUpperRightX(), media.getUpperRightY()});
            pageData.setCropBox(new float[]{crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getUpperRightX(), crop.getUpperRightY()});
            pageData.setPageRotation(page.getRotation(), pageNumber);
            pageData.checkSizeSet(pageNumber);
            pageNumber++;
        }
        pageData.setPageCount(pageNumber - 1);
    }

    /**
     * True when the file's permissions allow its text and images to be extracted.
     */
    public boolean isExtractionAllowed() {
        return document != null && document.getCurrentAccessPermission().canExtractContent();
    }

    /**
     * OpenViewerFX's object reader over the same file, to read its objects directly; opened on
     * first use. The encryption dictionary (with its permission flags P) comes from PDFBox, which
     * has opened the file with its password.
     */
    public PdfObjectReader getIO() {
        if (objectReader == null && fileBytes != null) {
            final ObjectReader reader = new ObjectReader();
            try {
                reader.openPdfFile(fileBytes);
                reader.opened = true;
            } catch (final PdfException e) {
                // objects other than the encryption dictionary stay unavailable
            }
            objectReader = reader;
        }
        return objectReader;
    }

    private final class ObjectReader extends PdfObjectReader {
        private boolean opened;

        @Override
        public PdfObject getPDFObject(final int key) {
            if (key == PdfDictionary.Encrypt) {
                if (document == null || document.getEncryption() == null) {
                    return null;
                }
                final EncryptionObject encrypt = new EncryptionObject("0 0 R");
                encrypt.setIntNumber(PdfDictionary.P, document.getEncryption().getPermissions());
                return encrypt;
            }
            return opened ? super.getPDFObject(key) : null;
        }
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * True when the file is open and readable (with the password given, if it needs one).
     */
    public boolean isFileViewable() {
        return document != null;
    }

    /**
     * Opens the file again with the password; isFileViewable tells whether it was right.
     */
    public void setEncryptionPassword(final String password) throws PdfException {
        if (fileBytes == null) {
            throw new PdfException("No PDF file is open");
        }
        load(password == null ? "" : password);
    }

    /**
     * Pages are decoded on request only, so there is nothing to wait for.
     */
    public void waitForDecodingToFinish() {
    }

    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    public PdfPageData getPdfPageData() {
        return pageData;
    }

    private PDPage getPage(final int pageNumber) throws PdfException {
        if (document == null) {
            throw new PdfException("No PDF file is open");
        }
        if (pageNumber < 1 || pageNumber > document.getNumberOfPages()) {
            throw new PdfException("No page " + pageNumber + " in file of " + document.getNumberOfPages() + " pages");
        }
        return document.getPage(pageNumber - 1);
    }

    /**
     * Reads the page's text lines and fonts (once per page).
     */
    public void decodePage(final int pageNumber) throws Exception {
        final PDPage page = getPage(pageNumber);
        if (!lineAreas.containsKey(pageNumber)) {
            findTextLines(page, pageNumber);
        }
        if (!nonEmbeddedCidFonts.containsKey(pageNumber)) {
            nonEmbeddedCidFonts.put(pageNumber, findNonEmbeddedCidFonts(page));
        }
    }

    private void findTextLines(final PDPage page, final int pageNumber) throws IOException {
        final float pageHeight = page.getCropBox().getHeight();
        final List<Rectangle2D> lines = new ArrayList<>();
        final PDFTextStripper stripper = new PDFTextStripper() {
            private Rectangle2D current;

            @Override
            protected void writeString(final String text, final List<TextPosition> positions) throws IOException {
                for (final TextPosition tp : positions) {
                    final Rectangle2D r = new Rectangle2D.Float(tp.getXDirAdj(), tp.getYDirAdj() - tp.getHeightDir(),
                            tp.getWidthDirAdj(), tp.getHeightDir());
                    if (current == null) {
                        current = r;
                    } else {
                        current.add(r);
                    }
                }
            }

            @Override
            protected void writeLineSeparator() throws IOException {
                if (current != null) {
                    lines.add(current);
                    current = null;
                }
            }

            @Override
            protected void endPage(final PDPage p) throws IOException {
                writeLineSeparator();
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(pageNumber);
        stripper.setEndPage(pageNumber);
        stripper.getText(document);

        // {x, y, w, h} in PDF space: y is the bottom of the line, from the bottom of the page
        final int[][] areas = new int[lines.size()][];
        final int[] modes = new int[lines.size()];
        for (int i = 0; i < areas.length; i++) {
            final Rectangle2D r = lines.get(i);
            areas[i] = new int[]{(int) r.getX(), (int) (pageHeight - r.getMaxY()), (int) Math.ceil(r.getWidth()), (int) Math.ceil(r.getHeight())};
            modes[i] = PdfData.HORIZONTAL_LEFT_TO_RIGHT;
        }
        lineAreas.put(pageNumber, areas);
        lineModes.put(pageNumber, modes);
        textLines.setLineAreas(lineAreas);
        textLines.setLineWritingMode(lineModes);
    }

    /**
     * Names of the Type0 (CID) fonts of the page whose descendant font is not embedded, joined
     * by ", "; "" when there are none.
     */
    private static String findNonEmbeddedCidFonts(final PDPage page) throws IOException {
        final StringBuilder names = new StringBuilder();
        final PDResources resources = page.getResources();
        if (resources != null) {
            for (final COSName name : resources.getFontNames()) {
                final PDFont font = resources.getFont(name);
                if (font instanceof PDType0Font && !((PDType0Font) font).getDescendantFont().isEmbedded()) {
                    if (names.length() > 0) {
                        names.append(", ");
                    }
                    names.append(font.getName());
                }
            }
        }
        return names.toString();
    }

    /**
     * Status of the last decode of a page; status 4 is true when the page uses CID fonts that are
     * not embedded.
     */
    public boolean getPageDecodeStatus(final int status) {
        if (status == NON_EMBEDDED_CID_FONTS) {
            for (final String fonts : nonEmbeddedCidFonts.values()) {
                if (!fonts.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getPageDecodeStatusReport(final int status) {
        if (status != NON_EMBEDDED_CID_FONTS) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<Integer, String> e : new TreeMap<>(nonEmbeddedCidFonts).entrySet()) {
            if (!e.getValue().isEmpty()) {
                sb.append(sb.length() > 0 ? "; " : "").append("page ").append(e.getKey()).append(": ").append(e.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Draws the page onto g2 at the scale (1 = 72 dpi), with the rendering hints set on
     * BaseDisplay.userHints when there are any.
     */
    public void renderPageOntoGraphics2D(final float scale, final int pageNumber, final Graphics2D g2, final boolean isPrinting) throws Exception {
        getPage(pageNumber);
        // PDFBox clears the page area with the background colour: pages are white paper
        final Graphics2D g = (Graphics2D) g2.create();
        try {
            g.setBackground(Color.WHITE);
            if (BaseDisplay.userHints != null) {
                g.addRenderingHints(BaseDisplay.userHints);
            }
            synchronized (this) {
                pdfRenderer.renderPageToGraphics(pageNumber - 1, g, scale);
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Not available: the grouping algorithms work on the text data of JPedal's own page parser,
     * which this stand-in does not run. Callers take null as no text to search.
     */
    public PdfGroupingAlgorithms getGroupingObject() throws PdfException {
        return null;
    }

    /**
     * Forgets the text read from the pages.
     */
    public void flushObjectValues(final boolean reinit) {
        lineAreas.clear();
        lineModes.clear();
        textLines.setLineAreas(lineAreas);
        textLines.setLineWritingMode(lineModes);
    }

    public TextLines getTextLines() {
        return textLines;
    }

    /**
     * The annotations of the file as form objects.
     */
    public AcroRenderer getFormRenderer() {
        return formRenderer;
    }

    public void closePdfFile() {
        if (document != null) {
            try {
                document.close();
            } catch (final IOException e) {
                // closing an in-memory document cannot lose data
            }
        }
        document = null;
        pdfRenderer = null;
        if (objectReader != null) {
            if (((ObjectReader) objectReader).opened) {
                objectReader.closePdfFile();
            }
            objectReader = null;
        }
        encrypted = false;
        pageData = new PdfPageData();
        lineAreas.clear();
        lineModes.clear();
        nonEmbeddedCidFonts.clear();
    }

    public void dispose() {
        closePdfFile();
        fileBytes = null;
        externalHandlers.clear();
    }

    private static int key(final String name) {
        final byte[] raw = name.getBytes(StandardCharsets.ISO_8859_1);
        return PdfDictionary.getIntKey(0, raw.length, raw);
    }

    private static String ref(final COSBase base) {
        if (base instanceof COSObject) {
            return ((COSObject) base).getObjectNumber() + " " + ((COSObject) base).getGenerationNumber() + " R";
        }
        return null;
    }

    /**
     * The form renderer of the stand-in: gives the annotations of one page, or of all pages
     * (page below 1), as FormObjects carrying their reference, Subtype, Rect, Contents, T, M and
     * IRT.
     */
    private final class AnnotationRenderer extends AcroRenderer {

        /** Holds the form components' data (getCompData), which callers reset after a page. */
        AnnotationRenderer() {
            init(new SwingFormCreator());
        }

        @Override
        public Object[] getFormComponents(final String name, final ReturnValues value, final int pageNumber) {
            if (document == null) {
                return null;
            }
            final List<FormObject> list = new ArrayList<>();
            final int first = pageNumber < 1 ? 1 : pageNumber;
            final int last = pageNumber < 1 ? document.getNumberOfPages() : Math.min(pageNumber, document.getNumberOfPages());
            for (int p = first; p <= last; p++) {
                final COSBase annots = document.getPage(p - 1).getCOSObject().getItem(COSName.ANNOTS);
                final COSBase resolved = annots instanceof COSObject ? ((COSObject) annots).getObject() : annots;
                if (!(resolved instanceof COSArray)) {
                    continue;
                }
                for (final COSBase item : (COSArray) resolved) {
                    final COSBase target = item instanceof COSObject ? ((COSObject) item).getObject() : item;
                    if (target instanceof COSDictionary) {
                        final FormObject form = toFormObject((COSDictionary) target, ref(item), p);
                        if (name == null || name.equals(form.getTextStreamValue(PdfDictionary.T))) {
                            list.add(form);
                        }
                    }
                }
            }
            return list.toArray();
        }

        /** Copies a string entry with its bytes as the file holds them. */
        private void setText(final FormObject form, final COSDictionary dict, final COSName name, final int key) {
            final COSBase value = dict.getDictionaryObject(name);
            if (value instanceof COSString) {
                form.setTextStreamValue(key, ((COSString) value).getBytes());
            }
        }

        private FormObject toFormObject(final COSDictionary dict, final String ref, final int pageNumber) {
            final FormObject form = ref != null ? new FormObject(ref) : new FormObject();
            form.setPageNumber(pageNumber);
            final String subtype = dict.getNameAsString(COSName.SUBTYPE);
            if (subtype != null) {
                form.setConstant(PdfDictionary.Subtype, key(subtype));
            }
            final COSBase rect = dict.getDictionaryObject(COSName.RECT);
            if (rect instanceof COSArray && ((COSArray) rect).size() == 4) {
                final float[] r = new float[4];
                for (int i = 0; i < 4; i++) {
                    final COSBase n = ((COSArray) rect).getObject(i);
                    r[i] = n instanceof COSNumber ? ((COSNumber) n).floatValue() : 0;
                }
                form.setFloatArray(PdfDictionary.Rect, r);
            }
            setText(form, dict, COSName.CONTENTS, PdfDictionary.Contents);
            setText(form, dict, COSName.T, PdfDictionary.T);
            setText(form, dict, COSName.M, PdfDictionary.M);
            final COSBase irt = dict.getItem(COSName.getPDFName("IRT"));
            if (irt != null) {
                final String irtRef = ref(irt);
                form.setDictionary(PdfDictionary.IRT, irtRef != null ? new FormObject(irtRef) : new FormObject());
            }
            return form;
        }
    }
}
