/*
 * Holds an ordered array of prototype entries, built once by PrototypeSetupValidator from the
 * property map, and picks the entry whose regex matches a destination path. Internal entries sit
 * first and configured ones after, and a null-regex entry matches any path.
 * MultiplePrototypeRegexProcessor returns every matching index in array order, and
 * getMatchingProtocolInt applies the strict rule and returns the first match.
 */
package ji.server.repository.prototype;

import java.util.List;

import ji.logging.jiLogger;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiPropertyUtil;
import ji.util.jiPropertyMap;

public class MultiplePrototypeRegexHandler 
{

  /**
   * Read from strictPrototypeRegex, default true; when true, more than one match is an error
   * unless the default-prototype case in getMatchingProtocolInt applies.
   */
  private final boolean isRegexPrototypeStrict;
  protected final PrototypeEntry[] prototypeEntries;
  private final MultiplePrototypeRegexProcessor regexHandler;

  /**
   * Builds entries with no fallback prototype, so with neither prototype form configured only the
   * internal entries remain.
   */
  public MultiplePrototypeRegexHandler(jiPropertyMap props,String parameterName,List<PrototypeEntry> internalEntries,jiLogger jilog) 
    throws InvalidPrototypeConfigurationException {
    PrototypeSetupValidator validator = new PrototypeSetupValidator(internalEntries);
    prototypeEntries = validator.getPrototypeEntries(props, parameterName, jilog);
    isRegexPrototypeStrict = jiPropertyUtil.getBoolean(props, "strictPrototypeRegex", true);
    regexHandler = new MultiplePrototypeRegexProcessor(prototypeEntries);
  }

  public MultiplePrototypeRegexHandler(jiPropertyMap props, String parameterName, String default_value, List<PrototypeEntry> internalEntries,jiLogger jilog)
    throws InvalidPrototypeConfigurationException
  {
    PrototypeEntry[] prototypes = null;
    PrototypeSetupValidator validator = new PrototypeSetupValidator(internalEntries);
    try {
      prototypes = validator.getPrototypeEntries(props, parameterName, default_value, jilog);
    }
    catch (InvalidPrototypeConfigurationException ipce) {
      // Any invalid configuration is reported to the caller rather than replaced by a catch-all
      // default, so the internal entries are never dropped here.
      throw ipce;
    }
    this.prototypeEntries = prototypes;    
    isRegexPrototypeStrict = jiPropertyUtil.getBoolean(props, "strictPrototypeRegex", true);
    regexHandler = new MultiplePrototypeRegexProcessor(prototypeEntries);
  }

  /**
   * True as soon as any entry is not internal; an empty array, or one holding only internal
   * entries, gives false.
   */
  public boolean isExternalPrototypeExists()
  {
    if (prototypeEntries.length > 0)
    {
      for( int i = 0; i < prototypeEntries.length; i++) 
      {
        if (!prototypeEntries[i].isInternal())
        {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  public String getMatchingPrototype(String dstpath) throws InvalidPrototypeConfigurationException {
    int index = getMatchingProtocolInt(dstpath);
    return prototypeEntries[index].getKey();
  }

  /**
   * With one internal entry and a configured default with no regex, an internal upload path
   * matches indexes 0 and 1; that is 2 = 1 + 1 with a default present, so strict mode does not
   * throw and index 0, the internal entry, wins. Any other path matches only the default and
   * yields index 1. A null entry array leaves no matches and throws.
   */
  protected int getMatchingProtocolInt(String dstpath) 
    throws InvalidPrototypeConfigurationException {
    Integer[] matchedIndex = new Integer[] {};
    int internalPrototypeCount = 0;
    boolean isDefaultPrototypeSupplied = false;
    if (prototypeEntries != null) {
      matchedIndex = getProtocolMatchInts(dstpath);
      for (int i = 0; i < prototypeEntries.length; i++) {
        if (prototypeEntries[i].isInternal()) {
          internalPrototypeCount++;
        }
        if (prototypeEntries[i].getValue() == null) {
          isDefaultPrototypeSupplied = true;
        }
      }
    }
    // if there is an external default prototype supplied then we cannot throw an exception about multiple matches
    boolean useDefaultPrototype = (matchedIndex.length == internalPrototypeCount + 1 && isDefaultPrototypeSupplied);
    if (isRegexPrototypeStrict && matchedIndex.length >1 && !useDefaultPrototype) {
      throw new InvalidPrototypeConfigurationException("The protocol regex matcher is strict and matches multiple regexes");
    }
    if (matchedIndex.length == 0) {
      throw new InvalidPrototypeConfigurationException("Found no matches for incoming URI: " + dstpath);
    }
    return matchedIndex[0].intValue();
  }

  /**
   * Lists only configured keys, each followed by " | ", e.g. "a | b | "; empty when none are
   * configured.
   */
  public String getPrototypesAsString()
  {
    StringBuilder sb = new StringBuilder();
    for( PrototypeEntry prototypeEntry : prototypeEntries) 
    {
      if (!prototypeEntry.isInternal())
      {
        sb.append(prototypeEntry.getKey() + " | ");
      }
    }
    return sb.toString();
  }
  

  /**
   * Returns every key, internal ones first, in array order.
   */
  public String[] getPrototypes() {
    String[] list = new String[prototypeEntries.length];
    int i = 0;
    for( PrototypeEntry prototypeEntry : prototypeEntries) 
    {
      list[i] = prototypeEntry.getKey();
      i++;
    }
    return list;
  }

  private Integer[] getProtocolMatchInts(String dstpath) {
    return regexHandler.getMatchedIndex(dstpath);
  }
}
