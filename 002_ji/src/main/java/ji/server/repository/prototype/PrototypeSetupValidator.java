/*
 * Turns prototype and regex properties into the PrototypeEntry array used by the handlers.
 * getPrototypeEntries reconciles the single-value and array forms of both parameters, falls back
 * to a default prototype and checks that prototypes and regexes pair up. buildPrototypeArray then
 * puts the internal entries at the front, compiles each regex and rejects any configured regex
 * whose text equals an internal one. The internal list is given at construction and used by every
 * call; createInternalPrototypeEntries supplies it.
 */
package ji.server.repository.prototype;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ji.logging.jiLogger;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.server.util.jiPropertyUtil;
import ji.streamer.cache.CacheAffectingPrototype;
import ji.util.jiPropertyMap;

import valritor.logging.jiLogManager;

/**
 * This class is to find valid prototype setup, to be used
 * in various prototype handling classes, and also to return all the protocols.
 */
public class PrototypeSetupValidator {

    /**
     * Generic message that replaces every detailed error leaving getPrototypeEntries.
     */
    static final String PROTOTYPE_CONF_INVALID_MESSAGE = "Server Prototype Configurations are invalid";
    private static final String UPLOAD_DOCURL_PROTOTYPE = "upload://internal/viewone?doctype=document&ticket=${ticket}";
    private static final String UPLOAD_DOCURL_REGEX = "upload://internal/viewone.*doctype=.*ticket=.*";
    private static final String UPLOAD_DOCID_PROTOTYPE = "upload://internal/viewone?doctype=document&ticket=${ticket}";
    private static final String UPLOAD_DOCID_REGEX = "upload://internal/viewone.*doctype=.*ticket=.*";
    protected static final String UPLOAD_METADATA_PROTOTYPE = "upload://internal/viewone?doctype=autoredactannotation&ticket=${ticket}";
    private static final String UPLOAD_METADATA_REGEX = "upload://internal/viewone.*doctype=.*ticket=.*";
    protected static final String UPLOAD_PASSTHROUGH_PROTOTYPE = "upload://internal/viewone?doctype=passthroughautoredactannotations&ticket=${ticket}";
    private static final String UPLOAD_PASSTHROUGH_REGEX = "upload://internal/viewone.*doctype=.*ticket=.*";
    private final List<PrototypeEntry> internalPrototypeEntries;
    /**
     * The list may be null or empty, in which case no internal entries are added.
     */
    public PrototypeSetupValidator(List<PrototypeEntry> entries) 
    {
        internalPrototypeEntries = entries;
    }

    /**
     * Gives one internal entry for the auto-redact, doc URL, doc ID and passthrough auto-redact
     * kinds, and an empty list for any other kind.
     */
    public static List<PrototypeEntry> createInternalPrototypeEntries(CacheAffectingPrototype cacheAffectingPrototype)
    {
        List<PrototypeEntry> internalPrototypeEntries = new ArrayList<PrototypeEntry>();
        if (CacheAffectingPrototype.AUTO_REDACT_PROTOTYPE.equals(cacheAffectingPrototype))
        {
           internalPrototypeEntries.add(new PrototypeEntry(UPLOAD_METADATA_PROTOTYPE, Pattern.compile(UPLOAD_METADATA_REGEX), true));
        }
        else if (CacheAffectingPrototype.DOC_URL_PROTOTYPE.equals(cacheAffectingPrototype))
        {
          internalPrototypeEntries.add(new PrototypeEntry(UPLOAD_DOCURL_PROTOTYPE, Pattern.compile(UPLOAD_DOCURL_REGEX), true));
        }
        else if (CacheAffectingPrototype.DOC_ID_PROTOTYPE.equals(cacheAffectingPrototype))
        {
          internalPrototypeEntries.add(new PrototypeEntry(UPLOAD_DOCID_PROTOTYPE, Pattern.compile(UPLOAD_DOCID_REGEX), true));
        }
        else if (CacheAffectingPrototype.PASSTHROUGH_AUTO_REDACT_PROTOTYPE.equals(cacheAffectingPrototype))
        {
          internalPrototypeEntries.add(new PrototypeEntry(UPLOAD_PASSTHROUGH_PROTOTYPE, Pattern.compile(UPLOAD_PASSTHROUGH_REGEX), true));
        }
        return internalPrototypeEntries;
    }

