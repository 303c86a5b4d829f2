/*
 * Immutable pair of a prototype key and its compiled regex, exposed through Map.Entry; a null
 * regex makes the entry match any path, and the internal flag marks built-in upload entries, which
 * are kept ahead of configured ones and left out of listings.
 */
package ji.server.repository.prototype;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Class holding one prototype entry consisting of a prototype
 * and corresponding regular expression.
 */
public class PrototypeEntry implements Map.Entry<String, Pattern> 
{
    private final String prototype;
    private final Pattern prototypeRegex;
    private final boolean internal;

    public PrototypeEntry(String prototypeEntry, Pattern regexEntry)
    {
      this(prototypeEntry, regexEntry, false);
    }

    public PrototypeEntry(String prototypeEntry, Pattern regexEntry, boolean internalEntry) 
    {
        this.prototype = prototypeEntry;
        this.prototypeRegex = regexEntry;
        this.internal = internalEntry;
    }
    
    public boolean isInternal()
    {
      return internal;
    }

    public String getKey() 
    {
        return prototype;
    }

    public Pattern getValue() 
    {
        return prototypeRegex;
    }

    /**
     * Always throws, so an entry cannot change.
     */
    @Deprecated
    public Pattern setValue(Pattern newValue) {
        throw new UnsupportedOperationException("All prototype values are final");
    }

}
