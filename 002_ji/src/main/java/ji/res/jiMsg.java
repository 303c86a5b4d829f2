package ji.res;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves message numbers to display text for a context (parent id).
 * <p>
 * The message texts live in an encrypted resource that is read through the loader set with
 * {@link #setLoader}. When the loaded table holds no text for a number (the resource is absent or
 * cannot be read), the message is shown by its number and its arguments, for example
 * <code>[1308: 300, 2.00]</code>.
 */
public final class jiMsg
{
    /** The language used when nothing was set for a context. */
    public static final String DEFAULT_LANGUAGE = "en";

    /**
     * Entries are compared with the lower-case language without its country, so they must stay
     * lower case. Hebrew is listed as both "he" and "iw" because Java's Locale may report either
     * code.
     */
    private static final String[] RIGHT_TO_LEFT = { "ar", "he", "iw", "fa", "ur", "yi" };
    private static final String[] DYNAMIC_TEXT = { "ar", "he", "iw", "fa", "ur", "yi", "ja", "zh", "ko", "th", "hi" };

    /**
     * Volatile so that a new loader is seen by all threads; readers copy it into a local before
     * testing it for null.
     */
    private static volatile jiMessagesCryptLoader loader;
    private static final Map<String, String> languages = new ConcurrentHashMap<>();
    private static final Map<String, jiMessages> messages = new ConcurrentHashMap<>();
    /** Resolved texts, keyed by language and number; cleared by {@link #clearTextReplacements()}. */
    private static final Map<String, String> textReplacements = new ConcurrentHashMap<>();

    private jiMsg()
    {
    }

    public static final void setLoader(jiMessagesCryptLoader newLoader)
    {
        loader = newLoader;
        // Both caches are cleared so that every text is read again through the new loader.
        messages.clear();
        textReplacements.clear();
    }

    private static String key(String parentId)
    {
        // ConcurrentHashMap rejects null keys, so the null context is stored under "".
        return parentId == null ? "" : parentId;
    }

    public static final void setLanguage(String code, String parentId)
    {
        String lang = normalise(code);
        // put returns the previous language; the table is dropped only when the language really
        // changed.
        String old = languages.put(key(parentId), lang);
        if (!lang.equals(old))
        {
            messages.remove(key(parentId));
        }
    }

    /** The language of the context; the default locale's language when none was set. */
    public static final String getLanguage(String parentId)
    {
        String lang = languages.get(key(parentId));
        if (lang == null)
        {
            // The default is not stored, so a later change of the default locale still takes
            // effect.
            lang = normalise(Locale.getDefault().getLanguage());
        }
        return lang;
    }

    private static String normalise(String code)
    {
        if (code == null || code.trim().length() == 0)
        {
            return DEFAULT_LANGUAGE;
        }
        // Case is kept and only the separator is unified, for example "en-US" becomes "en_US".
        return code.trim().replace('-', '_');
    }

    private static String baseLanguage(String parentId)
    {
        // For example "pt_BR" gives "pt".
        String lang = getLanguage(parentId).toLowerCase(Locale.ENGLISH);
        int pos = lang.indexOf('_');
        return pos < 0 ? lang : lang.substring(0, pos);
    }

    private static boolean isOneOf(String lang, String[] list)
    {
        for (String s : list)
        {
            if (s.equals(lang))
            {
                return true;
            }
        }
        return false;
    }

    public static final boolean isRightToLeft(String parentId)
    {
        return isOneOf(baseLanguage(parentId), RIGHT_TO_LEFT);
    }

    public static final boolean isTurkish(String parentId)
    {
        return "tr".equals(baseLanguage(parentId));
    }

    /** Whether text of the context's language has to be drawn from system fonts rather than the document's. */
    public static final boolean isUseDynamicTextCreation(String parentId)
    {
        return isOneOf(baseLanguage(parentId), DYNAMIC_TEXT);
    }

    /** The language as the message lookup uses it (language and country, lower case). */
    public static final String getLangLookup(String parentId)
    {
        return getLanguage(parentId).toLowerCase(Locale.ENGLISH);
    }

    /** The language code followed by its English name. */
    public static final String getLangTranslation(String parentId)
    {
        String lang = getLanguage(parentId);
        String[] parts = lang.split("_", 2);
        // For example "pt_BR" gives "pt_BR (Portuguese (Brazil))".
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        return lang + " (" + locale.getDisplayName(Locale.ENGLISH) + ")";
    }

    /** The file name of the message table loaded for the context, or null when none is loaded. */
    public static final String getFilename(String parentId)
    {
        jiMessages table = getMessages(parentId);
        return table == null ? null : table.getFilename();
    }

    public static final void releaseResources(String parentId)
    {
        jiMessages table = messages.remove(key(parentId));
        if (table != null)
        {
            table.releaseResources();
        }
        languages.remove(key(parentId));
    }

    public static final void clearTextReplacements()
    {
        textReplacements.clear();
    }

    private static jiMessages getMessages(String parentId)
    {
        jiMessages table = messages.get(key(parentId));
        jiMessagesCryptLoader l = loader;
        // A null table is not cached, so each call asks the loader again.
        if (table == null && l != null)
        {
            table = l.load(parentId, getLanguage(parentId));
            if (table != null)
            {
                messages.put(key(parentId), table);
            }
        }
        return table;
    }