    /**
     * Returns an array of {@link PrototypeEntry PrototypeEntry}
     * constructed from the configured prototypes and the corresponding
     * regular expressions. If the regular expression for a prototype
     * is null, the regex of that entry is set to null.
     * If any expression given is invalid throws InvalidPrototypeConfigurationException
     */
    public PrototypeEntry[] getPrototypeEntries(jiPropertyMap props, String prototypeParameterName, jiLogger jilog)
        throws InvalidPrototypeConfigurationException 
    {
      return getPrototypeEntries(props, prototypeParameterName, null, jilog);
    }

    
    /**
     * Returns an array of {@link PrototypeEntry PrototypeEntry}
     * constructed from the configured prototypes and the corresponding
     * regular expressions. If no prototype is configured, the given
     * default prototype is used. If the regular expression for a prototype
     * is null, the regex of that entry is set to null.
     * If any expression given is invalid throws InvalidPrototypeConfigurationException
     */
    public PrototypeEntry[] getPrototypeEntries(jiPropertyMap props, String prototypeParameterName, String default_prototype, jiLogger jilog)
        throws InvalidPrototypeConfigurationException 
    {
      // Both the single-value and the array form of each parameter are read; which form is set
      // decides the branches below.
      String singlePrototype = jiPropertyUtil.getString(props, prototypeParameterName, null);
      String singleRegex = jiPropertyUtil.getString(props, CacheAffectingPrototype.REGEX_PROTOTYPE.getKey(), null);
      String[] prototypeConf = jiPropertyUtil.getStringArrayParameters(props, prototypeParameterName, jilog);
      String[] regexPrototypes = jiPropertyUtil.getStringArrayParameters( props, CacheAffectingPrototype.REGEX_PROTOTYPE.getKey(), jilog );
      // The default applies only when neither the single nor the array form of the prototype
      // parameter is set.
      if (singlePrototype == null && prototypeConf.length == 0 && default_prototype != null)
      {
        prototypeConf = new String[] { default_prototype };
        // The default has no regex, so it matches every path; configured regexes belong to the
        // prototypes that are configured.
        regexPrototypes = new String[] { null };
      }
      // Single form: the single regex is used only when no array regexes exist, so prototype X
      // with no regex gives one entry that matches any path.
      if (singlePrototype != null && prototypeConf.length == 0)
      {
        prototypeConf = new String[] { singlePrototype };
        if (regexPrototypes.length == 0)
        {
           regexPrototypes = new String[] { singleRegex };
        }
      }
      else if (singlePrototype != null)
      {
        // Setting both forms of the prototype parameter is ambiguous and rejected.
        throw new InvalidPrototypeConfigurationException(PROTOTYPE_CONF_INVALID_MESSAGE);
      }
      // Each prototype needs one regex slot, so two prototypes with one regex fail here. With no
      // prototypes at all the check is skipped and only internal entries result.
      if (prototypeConf.length > 0 && prototypeConf.length != regexPrototypes.length) 
      {
           throw new InvalidPrototypeConfigurationException(PROTOTYPE_CONF_INVALID_MESSAGE);
      }
      PrototypeEntry[] prototypes = null;
      // The catch below also receives the detailed InvalidPrototypeConfigurationException from
      // buildPrototypeArray; its message is logged only at trace level and the caller sees the
      // generic message.
      try 
      {
        prototypes = buildPrototypeArray(prototypeConf, regexPrototypes);
      }
      catch (Exception e) 
      {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
        {
          jilog.log(e.getMessage());
        }
        throw new InvalidPrototypeConfigurationException(PROTOTYPE_CONF_INVALID_MESSAGE);
      }
      return prototypes;
    }

