package ji.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

/**
 * Parses an Accept-Language style string into an ordered list of locales; the first one added is
 * the preferred locale.
 */
public 
class jiParsedLocale {

    ArrayList localeList = null;

    //
    //  The input string is a comma separated list of locales,
    //  in the form of an Accept-Language header value.
    //

    public jiParsedLocale(String aLocaleString) {

        int i1 = -1;
        String country = null;
        String language = null;
        Locale locale = null;
        String entry = null;

        localeList = new ArrayList();

        // A null input yields a single English locale, so getLocale never returns null in that
        // case.
        if (aLocaleString == null) {

            locale = validatedLocale("en", null);

            localeList.add(locale);

        } else {

            /* We may have received an Accept-Language header value.
                 Accept-Language: da, en-gb;q=0.8, en;q=0.7
               Or perhaps
                 Accept-Language: en-gb
               Or perhaps
                 Accept-Language: da, en
               Parse this into suitable locales
            */        

            // Everything from the first ";" on is ignored
        
            i1 = aLocaleString.indexOf(';');
        
            // Cutting at the first ";" drops the quality value and every entry after it, so "da,
            // en-gb;q=0.8, en" keeps only "da" and " en-gb".
            if (i1 != -1) {
              aLocaleString = aLocaleString.substring(0, i1);

            }


            // Each entry of the list becomes a locale
            // If there's no list, that's ok too

            StringTokenizer st = new StringTokenizer(aLocaleString, ",");

            // Tokens are not trimmed, so " en-gb" keeps its leading space in the language part,
            // which validatedLocale may reject and map to English.
            while (st.hasMoreTokens()) {

                // get the next one

                country = null;
                entry = st.nextToken();

                i1 = entry.indexOf('-');
                if (i1 == -1) {
                    language  = entry;

                } else {
                    language = entry.substring(0,i1);

                    // we'll trim the country info to two letters

                    i1++;
                    // After the increment i1 is at least 1, so only the length test matters; a
                    // trailing "-" as in "en-" leaves country null.
                    if ((i1 < entry.length()) && (i1 != -1)) {
                        country = entry.substring(i1);
                        // A country part such as "gbr" is cut to "gb".
                        if (country.length() > 2) {
                            country = country.substring(0,2);
                        }
                    }
                }

                locale = null;
                if (country != null) {
                    locale = validatedLocale(language, country);
                }

                // If no country was given, or the language and country pair fell back to English,
                // the language is tried on its own.
                if (locale == null || Locale.ENGLISH.equals(locale)) {
                    locale = validatedLocale(language, null);
                }

                if (locale != null) {
                    localeList.add(locale);

                }

            }

        }
    }
    
    /**
     * Returns null only when no locale was added, which can happen for an empty or comma-only
     * input.
     */
    public Locale getLocale() {
      Locale locale = null;
      if (!localeList.isEmpty()) {
          locale = (Locale) localeList.get(0);

      }
      return locale;

    }

    public Enumeration locales() {
        return new jiIteratorAsEnumeration(localeList);
    }

    /**
     * Never returns null: an unknown language or country falls back to Locale.ENGLISH.
     */
    private Locale validatedLocale(String language, String country) {

        Locale locale = null;

        if (language == null && country == null) {
            locale = Locale.ENGLISH;
        } else if (country == null) {
            locale = new Locale(language);
        } else {
            locale = new Locale(language, country);
        }

        // do a check to make sure language and country are valid
        // which means MissingResourceException to be thrown
        // if not valid

        try {
            // Both ISO3 lookups throw MissingResourceException for codes the runtime does not
            // know, which is what triggers the English fallback.
            locale.getISO3Language();
            locale.getISO3Country();
        

        } catch (MissingResourceException e) {
            locale = Locale.ENGLISH;
        }

        return locale;
    }

    public boolean isRightToLeft() {
      // Returns false when the list is empty, because getLocale returns null then.
      Locale locale = getLocale();
      return locale != null && this.isRightToLeft(locale.getLanguage());

    }

    /**
     * Both "iw" and "he" are checked because Java has reported Hebrew under either code.
     */
    public boolean isRightToLeft(String lang) {

      if (lang == null) {
        return false;
      }

      if ("iw".equals(lang)) { // Hebrew
        return true;
      }

      if ("he".equals(lang)) { // Hebrew
        return true;
      }

      if ("ar".equals(lang)) { // Arabic
        return true;
      }

      if ("fa".equals(lang)) { // Farsi
        return true;
      }

      if ("ur".equals(lang)) { // Urdu
        return true;
      }

      return false;


    }

}
