/*
 * Turns document source URLs into document ids by filling prototype templates with parts of each
 * URL. getWithPrototypeApplied walks a data source's URIs, strips and later restores an
 * "unredacted+" scheme prefix, and hands each address to getAddressWithAppliedPrototype. That
 * method picks the handler's matching prototype, gathers the URL and its query parameters into a
 * value map, and calls valueParser. valueParser parses the URL again and runs the
 * performURLSubstitutions scanner, which resolves each ${...}, %{...} or #{...} token through
 * lookupSubstitution. When no value results, the URL itself serves as the id.
 */
package ji.server.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ji.document.datasource.jiDocumentDataSource;
import ji.logging.jiLogger;
import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.streamer.servlet.jiDocumentHandlingServlet;
import ji.util.jiStringUtil;
import ji.util.jiURLFragmentUtil;
import ji.util.jiURLUtils;

import valritor.logging.jiLogManager;

public class DocIdUtil
{
    /**
     * Only static helpers exist here; the private constructor blocks instances.
     */
    private DocIdUtil()
    {
    }

    /**
     * Serves both as the value-map key holding the document URL and as the token prefix, so
     * ${originalDocURL} yields the whole URL and ${originalDocURL.host} yields one part of it.
     */
    public static final String ORIGINAL_DOC_URL_KEY = "originalDocURL";
    /**
     * The sub-keys after "originalDocURL." are compared lower-cased, so ${originalDocURL.Host}
     * also works; "scheme" and "protocol" both give the URI scheme, and "query" also prefixes
     * single parameters as in ${originalDocURL.query.id}.
     */
    public static final String ORIGINAL_DOC_URL_KEY_SCHEME = "scheme";
    public static final String ORIGINAL_DOC_URL_KEY_PROTOCOL = "protocol";
    public static final String ORIGINAL_DOC_URL_KEY_HOST = "host";
    public static final String ORIGINAL_DOC_URL_KEY_PORT = "port";
    public static final String ORIGINAL_DOC_URL_KEY_AUTHORITY = "authority";
    public static final String ORIGINAL_DOC_URL_KEY_PATH = "path";
    public static final String ORIGINAL_DOC_URL_KEY_QUERY = "query";

