package ji.annotate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ji.annotate.api.jiAnnotationFilter;
import ji.awt.jiKeyEnumeration;
import ji.document.jiDocument;
import valritor.logging.jiLogManager;

/**
 * Burn request in the simple XML form: a burnspec element holding one annotation element for
 * each annotation the burn filter accepts, its properties (as the text format writes them) as
 * attributes. The burner reads the attributes back as text-format lines.
 */
public class jiSimpleXMLAnnotationEncoder implements jiBurnTranslator {

    public static final String BURNSPEC_VERSION = "1.3";

    private final jiDocument document;
    private final ji.annotate.api.jiAnnotations annotations;
    private final jiAnnotationFilter filter;

    public jiSimpleXMLAnnotationEncoder(jiDocument document, ji.annotate.api.jiAnnotations annotations,
            jiAnnotationFilter filter) {
        this.document = document;
        this.annotations = annotations;
        this.filter = filter;
    }

    private boolean accepted(ji.annotate.api.jiAnnotationItem item) {
        // With no filter every annotation is accepted.
        return filter == null || filter.acceptEx(item) == jiAnnotationFilter.ACCEPT_ANNOTATION;
    }

    /** Counts the drawn annotations: [accepted, not accepted, accepted but not yet burnt]. */
    private int[] count() {
        // Items that are null or not drawable count in no slot. Each has-method walks all
        // annotations again.
        int[] n = new int[3];
        if (annotations == null) return n;
        jiKeyEnumeration keys = annotations.getKeys();
        while (keys.hasMoreElements()) {
            ji.annotate.api.jiAnnotationItem item = annotations.getAnnotation(keys.nextElement());
            if (item == null || !item.isDrawableType()) continue;
            if (accepted(item)) {
                n[0]++;
                // Slot 2 is a subset of slot 0: only accepted annotations are checked for being
                // burnt.
                if (!item.getBurnt()) n[2]++;
            } else {
                n[1]++;
            }
        }
        return n;
    }

    @Override
    public boolean hasAnnotationToStream() {
        return count()[0] > 0;
    }

    @Override
    public boolean hasUnburnableAnnotations() {
        return count()[1] > 0;
    }

    @Override
    public boolean hasExcludeAnnotations() {
        return count()[1] > 0;
    }

    /** True when some annotation to burn has not been burnt yet. */
    public boolean hasUnburntAnnotations() {
        return count()[2] > 0;
    }

    @Override
    public InputStream getAnnotationStream() {
        // Any failure, a null document or annotations included, is logged and gives a null stream,
        // as the interface allows.
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xml.append("<burnspec version=\"").append(BURNSPEC_VERSION).append("\"><annotations>");
            jiAnnotateTranslator text = new jiAnnotateTranslator(document, document.getParentId());
            jiKeyEnumeration keys = annotations.getKeys();
            while (keys.hasMoreElements()) {
                ji.annotate.api.jiAnnotationItem item = annotations.getAnnotation(keys.nextElement());
                if (item == null || !item.isDrawableType() || !accepted(item)) continue;
                // The text format ends lines with CRLF, so no value holds a line break.
                String[] lines = text.toText(item, 0, document, false, null, false, "UTF-8", false).split("\r\n");
                xml.append("<annotation");
                for (String line : lines) {
                    line = line.trim();
                    // A "[Text]" section line becomes type="Text".
                    if (line.startsWith("[") && line.endsWith("]")) {
                        attribute(xml, "type", line.substring(1, line.length() - 1));
                    } else {
                        // Split at the first " = ": "color = 255" gives color="255", and a value
                        // holding " = " stays whole. Lines without it, or starting with it, are
                        // dropped.
                        int eq = line.indexOf(" = ");
                        if (eq > 0) attribute(xml, line.substring(0, eq), line.substring(eq + 3));
                    }
                }
                xml.append("/>");
            }
            xml.append("</annotations></burnspec>");
            text.releaseResources();
            // UTF-8 to match the encoding the XML declaration names.
            return new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            jiLogManager.handleException(document == null ? null : document.getParentId(), e);
            return null;
        }
    }

    private static void attribute(StringBuilder xml, String name, String value) {
        xml.append(' ').append(name).append("=\"");
        // Only the four characters that break a double-quoted attribute are escaped: "a<b" becomes
        // "a&lt;b". The name is written as given.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': xml.append("&amp;"); break;
            case '<': xml.append("&lt;"); break;
            case '>': xml.append("&gt;"); break;
            case '"': xml.append("&quot;"); break;
            default: xml.append(c);
            }
        }
        xml.append('"');
    }
}
