package ji.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ji.document.jiDocumentConfig;

import valritor.logging.jiLogManager;

/**
 * This class provides utility methods to manage the button hidden config for the different contexts 
 * on the Annotation toolbars.
 *
 * It reuses the jiUtilSimple static methods for common name handling.
 */
public class jiToolbarConfigUtil
{
    private String parentId; // parentId for tracing
    // used to track buttons which have been overridden to be hidden for a given context. The 
    // key of the map is the context. A Set containing the buttons
    // for that context is stored as the value. Hiding all buttons of a context is indicated
    // by the set containing "ALL".
    private HashMap contextToolbarButtonsHidden;
    private HashSet annotationToolsHidden;
    private String[][][] buttonContexts;

    public jiToolbarConfigUtil(String parentId)
    {
        this(parentId, false);
    }

    /** Construct a jiToolbarConfigUtil and optionally initialise hidden button
     *  tables
     */
    public jiToolbarConfigUtil(String parentId, boolean initialise)
    {
        this.parentId = parentId;

        // Note : hidden button names are stored lowercase to make it quicker to use them consistently
        // throughout so only lowercase possible names into local lists. 

        buttonContexts = null;
        String[] hideFrom = null;
        String[] actionArray = null;
        int locCount = 0;
        int locOffset = 0;

        hideFrom = getNames(jiDocumentConfig.getStr(parentId, jiDocumentConfig.ANNOTATION_HIDE_CONTEXT_BUTTONS));
        actionArray = jiDocumentConfig.getStrArray(parentId, jiDocumentConfig.ANNOTATION_HIDE_CONTEXT_BUTTON_ARRAY);
        String[] hideIds = getNames(jiDocumentConfig.getStr(parentId, jiDocumentConfig.ANNOTATION_HIDE_CONTEXT_BUTTONS_IDS));
        String[] idsArray = jiDocumentConfig.getStrArray(parentId, jiDocumentConfig.ANNOTATION_HIDE_CONTEXT_BUTTONS_ID_ARRAY);
        if (hideIds == null)
        {
            hideIds = new String[0];
        }
        // One row is reserved for the single-string config, which is always added.
        locCount++;
        if (actionArray != null)
        {
            if (idsArray == null)
            {
                idsArray = new String[0];
            }
            // One row for each ids entry that has a matching actionArray entry, so no row stays
            // unfilled.
            locCount += Math.min(idsArray.length, actionArray.length);
        }
        if (locCount != 0)
        {
            // Each row holds [0] the context names and [1] the button names; an empty button list
            // means hide all.
            buttonContexts = new String[locCount][2][]; // 3 dim array containing toolbars to be hidden for and the buttons to hide
            locCount--;
            if (hideIds != null)
            {
                buttonContexts[locOffset][0] = hideFrom;
                buttonContexts[locOffset++][1] = hideIds;
            }
            if (idsArray != null && actionArray != null)
            {
                for (int i = 0; i < idsArray.length && i < actionArray.length; i++)
                {
                    // Ids entries without a matching actionArray entry get no row.
                    buttonContexts[locOffset][0] = getNames(actionArray[i]);
                    if (i < idsArray.length)
                    {
                        buttonContexts[locOffset][1] = getNames(idsArray[i]);
                    }
                    else
                    {
                        buttonContexts[locOffset][1] = new String[0];
                    }
                    locOffset++;
                }
            }
        }
        if (initialise)
        {
            initialise();
        }
    }

