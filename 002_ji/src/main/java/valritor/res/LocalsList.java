package valritor.res;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;

/*
* The list of available locals is loaded from the Locals resource.
*
* This class processes the list of locals. Each entry of the list is enclosed in braces
* and holds, in quotes and separated by commas, a description, a mapping (language region code),
* a source coding, a file string and the Windows, Mac and Unicode codings.
*/
public class LocalsList { 
	/**
	 * Holds the raw list bytes once read from the Locals resource, so later loads reuse them
	 * instead of converting the text again.
	 */
	private static byte[] locals_txt_bytes = null;
	
	// This integer defines the number of languages available
	private static int locNumItems = 0;
	
	// This string holds the language part of the encoding type
	// needed for reading into the viewer.
	public static String codingDescription = null;
	
	// These arrays hold the strings read in from the locals list
	private static String[] locDescriptions=null;
	/**
	 * Every array has locNumItems entries, and entry i of each array belongs to the same list
	 * entry. Mappings are stored in lower case.
	 */
	private static String[] locMappings=null;
	private static String[] locFiles=null;
	private static String[] locSourceCodings=null;
	private static String[] locWinCodings =null;
	private static String[] locMacCodings=null;
	private static String[] locUniCodings=null;
	
	// This must be set to true if an explicit coding type has been requested
	protected static boolean forcedEncoding = false;
	
	// The character set that will be used to display the text in the selected language
	public static String characterEncoding = null;
	
	/**
	 * Only set the character set if it is not forced
	 */
	public static final void useEncoding(String aen) {
		// Once setEncoding has been called, the coding from the list never replaces the forced
		// one.
		if (!forcedEncoding) 
			characterEncoding = aen;
	}
	
	/**
	 * Forces the character set to the given coding.
	 */
	public static final void setEncoding(String aen) {
		// The flag is never cleared in this class, so after this call useEncoding has no effect.
		forcedEncoding = true;	
		characterEncoding = aen;
	}
	
	/*
	 * Read through the locals list and find the language that is being requested
	 * for display. This only returns the file that contains the translation. The coding
	 * string is set as a side-effect of this method.
	 */
	private static final String getLocalFromListInternal(String lang, String reference) {
		String retVal = null;
		try {
			// The match is exact on the lower-cased mapping, and the first matching entry wins.
			for(int i=0; i<locNumItems; i++)
			{
				if(locMappings[i].equals(lang))
				{
					retVal = getLocalLanguageFilename(locFiles[i]);
					// Only the Windows coding is applied here. The Mac, Unicode and source codings
					// are stored but not read in this class.
					useEncoding(locWinCodings [i]);
					codingDescription = locDescriptions[i];
					break;
				}
			}
		}
		catch(Exception e){
		    // Failures are logged and not rethrown, and null is returned. A null mapping or file
		    // in an entry ends up here.
		    jiLogManager.handleException(reference, e);
		}
		return retVal;
	}
	
	/*
	 * This method just removes the path and the file extension.
	 */
	private static final String getLocalLanguageFilename(String fname) {
		// This value is returned only if neither branch assigns a name. Both branches do, so it is
		// never returned.
		String localLanguageFilename  = "test.v1";
		int spoint = fname.lastIndexOf("/");
		if (spoint>=0){
			fname = fname.substring(spoint+1);
			spoint = fname.indexOf(".");
			// The name is cut at the first dot, so "/a/fr.v1.txt" gives "fr". A name with no dot
			// makes substring throw.
			localLanguageFilename = fname.substring(0, spoint);
		}
		else {
			spoint = fname.indexOf(".");
			localLanguageFilename = fname.substring(0, spoint);
		}

		return localLanguageFilename;
	}
	
	/**
	 * Get the language file name from the list. The file name depends on the locale.
	 * The character encoding and coding description are set as a side-effect.
	 */
	public static final String getLocalFromList(String lang, String reference) {
		String foundFilename = null;
		if (lang == null)
			return null;
		try {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REP))
		    	jiLogManager.logText(reference, "LANG: Getting language file for " + lang);
			// The list mappings are stored in lower case, so the request must also be lower case
			// to match.
			lang = lang.toLowerCase();
			
