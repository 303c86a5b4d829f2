package ji.annotate;

/**
 * The target of a hyperlink annotation, read from the text kept in the annotation. The text is
 * "page:N" (type 0, go to page N), "label:NAME" (type 1, go to the annotation labelled NAME),
 * "javascript:CODE" (type 2, hand CODE to the page's script) or a web address (type 3).
 * An empty text gives type -1.
 */
public class jiHyperlink {

    public static final int TYPE_NONE = -1;
    public static final int TYPE_PAGE = 0;
    public static final int TYPE_LABEL = 1;
    public static final int TYPE_JAVASCRIPT = 2;
    public static final int TYPE_URL = 3;

    private static final String PAGE_PREFIX = "page:";
    private static final String LABEL_PREFIX = "label:";
    private static final String JAVASCRIPT_PREFIX = "javascript:";

    private final String parentId;
    private int type = TYPE_NONE;
    private int page = -1;
    private String label;
    private String javascript;
    private String url;

    public jiHyperlink(String text, String parentId) {
        this.parentId = parentId;
        String s = text == null ? "" : text.trim();
        // Prefixes match case-insensitively, but the values are cut from the original text, so
        // "LABEL:Foo" keeps the label "Foo".
        String lower = s.toLowerCase();
        if (s.length() == 0) {
            type = TYPE_NONE;
        } else if (lower.startsWith(PAGE_PREFIX)) {
            type = TYPE_PAGE;
            try {
                // A page that is not a number still gives TYPE_PAGE, with page -1, as for
                // "page:x".
                page = Integer.parseInt(s.substring(PAGE_PREFIX.length()).trim());
            } catch (NumberFormatException e) {
                page = -1;
            }
        } else if (lower.startsWith(LABEL_PREFIX)) {
            type = TYPE_LABEL;
            // Only the whole text is trimmed, so "label: A" keeps the label " A".
            label = s.substring(LABEL_PREFIX.length());
        } else if (lower.startsWith(JAVASCRIPT_PREFIX)) {
            type = TYPE_JAVASCRIPT;
            javascript = s.substring(JAVASCRIPT_PREFIX.length());
        } else {
            // Any other text, including one with an unknown scheme, is taken as a web address.
            type = TYPE_URL;
            url = s;
        }
    }

    public int getType() {
        return type;
    }

    public int getPage() {
        return page;
    }

    public String getLabel() {
        return label;
    }

    public String getJavascript() {
        return javascript;
    }

    public String getParentId() {
        return parentId;
    }

    /** The hyperlink as text, in the form the constructor reads. */
    public String getFormattedString() {
        // Reading and writing back need not give the same text: "PAGE: 7" is written as "page:7",
        // and a page that failed to parse as "page:-1".
        switch (type) {
        case TYPE_PAGE:
            return PAGE_PREFIX + page;
        case TYPE_LABEL:
            return LABEL_PREFIX + label;
        case TYPE_JAVASCRIPT:
            return JAVASCRIPT_PREFIX + javascript;
        case TYPE_URL:
            return url;
        default:
            return "";
        }
    }
}