    /**
     * if the DOCBUILDERMODE_SHOW_BUTTONS documentConfig as been set and it includes "buildDocument" return
     * true. otherwise false.
     */
    public boolean isAvailableDocbuilderOptionalButton(String name, String unused_parentId)
    {
        boolean result = false;

        ArrayList availableButtons = new ArrayList();

        String[] buttons_available = jiDocumentConfig.getStrArray(name, jiDocumentConfig.DOCBUILDERMODE_SHOW_BUTTONS);
        if (buttons_available != null && buttons_available.length > 0)
        {
            for (int i = 0; i < buttons_available.length; i++)
            {
                if ("builddocument".equalsIgnoreCase(buttons_available[i]))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


    /** Check for hidden annotation tool button(s) - returned value can be null */
    public String[] getAnnotationHideButtons(String name)
    {
        String[] hiddenButtons = null;
        String hideButtons = jiDocumentConfig.getStr(name, jiDocumentConfig.ANNOTATION_HIDE_BUTTONS);

        // hide annotation tools if user type = filenet (read only)
        if (jiDocumentConfig.isSet(name, jiDocumentConfig.FILENET))
        {
            //read only override
            if (hideButtons == null)
            {
                hideButtons = "";
            }
            else
            {
                // Appends to the configured list with the same ", " separator.
                hideButtons += ", ";
            }
            hideButtons += "RULER, ANGLE, SQUARE, CIRCLE";

            //unhide user overriden annotations
            String overrideBtns = jiUtilSimple.toLowerCase(jiDocumentConfig.getStr(name, jiDocumentConfig.OVERRIDDEN_DISABLED_ANNOTATIONS));
            String rdonlyBtns = hideButtons;
            String[] buttons = getNames(rdonlyBtns);
            hideButtons = "";
            for (int i = 0; i < buttons.length; i++)
            {
                String itm = buttons[i];
                itm = itm.trim();
                // Substring match against the lowercased override list, so one name contained in
                // another also unhides.
                if (overrideBtns.indexOf(itm) != -1)
                {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                    {
                        jiLogManager.logText(name, "Enabling annotation type: " + itm);
                    }
                }
                else
                {
                    //hide
                    hideButtons += itm + ", ";
                }
            }
            //remove trailing comma
            if (hideButtons.endsWith(", "))
            {
                hideButtons = hideButtons.substring(0, hideButtons.length() - 2);
            }                
        }

        hiddenButtons = jiUtilSimple.getNames(hideButtons);

        return hiddenButtons;
    }

    public boolean isContextButtonHidden(String context, String button)
    {
        boolean hidden = false;
        if (contextToolbarButtonsHidden != null)
        {
            HashSet buttonSet = (HashSet) contextToolbarButtonsHidden.get(context);
            if (buttonSet != null)
            {
                hidden = buttonSet.contains(button) || buttonSet.contains("ALL");
            }
        }
        return hidden;
    }

    /**
     * Builds the context map once. An empty button list replaces the context's set with "ALL", and
     * later buttons are not added after "ALL".
     */
    private void initialise()
    {
        if (contextToolbarButtonsHidden == null)
        {
            contextToolbarButtonsHidden = new HashMap();
            String[] buttons = null;
            String[] contexts = null;
            HashSet buttonSet = null;
            if (buttonContexts != null)
            {
                for (int i = 0; i < buttonContexts.length; i++)
                {
                    contexts = buttonContexts[i][0]; // the context where the button is hidden
                    buttons = buttonContexts[i][1]; // the button to be hidden

                    for (int j = 0; j < contexts.length; j++)
                    {
                        // The lookup uses the raw context name but the put uses the translated
                        // one; a differing translation creates a new set for every row.
                        buttonSet = (HashSet) contextToolbarButtonsHidden.get(contexts[j]);
                        if (buttonSet == null)
                        {
                            buttonSet = new HashSet();
                            contextToolbarButtonsHidden.put(jiActionParameterLookup.lookupAnnotationContextCmd(contexts[j], parentId), buttonSet);
                        }
                        if (buttons.length == 0)
                        {
                            buttonSet.clear();
                            buttonSet.add("ALL");
                        }
                        else if (buttonSet.contains("ALL") == false)
                        {
                            for (int k = 0; k < buttons.length; k++)
                            {
                                buttonSet.add(buttons[k]);
                            }
                        }
                    }
                }
            }
        }
    }

    public String[][][] getContextHiddenButtonConfig()
    {
        return buttonContexts;
    }

    /**
     * Get a list of button names and convert them to lower case to make it quicker to use them consistently
     * throughout the code.
     */
    private String[] getNames(String listStr)
    {
        // Null names become an empty array, and every entry is lowercased in place.
        String[] names = jiUtilSimple.getNames(listStr);
        if (names == null)
        {
            names = new String[0];
        }
        // Convert to lowercase
        for (int i = 0; i < names.length; i++)
        {
            names[i] = jiUtilSimple.toLowerCase(names[i]);
        }
        return names;
    }
}