			// Normalise the locale, mapping Chinese variants to zh_tw or zh_cn
		    if (lang != null) {
		    	
		    	// From here on the code uses underscores only. That is why the later check for a
		    	// hyphen can never succeed.
		    	lang = lang.replace("-", "_");
		    	
				// Example: "zh-HK" becomes "zh_hk" and then "zh_tw". "zh" or "zh-SG" becomes
				// "zh_cn".
				if (lang.equals("zh_tw")) {
					// Do not upgrade language.
					lang = "zh_tw";				
				} else if (lang.equals("zh_hk")) {
					// Downgrade Chinese (Hong Kong) to zh_tw.
					lang = "zh_tw";
				} else if (lang.equals("zh_mo")) {
					// Downgrade Chinese (Macau) to zh_tw.
					lang = "zh_tw";
				} else if (lang.startsWith("zh")) {
					// Downgrade Chinese locales not already matched.
					lang = "zh_cn";
				}
		    	
			}
			// load the locals list if it is not loaded yet
			loadLocalsList();
			// Now try finding the language
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REP))
		    	jiLogManager.logText(reference, "LANG: Finding language file for " + lang);
			foundFilename = getLocalFromListInternal(lang, reference);
			if (foundFilename == null) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REP))
			    	jiLogManager.logText(reference, "LANG: Could not find language file, try default logic");
				// can't find the language - try some defaults. 1st convert to underscores
				// then just the generic locale, e.g. en for en_us
				if (lang.indexOf("-") > -1) {
					lang = lang.replace('-','_');
					foundFilename = getLocalFromListInternal(lang, reference);
				}
				if (foundFilename == null) {
					// Just use the language code and try again
					int i = lang.indexOf('_'); 
					// Falls back to the bare language code, so "en_us" is retried as "en".
					if (i > -1) {
						foundFilename = getLocalFromListInternal(lang.substring(0, i), reference);
					}
				}
				
			}
			
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_REP))
		    	jiLogManager.logText(reference, "LANG: Using language " + (foundFilename != null ? foundFilename : "No language"));
			
			return foundFilename;
		}
		catch(Exception e){
		    jiLogManager.handleException(reference, e);
		}
		// Reached only after an exception. A failed lookup returns null from inside the try.
		return null;
	}
	
	/*
	 * Process the locals list and populate the arrays of data.
	 */
	private static final void processLocals(byte[] locals_txt_bytes)
	{
		try {
			List l_descriptions = new ArrayList();
			List l_mappings = new ArrayList();
			List l_sourceCodings = new ArrayList();
			List l_files = new ArrayList();
			List l_winCodings = new ArrayList();
			List l_macCodings = new ArrayList();
			List l_uniCodings = new ArrayList();
			
			// read the bytes into a UTF-8 decoded string
			String locals = new String(locals_txt_bytes, "UTF8");
			
			// strip all the white spaces 
			locals = locals.replaceAll("\\s", "");

			int i = 1;
			// Braces are delimiters, so each token is the body of one entry. Separators between
			// entries such as commas also become tokens, and those fail the field check below.
			StringTokenizer st = new StringTokenizer(locals, "{}");
			while(st.hasMoreTokens()) {
				String language = st.nextToken();
				StringTokenizer st2 = new StringTokenizer(language, ",");
				// The count is computed but not used. A missing field shows up as an exception
				// from nextToken instead.
				st2.countTokens();
				
				String description = null;
				String mapping = null;
				String sourceCoding = null;
				String file = null;
				String winCoding = null;
				String macCoding = null;
				String uniCoding = null;

				try {
					// The fields must appear in this fixed order: description, mapping, source
					// coding, file, then the Windows, Mac and Unicode codings. A comma inside a
					// quoted value shifts every field after it.
					description = extractFromQuotes(st2.nextToken());
					mapping = extractFromQuotes(st2.nextToken());
					sourceCoding = extractFromQuotes(st2.nextToken());
					file = extractFromQuotes(st2.nextToken());
					winCoding = extractFromQuotes(st2.nextToken());
					macCoding = extractFromQuotes(st2.nextToken());
					uniCoding = extractFromQuotes(st2.nextToken());
				} catch (Exception e) {
					jiLogManager.handleException(null, e);
				}


				if (description == null || mapping == null
						|| sourceCoding == null || file == null
						|| winCoding == null || macCoding == null
						|| uniCoding == null) {
					System.out
							.println("Incorrect file format: line " + i);
					System.out.println(description + ", " + mapping + ", " + sourceCoding 
						+ ", " + file + ", " + winCoding + ", " + macCoding + ", " + uniCoding);
					// The first malformed entry stops parsing. Entries already accepted are kept
					// and everything after it is dropped.
					break;
				} else {
					l_descriptions.add(description);
					l_mappings.add(mapping);
					l_sourceCodings.add(sourceCoding);
					l_files.add(file);
					l_winCodings.add(winCoding);
					l_macCodings.add(macCoding);
					l_uniCodings.add(uniCoding);
				}

				i++;
			}

			// construct string arrays from list arrays, to make processing easier
			locNumItems = l_descriptions.size();
			// If no entry is valid, the arrays stay as they were and locNumItems stays 0.
			// loadLocalsList will then parse again on every call.
			if(locNumItems>0)
			{
				locDescriptions		= new String[locNumItems];
				locMappings 		= new String[locNumItems];
				locFiles 			= new String[locNumItems];
				locSourceCodings 	= new String[locNumItems];
				locWinCodings  		= new String[locNumItems];
				locMacCodings 		= new String[locNumItems];
				locUniCodings 		= new String[locNumItems];
				for(i=0; i<locNumItems; i++)
				{
					locDescriptions[i]		= (String)l_descriptions.get(i);
					locMappings[i] 			= (String)l_mappings.get(i);
					// Mappings are lower-cased so they compare with the lower-cased language in
					// getLocalFromList.
					if (locMappings[i]!=null)
						locMappings[i] = locMappings[i].toLowerCase();
					locSourceCodings[i]  	= (String)l_sourceCodings.get(i);
					locFiles[i] 			= (String)l_files.get(i);
					locWinCodings[i] 		= (String)l_winCodings.get(i);
					locMacCodings[i]  		= (String)l_macCodings.get(i);
					locUniCodings[i] 		= (String)l_uniCodings.get(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/*
	 * This method extracts text from within a pair of quote (") marks.
	 * Returns null if there is no such pair.
	 */
	private static final String extractFromQuotes(String sIn)
	{
		String sOut = null;
		if(sIn!=null)
		{
			// Text outside the first pair of quotes is ignored. "a\"b\"c" gives "b".
			int i = sIn.indexOf("\"");
			if(i>=0)
			{
				String sRest = sIn.substring(i+1);
				i = sRest.indexOf("\"");
				if(i>=0)
				{
					sOut = sRest.substring(0, i);
				}
			}
		}
		return sOut;
	}


	/*
	 * Load the locals list if not already loaded and then process it.
	 */
	public static final String loadLocalsList() {
		String errStr = null;
		try {
			// do we already have a list to work from
			if(locNumItems==0)
			{
				
				if (locals_txt_bytes == null) { 
					// This converts the embedded resource text to bytes only once. The bytes are
					// decoded again as UTF-8 in processLocals.
					locals_txt_bytes = Locals.locals_txt.getBytes("UTF8");
				}
				
				// process the locals list
				processLocals(locals_txt_bytes);
				}
		}
		catch(Exception e){
			e.printStackTrace();
			// Return error string
			errStr = e.toString();
		}
		return errStr;
	}
}
