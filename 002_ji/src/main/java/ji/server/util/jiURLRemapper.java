package ji.server.util;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiNameValue;
import ji.util.jiPropertyMap;

import valritor.logging.jiLogManager;

/**
 * NOTE: error messages are output in English only and are for trouble-shooting only.
 * They should be output to message logger so will always be in English.
 */
public class jiURLRemapper
{
    public static final String INTERNAL_HOST = "internalHost";
    public static final String EXTERNAL_HOST = "externalHost";

    private final String remapHostSearch;
    private final String remapHostReplace;

    private final jiLogger logger;

    private final List<jiNameValue> urlList;
    private final boolean useRegex;

    private static final int EXTERNAL_TO_INTERNAL = 2;

    public jiURLRemapper(jiCaseInsensitivePropertyMap properties,
                         jiLogger messageLogger)
    {
        //Pick up remapHost properties for backwards compatibility/simple
        //things working.
        this.remapHostSearch = properties.getProperty("remapHostSearch");
        this.remapHostReplace = properties.getProperty("remapHostReplace");
        // A search without a replacement is rejected at construction. A replacement without a
        // search is accepted, and in that case no remapping happens.
        if(this.remapHostSearch != null && this.remapHostReplace == null)
        {
            throw new IllegalArgumentException("URLRemapper: remapHostSearch" +
                    " parameter specified without a corresponding " +
                    "remapHostReplace");
        }

        //This gives us a list of the internalHost1,externalHost1...n keys.
        this.urlList = Collections.unmodifiableList(
                jiPropertyUtil.getPairedValues(properties,
                                    INTERNAL_HOST, EXTERNAL_HOST));

        // Search strings are treated as regular expressions unless urlRemapWithRegex is false, in
        // which case they are matched literally.
        this.useRegex = properties.getBooleanProperty("urlRemapWithRegex", true);

        this.logger = messageLogger;

        if(this.logger != null)
        {
            if(this.remapHostSearch != null)
            {
                this.logger.log("URLRemapper: remapHostSearch=" + this.remapHostSearch);
            }

            if(this.remapHostReplace != null)
            {
                this.logger.log("URLRemapper: remapHostReplace=" + this.remapHostReplace);
            }

            if(this.urlList.isEmpty() == false)
            {
                for(jiNameValue nameValue : this.urlList)
                {
                    //Mapped so 'Name' maps to 'Value' and 'Value' maps to
                    //'Name' hence this ordering.
                    this.logger.log("URLRemapper loaded mapping (internal >> " +
                            "external):  " + nameValue.getName() + " >> " +
                            nameValue.getValue());
                }
            }
        }
    }

    public boolean isConfigured()
    {
        return (this.remapHostReplace != null && this.remapHostSearch != null) ||
            this.urlList.isEmpty() == false;
    }

    public String remapExternalURL(String url)
    {
        final String ret;
        // When any paired mapping exists, the list is used and remapHostSearch is ignored
        // completely.
        if(this.urlList.isEmpty())
        {
            ret = remapURL(url);
        }
        else
        {
            // Going external to internal means each pair's external value is searched for and
            // replaced with its internal name.
            ret = remapUrlWithList(url, this.urlList, jiURLRemapper.EXTERNAL_TO_INTERNAL);
        }

        return ret;
    }

    /**
     * Remaps a URL from the list of name values pairs. Does this for each pair
     * in the list until it obtains a match (when the given URL has the name
     * part of the name value pair.
     * @param url The URL to remap.
     * @param values The name value pairs to use to remap.
     * @param direction The direction the URL is going, values of this made
     * final constants in this class.
     * @return Remapped URL. Will return original URL if cannot remap it.
     * @see #EXTERNAL_TO_INTERNAL
     */
    private String remapUrlWithList(String url, List<jiNameValue> values, int direction)
    {
        String rtn = null;

        Remapping remapping = null;

        // Pairs are tried in list order, and the first pair that yields a new URL is used. Order
        // matters when one host string is contained in another.
        for(jiNameValue nameValue: values)
        {
            if(direction == EXTERNAL_TO_INTERNAL)
            {
                remapping = new Remapping(url, nameValue.getValue(),
                        nameValue.getName(), this.logger,
                    "external to internal",
                    this.useRegex);
            }
            else
            {
                remapping = new Remapping(url, nameValue.getName(),
                        nameValue.getValue(), this.logger,
                        "internal to external",
                        this.useRegex);
            }

            if(remapping.newUrl != null)
            {
                //If we have a possible URL break out of loop
                rtn = remapping.newUrl;
                break;
            }
        }

        if(rtn != null)
        {
            //We have a remapped one so grab it.
            return rtn;
        }
        else
        {
            //Otherwise we did what we could and what didnt map what was there
            //originally.
            return url;
        }
    }