    /**
     * @param address currently unused
     * @param docUrl Document-specific URL, which can substitute parts of the address in certain conditions
     * @return a String which is the "prototype applied string (mergedPrototypeString)" of the docUrl, the docUrl
     * itself if no value could be produced, or null if the handler has no external prototype.
     */
    public static String getAddressWithAppliedPrototype(String address, String docUrl, boolean failOnMissing,
            MultiplePrototypeRegexHandler handler, jiLogger logger)
            throws InvalidPrototypeConfigurationException,
            StringIndexOutOfBoundsException, ParseException
    {
        String mergedPrototypeString = null;
        // Tracing needs both a logger and TRACE_NET; when it is off, null is passed on as the
        // logger so the helpers log nothing.
        boolean trace = (logger != null) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

        // Without an external prototype all work is skipped and null is returned, which
        // getWithPrototypeApplied turns back into the plain address.
        if (handler.isExternalPrototypeExists())
        {
            String urlFragmentAttach = jiURLFragmentUtil.getFragment(docUrl, "attach");
            // need to remove the attach fragment for applying prototype
            docUrl = jiURLFragmentUtil.removeFragment(docUrl);
            // Values are String, String[] or Collection; valueParser and lookupSubstitution only
            // read the first element of an array or collection.
            Map<String, Object> prototypeValues = new HashMap<String, Object>();
            prototypeValues.put(ORIGINAL_DOC_URL_KEY, docUrl);

            // The prototype is chosen from the fragment-free URL, so the fragment never affects
            // which pattern matches.
            String prototypeString = handler.getMatchingPrototype(docUrl);

            if (trace)
            {logger.log(ORIGINAL_DOC_URL_KEY + ": " + docUrl);}

            URI docUri = jiURLUtils.createURI(docUrl, logger);

            // data: and uuid: URIs are not used for substitutions
            if ("data".equals(docUri.getScheme()) || "uuid".equals(docUri.getScheme()))
            {
                // Clearing docUri skips substitution entirely, so these URLs fall through to being
                // their own id below.
                docUri = null;
            }
            if (docUri != null)
            {
                // cope with multiple instances of the query params
                String query = docUri.getRawQuery();
                // Each query parameter becomes a one-element array under its own name, which makes
                // ${id} a usable short form of ${originalDocURL.query.id}.
                Map<String, String> queryParams = jiPropertyUtil.processEncodedQueryParameters(query,
                        trace ? logger : null);
                if (queryParams != null)
                {
                    for (Map.Entry<String, String> entry : queryParams.entrySet())
                    {
                        String param = entry.getKey();
                        String value = entry.getValue();

                        // Only originalDocURL is in the map before this loop, so a parameter with
                        // that name takes the String branch and turns the URL entry into a
                        // two-element array whose first element is still the URL.
                        Object existingParamValue = prototypeValues.get(param);
                        if (existingParamValue == null)
                        {
                            // This param needs to be added to the prototypeValues group
                            String[] paramValues = new String[1];
                            paramValues[0] = value;
                            prototypeValues.put(entry.getKey(), paramValues);
                        }
                        else
                        {
                            if (existingParamValue instanceof String)
                            {
                                String[] newParamValues = new String[2];
                                newParamValues[0] = (String) existingParamValue;
                                newParamValues[1] = value;
                                prototypeValues.put(entry.getKey(), newParamValues);
                            }
                            else if (existingParamValue instanceof String[])
                            {
                                String[] existingParamValueStringArray = (String[]) existingParamValue;
                                // The array grows by one, keeping earlier values first so lookups
                                // keep seeing the first one.
                                String[] newParamValues = Arrays
                                        .copyOf(existingParamValueStringArray, existingParamValueStringArray.length + 1);
                                newParamValues[existingParamValueStringArray.length] = value;
                                prototypeValues.put(entry.getKey(), newParamValues);
                            }
                            else if (existingParamValue instanceof Collection)
                            {
                                Collection<Object> collection = new ArrayList<Object>(
                                        (Collection) existingParamValue);
                                collection.add(value);
                                prototypeValues.put(entry.getKey(), collection);
                            }
                        }
                    }
                }

                // valueParser gets the full value map and re-reads the URL from its originalDocURL
                // entry.
                mergedPrototypeString = valueParser(prototypeString, prototypeValues,
                        trace ? logger : null, failOnMissing);
            }

            // An empty result is treated like no result, covering a data: or uuid: URL, a
            // prototype that produced nothing, or a null prototypeString, for which valueParser
            // returns null.
            if (mergedPrototypeString == null || mergedPrototypeString.length() == 0)
            {
                if (docUrl != null)
                {
                    // if the docUrl cannot be parsed e.g., prototype does not match, use docUrl as docId
                    mergedPrototypeString = docUrl;
                }
            }

            if (urlFragmentAttach != null)
            {
                // The attach fragment is appended only after substitution, so templates never see
                // it.
                mergedPrototypeString = mergedPrototypeString + "#attach=" + urlFragmentAttach;
            }

            if (trace)
            {logger.log("URL prototype: " + prototypeString + ", result: " + mergedPrototypeString);}
        }

        if (trace)
        {logger.log("URL prototypes: " + handler.getPrototypesAsString() + ", result: " + mergedPrototypeString);}

        return mergedPrototypeString;
    }

