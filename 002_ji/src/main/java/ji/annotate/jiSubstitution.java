package ji.annotate;

/**
 * One text substitution applied to annotation text: every occurrence of key is replaced by
 * value on the given page, or on every page when page is negative.
 */
public class jiSubstitution {

    /**
     * The fields are public and mutable; the constructor stores every value as given, null
     * included.
     */
    public int page;
    public String key;
    public String value;

    public jiSubstitution(int page, String key, String value) {
        this.page = page;
        this.key = key;
        this.value = value;
    }
}