    /**
     * Internal entries fill slots 0 to n-1 and configured entry i goes to slot n+i, so one
     * internal entry and two configured ones give [internal, conf0, conf1]; the handlers'
     * first-match rule relies on this order to prefer internal entries.
     */
    private PrototypeEntry[] buildPrototypeArray(String[] prototypeConf, String[] regexPrototypes)
        throws InvalidPrototypeConfigurationException {
      int internalPrototypeEntryCount = (internalPrototypeEntries == null) ? 0 : internalPrototypeEntries.size();
      PrototypeEntry[] prototypes = new PrototypeEntry[prototypeConf.length + internalPrototypeEntryCount];
      List<String> internalPrototypes = null;
      List<String> internalPrototypeRegexes = null;
      if (internalPrototypeEntries != null)
      {
        internalPrototypes = new ArrayList<String>();
        internalPrototypeRegexes = new ArrayList<String>();
        for (int i = 0; i < internalPrototypeEntries.size(); i++) 
        {
          // An internal entry must carry a regex, since its pattern text is copied below.
          if (internalPrototypeEntries.get(i).getValue() == null) 
            throw new InvalidPrototypeConfigurationException("This prototype entry does not have a corresponding regex: "+ internalPrototypeEntries.get(i).getKey());
          internalPrototypes.add(internalPrototypeEntries.get(i).getKey());
          internalPrototypeRegexes.add(internalPrototypeEntries.get(i).getValue().pattern());
        }
      }
      for (int i = 0; i < prototypeConf.length; i++) 
      {
        try 
        {
          prototypes[i+internalPrototypeEntryCount] = createPrototypeEntry(prototypeConf[i], regexPrototypes[i], false);
        }
        catch (PatternSyntaxException pse) 
        {
          throw new InvalidPrototypeConfigurationException("Invalid Server parameter Entry: " + CacheAffectingPrototype.REGEX_PROTOTYPE.getKey() + "["+ (i+1) + "] - " + pse.getMessage());          
        }
      }
      // Compares regex text, not behaviour: a configured regex equal to an internal pattern string
      // is rejected as reserved, while a null regex never equals one. Syntax errors in configured
      // regexes are raised before this check.
      if (regexPrototypes != null && internalPrototypeRegexes != null)
      {
        for (int i = 0; i < regexPrototypes.length; i++) 
        {
          if (internalPrototypeRegexes.contains(regexPrototypes[i])) 
          {
            throw new InvalidPrototypeConfigurationException("Invalid Server parameter Entry: " + CacheAffectingPrototype.REGEX_PROTOTYPE.getKey() + "["+ (i+1) + "] - " + "This is a reserved prototype.");
          }
        }
      }
      // Internal entries are rebuilt from their pattern text and flagged internal, filling the
      // front slots left empty above.
      if (internalPrototypes != null)
      {
        for (int i = 0; i < internalPrototypes.size(); i++) 
        {
          try 
          {
            prototypes[i] = createPrototypeEntry(internalPrototypes.get(i), internalPrototypeRegexes.get(i), true);
          }
          catch (PatternSyntaxException pse) 
          {
            throw new InvalidPrototypeConfigurationException("Invalid Server parameter Entry: " + CacheAffectingPrototype.REGEX_PROTOTYPE.getKey() + "["+ (i+1) + "] - " + pse.getMessage());          
          }
        }
      }      
      return prototypes;
    }

    /**
     * A null regex leaves the pattern null, giving a catch-all entry; bad syntax throws
     * PatternSyntaxException for the caller to wrap.
     */
    private PrototypeEntry createPrototypeEntry(String prototype, String regex, boolean isInternal)
      throws PatternSyntaxException {
        Pattern prototypeRegex = null;
        if (regex != null) 
        {
          prototypeRegex = Pattern.compile(regex);              
        }
        return new PrototypeEntry(prototype, prototypeRegex, isInternal);
    }
}