    private String remapURL(String url)
    {
        return remapURL(url, (this.logger != null), this.logger);
    }

    private String remapURL(String url, boolean traceEnabled, jiLogger logger)
    {
        // Tracing needs both the flag and a logger. Without them, Remapping gets a null logger and
        // stays quiet apart from printing exception stack traces.
        traceEnabled = traceEnabled && logger != null;

        Remapping remapping = new Remapping(url, this.remapHostSearch,
                this.remapHostReplace, traceEnabled ? logger : null,
                "remapHostSearch", this.useRegex);

        if(remapping.newUrl == null)
        {
            //So the original is unsuitable for whatever reason so return it as-is
            return url;
        }
        else
        {
            return remapping.newUrl;
        }
    }

    public static jiURLRemapper createNew(String projectName, jiPropertyMap properties)
    {
        return createNew(projectName, new jiCaseInsensitivePropertyMap(properties));
    }

    /**
     * A logger is created only while network tracing is on. Otherwise the remapper logs nothing,
     * even during construction.
     */
    public static jiURLRemapper createNew(String projectName, jiCaseInsensitivePropertyMap properties)
    {
        //Only log remapping when network tracing is enabled.
        jiLogger traceLogger = null;
        boolean enabled = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

        if(enabled)
        {
           traceLogger = new jiLogManagerProxy(projectName);
        }

        return new jiURLRemapper(properties, traceLogger);
    }



    /**
     * Holder class that represents whether a remapping has occurred.
     */
    private static class Remapping
    {
        /**
         * The newly mapped in URL returns a new URL based on the URL and search/replace
         * combo.
         */
        String newUrl;

        /**
         * newUrl stays null when there is nothing to search for, no replacement, no match, a
         * conflict, or an exception. Callers then fall back to the original URL.
         */
        Remapping(final String url, final String remapSearch, final String remapReplace,
                jiLogger traceLogger, String searchType, boolean useRegex)
        {
            //Return URL as-is if a problem occurs.

            boolean enabled = traceLogger != null;

            try
            {
                //We are checking if the URL contains the string to search for so better check that we do have a string to search
                //for and a string to replace.
                if(remapSearch == null)
                {
                    //This is ok and means remapping isnt applied, so no errors here.
                }
                else
                {
                    if(remapReplace == null)
                    {
                        //Not ok as we cannot replace anything so inform this has been given in error
                        if(enabled)
                        {
                            traceLogger.log("URLRemapper (" + searchType + "): could not update " + url +
                                ", no replace string found");
                        }
                    }
                    else
                    {
                        //Now we know we have a search and a replace string so check the URL actually contains it
                        if(url.indexOf(remapSearch) > -1)
                        {
                            //Extra check to see if the replace string is within the original URL
                            //If not this is fine however if that occurs we cannot replace anything
                            //as it will alter the original. If the original isn't replaced things
                            //like captions etc. will not happen so bail out instead. Do inverse
                            //replacement check also, if the string to search is contained within
                            //the string to replace it could cause problems.
                            if(url.indexOf(remapReplace) != -1 &&
                                    remapReplace.indexOf(remapSearch) != -1)
                            {
                                if(enabled)
                                {
                                    traceLogger.log("URLRemapper (" + searchType + "): unable to update " + url +
                                        ", replacement already contained within original path and search" +
                                        " criteria is subset of replacement.");
                                }
                            }
                            else
                            {
                                //Replace the host name
                                if(useRegex)
                                {
                                    // In regex mode, '$' and '\' in the replacement are
                                    // group-reference syntax, and a bad pattern throws into the
                                    // catch below.
                                    this.newUrl = url.replaceFirst(remapSearch, remapReplace);
                                }
                                else
                                {
                                    // In literal mode the search is quoted, but the replacement
                                    // still goes through replaceFirst, so '$' and '\' there keep
                                    // their special meaning.
                                    final Pattern pattern = Pattern.compile(remapSearch, Pattern.LITERAL);
                                    final Matcher matcher = pattern.matcher(url);
                                    this.newUrl = matcher.replaceFirst(remapReplace);
                                }

                                if(enabled)
                                {
                                    traceLogger.log("URLRemapper (" + searchType + "): updated " +
                                        url + " to " + this.newUrl);
                                }
                            }
                        }
                        else
                        {
                            //Not ok as search was specified but not found so output an error
                            if(enabled)
                            {
                                //Couldn't find anything to remap so display original.
                                traceLogger.log("URLRemapper (" + searchType + "): unable to update " + url +
                                    ", search string '" + remapSearch + "' not found");
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                //Log remapping failure and return unedited URL
                if(traceLogger != null)
                {
                    traceLogger.log("", e);
                }
                else
                {
                    // Without a trace logger, failures are printed to standard error instead of
                    // being dropped.
                    e.printStackTrace();
                }
            }
        }
    }
}