    /** The text of the number from the table, or null when the table holds none. */
    private static String lookup(int id, jiMessages table, String lang)
    {
        if (table == null)
        {
            return null;
        }
        // The cache is keyed by language, not by context, so contexts of the same language share
        // texts. Only non-null texts are cached.
        String cacheKey = lang + ':' + id;
        String text = textReplacements.get(cacheKey);
        if (text == null)
        {
            text = table.strMessage(id);
            if (text != null)
            {
                textReplacements.put(cacheKey, text);
            }
        }
        return text;
    }

    private static jiMessages tableFor(String lang, String parentId)
    {
        // Only the context's own language uses the cached table. Any other language loads a table
        // on every call, and that table is not kept.
        if (lang == null || normalise(lang).equals(getLanguage(parentId)))
        {
            return getMessages(parentId);
        }
        jiMessagesCryptLoader l = loader;
        return l == null ? null : l.load(parentId, normalise(lang));
    }

    /**
     * Puts the arguments into the text: <code>%1</code> .. <code>%n</code> stand for the arguments.
     * Without a text, the number and the arguments are shown.
     */
    private static String format(int id, String text, Object[] args)
    {
        if (text == null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(id);
            if (args != null && args.length > 0)
            {
                sb.append(':');
                for (int i = 0; i < args.length; i++)
                {
                    // For example, id 1308 with arguments 300 and "2.00" gives "[1308: 300,
                    // 2.00]".
                    sb.append(i == 0 ? " " : ", ").append(args[i]);
                }
            }
            return sb.append(']').toString();
        }
        if (args != null)
        {
            // Replacing from the highest number down keeps "%1" from eating the start of "%10".
            // Otherwise, with ten arguments, "%10" would become the first argument followed by
            // "0".
            for (int i = args.length - 1; i >= 0; i--)
            {
                text = text.replace("%" + (i + 1), String.valueOf(args[i]));
            }
        }
        return text;
    }

    public static final String strRes(int id)
    {
        return strRes(id, (String) null);
    }

    public static final String strRes(int id, String parentId)
    {
        return strRes(id, parentId, (Object[]) null);
    }

    public static final String strRes(int id, String parentId, Object[] args)
    {
        return format(id, lookup(id, getMessages(parentId), getLanguage(parentId)), args);
    }

    /**
     * The text of a message given by name: a name known to {@link jiMessageMapping}, or a number
     * written as text. Other names are looked up in the table as they are.
     */
    public static final String strRes(String key, String parentId)
    {
        int id = jiMessageMapping.getCode(key);
        // A negative code means the name is unknown, so the name is then tried as a number, for
        // example " 12 " gives 12.
        if (id < 0 && key != null)
        {
            try
            {
                id = Integer.parseInt(key.trim());
            }
            catch (NumberFormatException e)
            {
                id = -1;
            }
        }
        if (id >= 0)
        {
            return strRes(id, parentId);
        }
        jiMessages table = getMessages(parentId);
        String text = table == null || key == null ? null : table.strMessage(key);
        // An unknown name is shown in brackets, for example "[title]".
        return text == null ? "[" + key + "]" : text;
    }

    /** The text from the given table, or null when it holds none. */
    public static final String strRes(int id, String parentId, jiMessages table)
    {
        return table == null ? null : table.strMessage(id);
    }

    /** The text in the given language (null for the context's language). */
    public static final String strRes(int id, String lang, String parentId)
    {
        return strRes(id, (String[]) null, false, lang, parentId);
    }

    /** The arguments are message numbers, each shown as its own text. */
    public static final String strRes(int id, int[] args, String parentId)
    {
        return strRes(id, args, null, parentId);
    }

    /** The arguments are message numbers, each shown as its own text. */
    public static final String strRes(int id, int[] args, String lang, String parentId)
    {
        String[] texts = null;
        if (args != null)
        {
            texts = new String[args.length];
            for (int i = 0; i < args.length; i++)
            {
                // Arguments are translated one level only; their own arguments are not expanded.
                texts[i] = strRes(args[i], (String[]) null, lang, parentId);
            }
        }
        return strRes(id, texts, false, lang, parentId);
    }

    public static final String strRes(int id, String[] args, String lang, String parentId)
    {
        return strRes(id, args, false, lang, parentId);
    }

    /**
     * @param translateArgs when true each argument is a message number, shown as its text
     */
    public static final String strRes(int id, String[] args, boolean translateArgs, String lang, String parentId)
    {
        Object[] values = args;
        if (translateArgs && args != null)
        {
            values = new String[args.length];
            for (int i = 0; i < args.length; i++)
            {
                int argId = -1;
                try
                {
                    // RuntimeException also covers a null argument, which is then passed on as it
                    // is and formatted as "null".
                    argId = Integer.parseInt(args[i].trim());
                }
                catch (RuntimeException e)
                {
                    argId = -1;
                }
                values[i] = argId < 0 ? args[i] : strRes(argId, (String[]) null, false, lang, parentId);
            }
        }
        // This language keys the text cache, so it must be normalised just like the stored
        // languages.
        String useLang = lang == null ? getLanguage(parentId) : normalise(lang);
        return format(id, lookup(id, tableFor(lang, parentId), useLang), values);
    }
}