    /**
     * Provides substitutions for fields embedded in a string and returns the string with substitutions made.
     *
     * @param prototype - the prototype specification. For example,
     *                  ${originalDocURL.query.id}${pathSeparator}${udi}.html
     * @param propertyMap   - contains the property that should be replaced (the LHS of substitution).
     *                  For example, it contains "udi" -> 3311 in this example.
     * @param logger the logger used to log at various levels of severity
     * @param failOnMissing - if we are "strict" about all parameters being filled out.
     * @return the same string with the substitutions made
     */
    public static String valueParser(String prototype, Map<String, Object> propertyMap,
            jiLogger logger, boolean failOnMissing) throws ParseException, StringIndexOutOfBoundsException
    {
        if (logger != null)
        {
            logger.log("Prototype: " + prototype);
        }
        // A null prototype gives null, which the caller replaces with the document URL.
        if (prototype != null)
        {
            URI originalDocURI = null;

            Object originalDocURL = null;
            Map<String, String> originalDocQueryParams = null;
            try
            {
                // The URL entry may be a String, String[] or Collection, because
                // getAddressWithAppliedPrototype can turn it into an array; only the first element
                // is used.
                originalDocURL = propertyMap.get(ORIGINAL_DOC_URL_KEY);

                // Retrieve the first originalDocURL as the property above can be any of the types listed
                String originalDocURLString = null;
                if (originalDocURL instanceof String)
                {
                    originalDocURLString = (String) originalDocURL;
                }
                else if (originalDocURL instanceof String[])
                {
                    if (((String[]) originalDocURL).length > 0)
                    {
                        originalDocURLString = ((String[]) originalDocURL)[0];
                    }
                }
                else if (originalDocURL instanceof Collection && ((Collection<String>) originalDocURL).size() > 0)
                {
                    originalDocURLString = ((Collection<String>) originalDocURL).iterator().next();
                }

                // With an empty or missing URL, both originalDocURI and the query map stay null,
                // so originalDocURL.* tokens resolve to nothing.
                if (!jiStringUtil.isEmpty(originalDocURLString))
                {
                    originalDocURI = new URI(originalDocURLString);
                    String escapedQuery = originalDocURI.getRawQuery();
                    if (!jiStringUtil.isEmpty(escapedQuery))
                    {
                        // The query is parsed again here so lookupSubstitution can resolve
                        // originalDocURL.query.<name> from the raw query text.
                        originalDocQueryParams = jiPropertyUtil.processEncodedQueryParameters(escapedQuery,
                                jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) ? logger : null);
                    }
                }
            }
            catch (URISyntaxException e1)
            {
                // A malformed URL is only logged; substitution still runs without a URI, so
                // property-map tokens are filled while URL-part tokens yield nothing.
                if (logger != null)
                {
                    logger.log("Could not create URL from " + originalDocURL + ": " + e1.getMessage());
                }
            }

            try
            {
                return performURLSubstitutions(prototype, propertyMap, logger, failOnMissing, originalDocURI, originalDocQueryParams);
            }
            catch (ParseException e)
            {
                // Parse failures, such as a missing token under failOnMissing, are logged together
                // with the prototype and rethrown unchanged.
                if (logger != null)
                {
                    logger.log("Parse error for:  " + prototype + ": " + e.getMessage());
                }
                throw (e);
            }
        }
        return null;
    }


    /**
     * WRITE copies characters to the output, and the three token states collect a name; they
     * differ only in how the found value is treated: TOKEN decodes it, TOKEN_ENCODED decodes and
     * then URL-encodes it, and TOKEN_LITERAL inserts it as found.
     */
    private enum ParseState { WRITE, TOKEN, TOKEN_ENCODED, TOKEN_LITERAL };

    private static String performURLSubstitutions(String prototype, Map<String, Object> propertyMap, jiLogger logger,
            boolean failOnMissing, URI originalDocURI, Map<String, String> originalDocQueryParams) throws ParseException
    {
        StringBuffer sb = new StringBuffer();
        StringBuffer token = new StringBuffer();
        // substitutions counts tokens that produced a value and tokens counts openers seen;
        // together they decide the fallback after the loop.
        int substitutions = 0;
        int tokens = 0;
        ParseState state = ParseState.WRITE;
        for (int offset = 0; offset < prototype.length(); offset++) {
            char c = prototype.charAt(offset);
            switch (c) {
                case '$':
                    // Only "${" opens a token; the brace is consumed so it never becomes part of
                    // the token text.
                    if (peek(prototype, offset + 1) == '{') {
                        state = ParseState.TOKEN;
                        tokens++;
                        offset++; // consume char
                        break;
                    }
                    // fall through
                case '%':
                    if (peek(prototype, offset + 1) == '{') {
                        state = ParseState.TOKEN_ENCODED;
                        tokens++;
                        offset++; // consume char
                        break;
                    }
                    // fall through
                case '#':
                    if (peek(prototype, offset + 1) == '{') {
                        state = ParseState.TOKEN_LITERAL;
                        tokens++;
                        offset++; // consume char
                        break;
                    }
                    // fall through: a special character without '{' is handled like '}'
                case '}':
                    // In WRITE a stray '}' or special character is copied as text, but inside a
                    // token it closes the token, so "${a$b}" looks up "a" and then writes "b}".
                    switch (state) {
                        case WRITE:
                            sb.append(c);
                            break;
                        case TOKEN_LITERAL:
                        case TOKEN_ENCODED:
                        case TOKEN:
                            boolean decode = state != ParseState.TOKEN_LITERAL;
                            String replacement = lookupSubstitution(token.toString(), offset, originalDocURI,
                                    originalDocQueryParams, propertyMap, failOnMissing, decode, logger);
                            // A null lookup appends nothing, so an unresolved optional token
                            // disappears from the output instead of leaving its name behind.
                            if (replacement != null) {
                                substitutions++;
                                if (state == ParseState.TOKEN_ENCODED) {
                                    replacement = jiURLUtils.encodeURIData(replacement);
                                }
                                sb.append(replacement);
                            }
                            // The buffer is cleared so the next token starts empty.
                            token.setLength(0);
                            state = ParseState.WRITE;
                            break;
                    }
                    break;
                default:
                    switch (state) {
                        case WRITE:
                            sb.append(c);
                            break;
                        case TOKEN_LITERAL:
                        case TOKEN_ENCODED:
                        case TOKEN:
                            token.append(c);
                            break;
                    }
                    break;
            }
        }

        // If the prototype had tokens but none resolved, and a URL exists, the whole URL is
        // returned instead of the bare literal text; with failOnMissing off, "${nope}.html" gives
        // the URL, not ".html". A prototype without tokens returns its own text.
        if (originalDocURI != null && substitutions == 0 && tokens > 0) {
            // no token could be substituted, so fall back to the original document URL
            try {
                return originalDocURI.toURL().toExternalForm();
            }
            catch (MalformedURLException e) {
                // A URL conversion failure is reported as a ParseException at offset 0, so callers
                // deal with a single exception type.
                throw new ParseException("Couldn't parse URI " + e.toString(), 0);
            }
        }

        return sb.toString();
    }

    /**
     * Reading past the end returns Character.MAX_VALUE, which never equals '{', so a trailing '$',
     * '%' or '#' acts as a plain character.
     */
    private static char peek(String s, int i) {
        return i < s.length()? s.charAt(i) : Character.MAX_VALUE;
    }

    /**
     * Resolves one token name to a value or to null. Names starting with "originalDocURL." are
     * read from the parsed URI or its query map, and any other name is looked up in propertyMap.
     * Only query-parameter values and property-map values other than originalDocURL are
     * URL-decoded, and only when processDecodes is set, because URI getters such as getPath
     * already return decoded text.
     */
    private static String lookupSubstitution(String token, int offset, URI originalDocURI,
            Map<String, String> originalDocQueryParams, Map<String, Object> propertyMap, boolean failOnMissing, boolean processDecodes,
            jiLogger logger) throws ParseException {
        String retval = null;
        boolean decode = false; // whether the found value still needs URL-decoding

        if (token != null && token.length() > 0)
        {
            if (token.startsWith(ORIGINAL_DOC_URL_KEY + "."))
            {
                // Starting the search at the key's length finds the dot that startsWith has just
                // proved is there, so index is the key's length here.
                int index = token.indexOf('.', (ORIGINAL_DOC_URL_KEY).length());
                if (index > -1)
                {
                    if (originalDocURI != null)
                    {
                        String docURIComponent = token.substring(index + 1);
                        if (!jiStringUtil.isEmpty(docURIComponent))
                        {
                            // Lower-casing with a fixed locale keeps matching independent of the
                            // server's default locale.
                            String docURIComponentLowerCase = docURIComponent.toLowerCase(Locale.ENGLISH);
                            if (ORIGINAL_DOC_URL_KEY_AUTHORITY.equals(docURIComponentLowerCase))
                            {
                                retval = originalDocURI.getAuthority();
                            }
                            else if (ORIGINAL_DOC_URL_KEY_HOST.equals(docURIComponentLowerCase))
                            {
                                retval = originalDocURI.getHost();
                            }
                            else if (ORIGINAL_DOC_URL_KEY_PATH.equals(docURIComponentLowerCase))
                            {
                                retval = originalDocURI.getPath();
                            }
                            else if (ORIGINAL_DOC_URL_KEY_PORT.equals(docURIComponentLowerCase))
                            {
                                if (originalDocURI.getPort() != -1)
                                {
                                    retval = String.valueOf(originalDocURI.getPort());
                                }
                                else
                                {
                                    retval = String.valueOf(originalDocURI.getScheme().equals("https") ? "443" : "80");
                                }
                            }
                            else if (ORIGINAL_DOC_URL_KEY_QUERY.equals(docURIComponentLowerCase))
                            {
                                retval = originalDocURI.getQuery();
                            }
                            else if (ORIGINAL_DOC_URL_KEY_SCHEME.equals(docURIComponentLowerCase))
                            {
                                retval = originalDocURI.getScheme();
                            }
                            else if (ORIGINAL_DOC_URL_KEY_PROTOCOL.equals(docURIComponentLowerCase))
                            {
                                retval = originalDocURI.getScheme();
                            }
                            else if (docURIComponentLowerCase.startsWith(ORIGINAL_DOC_URL_KEY_QUERY + "."))
                            {
                                // The parameter name is cut from the original-case text, so
                                // "query." matches in any case while the name must match exactly;
                                // ${originalDocURL.QUERY.Id} looks up "Id".
                                String queryParam = docURIComponent.substring(ORIGINAL_DOC_URL_KEY_QUERY.length() + 1);
                                if (queryParam.length() > 0)
                                {
                                    if (originalDocQueryParams != null)
                                    {
                                        String queryParamValue = originalDocQueryParams.get(queryParam);
                                        // An empty parameter value counts as absent and is only
                                        // logged, leaving the token unfilled.
                                        if (!jiStringUtil.isEmpty(queryParamValue))
                                        {
                                            decode = true;
                                            retval = queryParamValue;
                                        }
                                        else
                                        {
                                            if (logger != null)
                                            {
                                                logger.log("Query string param " + queryParam + " requested from "
                                                        + ORIGINAL_DOC_URL_KEY + " but the " + ORIGINAL_DOC_URL_KEY
                                                        + " has no such query parameter");
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (logger != null)
                                        {
                                            logger.log("Query string param " + queryParam + " requested from "
                                                    + ORIGINAL_DOC_URL_KEY
                                                    + " but the " + ORIGINAL_DOC_URL_KEY + " has no query parameters");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        if (logger != null)
                        {
                            logger.log("Can't lookup " + token + " due to no " + ORIGINAL_DOC_URL_KEY);
                        }
                    }
                }
            }
            else
            {
                // ${originalDocURL} on its own yields the URL undecoded.
                if (!token.equals(ORIGINAL_DOC_URL_KEY))
                {
                    // the originalDocURL value itself is not decoded
                    decode = true;
                }
                // From getAddressWithAppliedPrototype the keys are originalDocURL plus every query
                // parameter name; other callers of valueParser may supply their own keys.
                Object replacement = propertyMap.get(token);
                if (replacement == null)
                {
                    // With failOnMissing, the ParseException's error offset is the token's closing
                    // character, and the whole substitution stops.
                    if (failOnMissing)
                    {
                        if (logger != null)
                        {
                            logger.log("ERROR: Cannot find replacement for token \"" + token
                                    + "\" at offset=" + offset);
                        }
                        throw new ParseException("Token \"" + token + "\" missing.", offset);
                    }
                    else
                    {
                        if (logger != null)
                        {
                            logger.log("WARNING: Cannot find replacement for token \"" + token
                                    + "\" at offset=" + offset);
                        }
                    }
                }
                else
                {
                    if (replacement instanceof String)
                    {
                        retval = (String) replacement;
                    }
                    else if (replacement instanceof String[])
                    {
                        String[] replacements = (String[]) replacement;
                        // An empty array yields null, and failOnMissing does not apply because the
                        // key exists; values of other types, including Collections, also give
                        // null.
                        if (replacements.length > 0)
                        {
                            if (replacements.length > 1)
                            {
                                if (logger != null)
                                {
                                    logger.log("WARNING: When searching for replacement for token \"" + token
                                            + "\" at offset=" + offset + ", " + replacements.length
                                            + " potential replacements were found.");
                                }
                            }

                            // The first value wins; any extra values are only logged.
                            retval = replacements[0];
                        }
                    }
                }
            }
        }
        // Decoding needs both the value kind and the token kind to allow it, so #{...} tokens
        // always get the raw value.
        if (retval != null && decode && processDecodes)
        {
            retval = jiURLUtils.decodeURIData(retval);
        }
        return retval;
    }


    /**
     * Applies the servlet's document id prototypes to each document source of the data source.
     */
    public static String[] getDocIdPrototypeAppliedValue(String currentRequestURL, jiDocumentDataSource dataSource,
            jiDocumentHandlingServlet servletConfig) throws ParseException, InvalidPrototypeConfigurationException
    {
        // failOnMissing is true only when the servlet both requires unique document identification
        // and makes the document id mandatory; the servlet also serves as the logger.
        return getWithPrototypeApplied(currentRequestURL, dataSource, servletConfig.isDocumentsUniquelyIdentified()
                && servletConfig.isDocIdMandatory(), servletConfig.getDocIdPrototypeHandler(), servletConfig);
    }

    /**
     *
     * @param currentRequestURL String of current URL requested.
     * @return the addresses with the prototype applied, or null if there is no data source or document source
     */
    public static String[] getWithPrototypeApplied(String currentRequestURL,
            jiDocumentDataSource dataSource, boolean failOnMissing,
            MultiplePrototypeRegexHandler registeredHandler, jiLogger logger)
            throws InvalidPrototypeConfigurationException, ParseException
    {
        final List<String> applicableDocumentAddresses = new ArrayList<String>();

        // A missing data source or source list gives null rather than an empty array, so callers
        // can tell "nothing to resolve" apart from "no documents".
        if (dataSource == null)
        {
            return null;
        }

        final List<URI> docAddressesURIList = dataSource.getDocumentSource();
        if (docAddressesURIList == null)
        {
            return null;
        }

        // Each source URI produces exactly one output entry, in the same order.
        for (final URI docAddressURI : docAddressesURIList)
        {
            String docAddress = docAddressURI.toString();
            String targetedDocumentAddress = null;

            boolean url_toProcessWithUnredactedURIScheme = false;
            // getScheme is dereferenced directly, so each source URI is expected to carry a
            // scheme.
            final String scheme = docAddressURI.getScheme();

            // The prefix is removed before prototypes are applied, so matching and URL parsing see
            // the real scheme.
            if (scheme.startsWith("unredacted+"))
            {
                url_toProcessWithUnredactedURIScheme = true;

                String urlWithoutScheme = getRemovedUnredactionProtocolPrefixURI(docAddress);
                String docAddress_WithoutUnredactedScheme = urlWithoutScheme;
                targetedDocumentAddress = getAddressWithAppliedPrototype(currentRequestURL,
                        docAddress_WithoutUnredactedScheme, failOnMissing, registeredHandler, logger);
            }
            else
            {
                targetedDocumentAddress = getAddressWithAppliedPrototype(currentRequestURL,
                        docAddress, failOnMissing, registeredHandler, logger);
            }


            // A null result, which happens when the handler has no external prototype, falls back
            // to the address exactly as given, prefix included.
            if (targetedDocumentAddress == null)
            {
                targetedDocumentAddress = docAddress;
            }
            else if (url_toProcessWithUnredactedURIScheme)
            {
                targetedDocumentAddress = "unredacted+" + targetedDocumentAddress;
            }

            applicableDocumentAddresses.add(targetedDocumentAddress);
        }

        return applicableDocumentAddresses.toArray(new String[applicableDocumentAddresses.size()]);
    }

    /**
     * Removes the "unredacted+" protocol prefix from the given URI string, if present.
     * @param docAddress - URI string; for example "unredacted+http://..." becomes "http://...".
     */
    public static String getRemovedUnredactionProtocolPrefixURI(String docAddress)
    {
        if (docAddress == null)
        {
            throw new IllegalArgumentException("Unable to remove unredacted protocol prefix from null input");
        }

        String retVal = docAddress;
        // Only a leading prefix is removed; any other string comes back unchanged.
        if (docAddress.startsWith("unredacted+"))
        {
            retVal = docAddress.substring("unredacted+".length());
        }
        return retVal;

    }


    /**
     * Joins every URI with a newline between entries, so ["a","b"] gives "a\nb" and a single entry
     * comes back as it is; a null or empty array throws instead.
     */
    public static String getExpectedSingleSource(String[] uris)
    {
        if(uris == null || uris.length <= 0)
        {
            throw new RuntimeException("Incorrect id setting for current URL with multiple sources");
        }

        final StringBuilder strBuff = new StringBuilder();
        String sep = "";

        for(String uri : uris)
        {
            strBuff.append(sep);
            strBuff.append(uri);
            sep = "\n";
        }

        return strBuff.toString();
    }
}
