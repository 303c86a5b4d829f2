package ji.annotate;
import java.util.StringTokenizer;
import ji.awt.jiKeyEnumeration;
import ji.document.jiDocumentConfig;
import ji.res.jiMsg;
import ji.secure.jiItemSecurity;
import ji.util.ArraySet;
import ji.util.jiConfig;
import ji.util.jiUtilSimple;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * jiAnnotationParser contains static methods for parsing annotations
 */
public class jiAnnotationParser
{
/*******************************************************************************/

    /**
     * Parses an aspect ratio string and returns a double array of length 2
     * with the double values for each component of the ratio.
     */
    public static final double[] getAspectRatio(String aspectRatioStr)
    {
        // Returns null for an empty string, for anything other than exactly two ':' parts, or for
        // a zero or negative part; e.g. "4:3" gives {4.0, 3.0}.
        double[] aspectRatio = null;
        if (!jiUtilSimple.isEmpty(aspectRatioStr))
        {
            StringTokenizer st = new StringTokenizer(aspectRatioStr, ":");
            if (st.countTokens() == 2)
            {
                String str1 = st.nextToken();
                String str2 = st.nextToken();
                aspectRatio = new double[2];
                // Unparsable parts default to 1.0, so "a:3" gives {1.0, 3.0} rather than null.
                aspectRatio[0] = jiUtilSimple.parseDouble(str1, 1.0);
                aspectRatio[1] = jiUtilSimple.parseDouble(str2, 1.0);

                if (aspectRatio[0] <= 0 || aspectRatio[1] <= 0)
                {
                    aspectRatio = null;
                }
            }
        }
        return aspectRatio;
    }

    /**
     * Returns a localised text version of the base type of an annotation,
     * i.e. it does not return any text akin to CROSS_OUT instead it returns the
     * "normal" name of the type of annotation, e.g. TEXT.
     */
    public static final String getLocalizedBaseAnnotationType(int type, String parentId)
    {
        // Unknown types leave the name null; callers must allow for that.
        String name = null;
        switch (type)
        {
            case 1  : name = jiMsg.strRes(558, parentId); break;
            case 2  : name = jiMsg.strRes(565, parentId); break;
            case 3  : name = jiMsg.strRes(566, parentId); break;
            case 4  : name = jiMsg.strRes(554, parentId); break;
            case 5  : name = jiMsg.strRes(555, parentId); break;
            case 6  : name = jiMsg.strRes(567, parentId); break;
            case 7  : name = jiMsg.strRes(556, parentId); break;
            case 8  : name = jiMsg.strRes(559, parentId); break;
            case 9  : name = jiMsg.strRes(557, parentId); break;
            case 10 : name = jiMsg.strRes(568, parentId); break;
            case 11 : name = jiMsg.strRes(560, parentId); break;
            case 12 : name = jiMsg.strRes(561, parentId); break;
            case 13 : name = jiMsg.strRes(562, parentId); break;
            case 14 : name = jiMsg.strRes(564, parentId); break;
        }
        return name;
    }


    /***************************************************************************/

    /**
     * Set attribute defaults according to the settings in the passed string,
     * i.e. - for an in-memory annotation item
     *
     * @param - item the annotation whose attributes will be set as necessary
     * @param showErrors If true error messages will be shown.
     */
    public static final void setAnnotationDefaults(ji.annotate.api.jiAnnotationItem item,
                                                   String attribute,
                                                   jiAnnotationParseHelper helper,
                                                   boolean showErrors) throws Exception
    {
        setAnnotationDefaults(item, attribute, helper, null, showErrors);
    }

    /***************************************************************************/

    /**
     * Set attribute defaults according to the settings in the passed string,
     * i.e. - for an in-memory annotation item
     *
     * @param - item the annotation whose attributes will be set as necessary
     * @param params An optional attribute name. If this parameter is non-null the "init"
     * attribute is only handled when its name also matches this parameter.
     * @param showErrors If true error messages will be shown.
     */
    private static final void setAnnotationDefaults(ji.annotate.api.jiAnnotationItem item,
                                                    String attribute,
                                                    jiAnnotationParseHelper helper,
                                                    String params,
                                                    boolean showErrors) throws Exception
    {
        String errorMsg = null;
        boolean typesetting = false;
        String parentId = helper.getParentId();

        try
        {
            if (item != null && attribute != null)
            {
                // Burn handling depends on the edit mode; each recognised mode marks typesetting
                // so that the "nothing matched" check at the end does not fire.
                if (helper.getEditMode() == ji.editmode.EditMode.MIXED)
                {
                    // In mixed mode a burnable type is always burnable; it is burned unless the
                    // burn toggle icon can be shown, in which case its burn setting is taken from
                    // the item or the annotation defaults. Other types are neither burnable nor burned.
                    if (isBurnableType(helper, item))
                    {
                        typesetting = true;
                        // When the burn toggle icon can be shown the user may change the burn
                        // flag, so its starting value comes from the item and defaults rather than
                        // being forced on.
                        if (!isCanToggleBurn(helper, item))
                        {
                            item.setBurn(true);
                        }
                        else
                        {
                            item.setBurn(isBurnType(helper, item, null));
                        }
                        item.setBurnable(true);
                    }
                    else
                    {
                        typesetting = true;
                        item.setBurn(false);
                        item.setBurnable(false);
                    }
                }
                else if (helper.getEditMode() == ji.editmode.EditMode.REDACT)
                {
                    typesetting = true;
                    // Burn property is set for redaction mode according to the "burnable"
                    // property of the annotation
                    item.setBurn(isBurnableType(helper, item));
                }
                else if (helper.getEditMode() == ji.editmode.EditMode.ANNOTATE ||
                         helper.getEditMode() == ji.editmode.EditMode.DOCBUILDER)
                {
                    typesetting = true;
                    item.setBurnable(isBurnableType(helper, item));

                    // Only set linetransparent if this is not a filenet document
                    if (!helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET))
                    {
                        item.setLineTransparent(isAttributeSet(helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),
                                                               item,
                                                               null,
                                                               ArraySet.LINETRANSPARENT,
                                                               false,
                                                               parentId));
                    }
                }

                // Get the type-attribute sections...
                StringTokenizer strtok = new StringTokenizer(attribute, "}");
                while (strtok.hasMoreElements())
                {
                    String section = strtok.nextToken();

                    // Get the type name and the attributes
                    int eqpos = section.indexOf("{");
                    // A section without '{' stops parsing of the whole string and reports a format
                    // error.
                    if (eqpos == -1)
                    {
                        errorMsg = jiMsg.strRes(1173, parentId);
                        break;
                    }
                    String type = section.substring(0, eqpos);
                    String attributes = section.substring(eqpos + 1, section.length());


                    // See if this section is for the item
                    type = type.trim();
                    if (!jiUtilSimple.isEmpty(type))
                    {
                        // "all" is matched case-sensitively here, unlike isAttributeSet which
                        // upper-cases the type before comparing with "ALL".
                        boolean match = type.equals("all");
                        if (!match)
                        {
                            // The tighter check compares against the item's actual type only; the
                            // default check also accepts types the item counts itself as.
                            if (jiConfig.isSet(jiConfig.ANNOTATIONDEFAULTS_TIGHTER_TYPECHECK, parentId))
                            {
                                match = item.isActualType(type);
                            }
                            else
                            {
                                match = item.isType(type);
                            }
                        }
                        if (match)
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DEBUG) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            {
                                jiLogManager.logText(parentId, "annotationDefaults specified type '" + type + "' is matched.");
                            }
                        }
                        else
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DEBUG) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            {
                                jiLogManager.logText(parentId, "annotationDefaults specified type '" + type + "' did not match annotation item.");
                            }
                            // A non-matching section still counts as handled, so a defaults string
                            // that names other types does not raise the "no defaults matched"
                            // error.
                            typesetting = true;
                            continue;
                        }
                    }
                    else
                    {
                        // A section with an empty type name is ignored without error.
                        continue;
                    }

                    // Parse the attributes section
                    StringTokenizer attribtok = new StringTokenizer(attributes.trim(), ";");
                    while (attribtok.hasMoreElements())
                    {
                        String nextattr = attribtok.nextToken();

                        // Get the attribute name and value, and see if the name is recognized
                        int eqpos2 = nextattr.indexOf('=');
                        // An attribute without '=' stops parsing of this section and is reported
                        // as a format error; later sections are not read because of the break
                        // below.
                        if (eqpos2 == -1)
                        {
                            errorMsg = jiMsg.strRes(1173, parentId);
                            break;
                        }
                        String attributeName = nextattr.substring(0, eqpos2).trim();
                        String attributeVal = nextattr.substring(eqpos2 + 1, nextattr.length()).trim();

                        // Attributes with an empty name or value are skipped without error.
                        if (!jiUtilSimple.isEmpty(attributeName) &&
                            !jiUtilSimple.isEmpty(attributeVal))
                        {
                            // The only attribute this method acts on is "init", matched
                            // case-insensitively; when params is given it must also name "init",
                            // otherwise the attribute is skipped as unrecognised.
                            if ((params == null || params.equalsIgnoreCase(attributeName)) && attributeName.equalsIgnoreCase("init"))
                            {
                                boolean failed = false;

                                // Check that init value is valid for the document's security model
                                // and adjust permissions according to init value if the
                                // value is valid for the annotation security model
                                // (security model 2 uses item security)
                                if (jiUtilSimple.getAnnotationSecurityModel(helper.getDocumentConfig()) == 2)
                                {

                                    // Nothing is set if there is no item security object for this annotation item
                                    jiItemSecurity itemSecurity = item.getItemSecurity();
                                    // With model 2 but no item security object the "init" value is
                                    // silently ignored; failed stays false and no error is raised.
                                    if (itemSecurity != null)
                                    {
                                        // The init value must be a quoted, comma-separated list of six 0/1 flags:
                                        // read, modify, execute, print, delete and modify security.
                                        // First test the length of the attribute value as minimal requirement
                                        // for such a specification.
                                        if (attributeVal.length() >= 13 &&
                                            ((attributeVal.startsWith("\"") && attributeVal.endsWith("\"")) || (attributeVal.startsWith("'") && attributeVal.endsWith("'"))))
                                        {
                                            typesetting = true;
                                            // Remove leading and trailing quote characters (do not trim white space before or after
                                            // them since the format is rigidly defined)
                                            attributeVal = attributeVal.substring(1, attributeVal.length() - 1);
                                            if (!jiUtilSimple.isEmpty(attributeVal) && attributeVal.indexOf(",") > -1)
                                            {
                                                int itemCount = 0;
                                                StringTokenizer st = new StringTokenizer(attributeVal, ",");
                                                // At most six flags are read; itemCount is both the
                                                // counter and the index that picks which permission
                                                // the flag sets below.
                                                while (st.hasMoreElements() && itemCount < 6)
                                                {
                                                    boolean vsValue;
                                                    String vsValueStr = st.nextToken();

                                                    // An empty token is rejected, but StringTokenizer
                                                    // skips empty fields between adjacent commas, so
                                                    // "1,,0" is read as two flags rather than failing
                                                    // here.
                                                    if (!jiUtilSimple.isEmpty(vsValueStr))
                                                    {
                                                        // Tokens should be whitespace-trimmed
                                                        vsValueStr = vsValueStr.trim();

                                                        // Formatted value should either be "0" or "1" ...
                                                        try
                                                        {
                                                            int val = Integer.parseInt(vsValueStr);
                                                            if (val == 0)
                                                                vsValue = false;
                                                            else if (val == 1)
                                                                vsValue = true;
                                                            else
                                                            {
                                                                // Invalid value
                                                                failed = true;
                                                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                                    jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                                                // Breaking out leaves the permissions already set by
                                                                // earlier flags in place, so a bad third flag still
                                                                // keeps the read and modify values just applied.
                                                                break;
                                                            }
                                                        }
                                                        catch (NumberFormatException nfe)
                                                        {
                                                            // Invalid value
                                                            failed = true;
                                                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                                jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                                            break;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // Invalid value
                                                        failed = true;
                                                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                            jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                                        break;
                                                    }

                                                    // Set permission according to value...
                                                    switch (itemCount)
                                                    {
                                                        case 0 : itemSecurity.setRead(vsValue); break;
                                                        case 1 : itemSecurity.setModify(vsValue); break;
                                                        case 2 : itemSecurity.setExecute(vsValue); break;
                                                        case 3 : itemSecurity.setPrint(vsValue); break;
                                                        case 4 : itemSecurity.setDelete(vsValue); break;
                                                        case 5 : itemSecurity.setModifySecurity(vsValue); break;
                                                    }
                                                    itemCount++;
                                                }

                                                // If there are more tokens then the format is wrong
                                                if (st.hasMoreElements())
                                                {
                                                    failed = true;
                                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                        jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                                }
                                            }
                                            else
                                            {
                                                failed = true;
                                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                    jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                            }
                                        }
                                        else
                                        {
                                            failed = true;
                                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                        }
                                    }
                                }
                                else
                                {
                                    failed = true;
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                }

                                // Any "init" failure becomes a single localised message; it is
                                // thrown after the loops end, not here.
                                if (failed)
                                    errorMsg = jiMsg.strRes(1193, parentId);
                            }
                            else
                            {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "annotationDefaults unrecognised attribute name '" + attributeName + "'");
                            }
                        }
                    } // end of attributes parse loop

                    // Stops at the first error so that only one message is shown or logged.
                    if (errorMsg != null)
                        break;

                } // end of type/attribute parse loop
            }
            // check whether anything has been set
            if (errorMsg == null && !typesetting && helper != null)
            {
                if (!jiUtilSimple.isEmpty(helper.getDocumentConfig().getStr(jiDocumentConfig.VIEWONE_SERVER) ) &&
                    helper.getDocumentConfig().isSet(jiDocumentConfig.BURN_ALL_ANNOTS) == false)
                {
                    // Failed to match any defaults defined for this item
                    errorMsg = jiMsg.strRes(1174, parentId);
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "annotationDefaults: Empty property value");
                }
            }

            if (errorMsg != null)
            {
                // The message is wrapped to 70 columns for display; if wrapping fails the
                // unwrapped text is still used.
                try { errorMsg = jiUtilSimple.wrapToLength(errorMsg, 70); }
                catch (Exception e)
                {
                    jiLogManager.handleException(parentId, e);
                }
                throw new Exception(errorMsg + "\n" + jiMsg.strRes(1175, parentId) + " 'annotationDefaults'");
            }
        }
        catch (Exception e)
        {
            // The exception is always rethrown after being shown or logged, so callers must handle
            // it even when showErrors is true.
            if (showErrors)
                helper.showException(e, jiMsg.strRes(569, parentId), 120, null);
            else
                jiLogManager.handleException(parentId, e);
            throw e;
        }
    }

    /***************************************************************************/

    /**
     * Check if specified annotation is burnable
     *
     * @param - item the annotation to check
     */
    public static boolean isBurnableType(jiAnnotationParseHelper helper, ji.annotate.api.jiAnnotationItem item)
    {
        return isBurnableType(helper, item, null);
    }

    /**
     * Check if specified annotation is burnable
     *
     * @param - item the annotation to check
     */
    public static boolean isBurnableType(jiAnnotationParseHelper helper, ji.annotate.api.jiAnnotationItem item, jiAnnotationItemDefaults defaults)
    {
        // The burnable flag is true if any source says so, checked in order: the item, the
        // document's annotation defaults, then the given defaults; a false in a later source never
        // overrides an earlier true.
        boolean isBurnable = false;

        // Check the item first...
        if (item != null)
        {
            isBurnable = item.getBurnable();
        }

        // If this annotation item is not explicitly burnable then check the document
        // configuration
        if (!isBurnable && helper != null)
        {
            isBurnable = isAttributeSet(helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),
                                        item,
                                        null,
                                        ArraySet.BURNABLE,
                                        false,
                                        helper.getParentId());
        }

        // If this annotation item is not explicitly burnable then check the specified
        // defaults - if none specified then it will not be burnable
        if (!isBurnable && defaults != null && defaults.burnable != null)
        {
            isBurnable = defaults.burnable.booleanValue();
        }

        return isBurnable;
    }

    /***************************************************************************/

    /**
     * Return TRUE if the named attribute is true
     *
     * @param - item the annotation whose attributes are being checked
     * @param typeName If the specified jiAnnotationItem is null then test against this
     * type name, ignoring case. If this parameter is specified then item should be null.
     * @param attribute The attribute to check, e.g. BURNABLE, BURN, LINETRANSPARENT
     * @param defaultVal The value to return if the attribute is not specified in annotation defaults
     */
    public static final boolean isAttributeSet(String attributes,
                                               ji.annotate.api.jiAnnotationItem item,
                                               String typeName,
                                               String attribute,
                                               boolean defaultVal,
                                               String parentId)
    {
        return isAttributeSet(attributes,
                              item,
                              typeName,
                              new ArraySet(attribute),
                              defaultVal,
                              parentId);
    }


    /**
     * Return TRUE if the named attribute is true
     *
     * @param - item the annotation whose attributes are being checked
     * @param typeName If the specified jiAnnotationItem is null then test against this
     * type name, ignoring case. If this parameter is specified then item should be null.
     * @param attributeSet The attributes to check, e.g. BURNABLE, BURN, LINETRANSPARENT
     * @param defaultVal The value to return if the attribute is not specified in annotation defaults
     */
    public static final boolean isAttributeSet(String attributes,
                                               ji.annotate.api.jiAnnotationItem item,
                                               String typeName,
                                               ArraySet attributeSet,
                                               boolean defaultVal,
                                               String parentId)
    {
        // Starts at defaultVal, which is returned whenever the attribute never appears for a
        // matching section.
        boolean attr = defaultVal;

        try
        {
            if ((item != null || typeName != null) && attributes != null)
            {
                // Get the type-attribute sections...
                StringTokenizer strtok = new StringTokenizer(attributes, "}");
                while (strtok.hasMoreElements())
                {
                    String section = strtok.nextToken();

                    // Get the type name and the attributes
                    int eqpos = section.indexOf("{");
                    if (eqpos == -1)
                    {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "unable to parse annotation defaults - missing {");
                        // A section missing '{' ends the scan and returns whatever value has been
                        // found so far.
                        return attr;
                    }
                    String type = section.substring(0, eqpos);
                    String attributestr = section.substring(eqpos + 1, section.length());


                    // See if this section is for the item
                    type = type.trim();
                    if (!jiUtilSimple.isEmpty(type))
                    {
                        String upperType = jiUtilSimple.toUpperCase(type);
                        boolean match;
                        if (item != null)
                        {
                            if (jiConfig.isSet(jiConfig.ANNOTATIONDEFAULTS_TIGHTER_TYPECHECK, parentId))
                            {
                                match = item.isActualType(upperType);
                            }
                            else
                            {
                                match = item.isType(upperType);
                            }
                        }
                        else
                        {
                            // With no item the type name is compared ignoring case; typeName must
                            // then be non-null or the call throws and is caught below.
                            match = jiUtilSimple.toUpperCase(typeName).equals(upperType);
                        }
                        // "ALL" sections apply to every item, so their settings are read together
                        // with the type-specific ones.
                        if (match || upperType.equals("ALL"))
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DEBUG) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "annotationDefaults specified type '" + type + "' is matched.");
                        }
                        else
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DEBUG) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "annotationDefaults specified type '" + type + "' did not match annotation item.");
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }

                    // Parse the attributes section
                    StringTokenizer attribtok = new StringTokenizer(attributestr.trim(), ";");
                    while (attribtok.hasMoreElements())
                    {
                        String nextattr = attribtok.nextToken();

                        // Get the attribute name and value, and see if the name is recognized
                        int eqpos2 = nextattr.indexOf('=');
                        if (eqpos2 == -1)
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "unable to parse annotation defaults - missing =");
                            // A malformed attribute ends only this section; later sections are
                            // still scanned.
                            break;
                        }
                        String attributeName = nextattr.substring(0, eqpos2);
                        String attributeVal = nextattr.substring(eqpos2 + 1, nextattr.length());

                        attributeName = attributeName.trim();
                        attributeVal = attributeVal.trim();
                        if (!jiUtilSimple.isEmpty(attributeName) && !jiUtilSimple.isEmpty(attributeVal) && attributeSet.contains(attributeName))
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "annotationDefaults specified attribute '" + attributeName + "' is matched.");
                            // Only "true" (any case) counts as true; every other value counts as
                            // false.
                            if (attributeVal.equalsIgnoreCase("true"))
                            {
                                attr = true;
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "annotationDefaults setting " + attributeSet + "=true");
                                // The first true ends this section only; a later matching section
                                // may still set the result back to false, so the last matching
                                // value wins.
                                break;
                            }
                            else
                            {
                                attr = false;
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "annotationDefaults setting " + attributeSet + "=false");
                            }
                        }
                    } // end of attributes loop
                } // end of type/attribute loop
            } // end of check "attributes != null && (item != null || typeName != null)"
        }
        catch (Exception e)
        {
            // Parse failures are logged and the value found so far is returned instead of
            // throwing.
            jiLogManager.handleException(parentId, e);
        }
        return attr;
    }

    /***************************************************************************/

    /**
     * Determines if the burn toggle icon is allowed to be shown for the annotation item
     *
     * @param helper Helper object to use
     * @param item The annotation item to check
     * @return TRUE if, and only if, the burn toggle icon can be shown for the item
     */
    static boolean isCanToggleBurn(jiAnnotationParseHelper helper, ji.annotate.api.jiAnnotationItem item)
    {
        if (helper != null)
        {
            if (helper.getEditMode() == ji.editmode.EditMode.REDACT)
            {
                boolean saveRedactions = true;

                if (saveRedactions || helper.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_SAVE_REDACTIONS))
                {
                    if (helper.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_BURN_ANN_TOGGLE_ICON))
                    {
                        // The toggle icon is only offered in redaction mode, when the document
                        // allows it, and for a burnable item.
                        if (item != null && isBurnableType(helper, item))
                            return true;
                    }
                }
            }
        }
        return false;
    }


    /***************************************************************************/

    /**
     * Check if specified annotation is to be burned
     *
     * @param - item the annotation to check
     */
    private static boolean isBurnType(jiAnnotationParseHelper helper, ji.annotate.api.jiAnnotationItem item, jiAnnotationItemDefaults defaults)
    {
        // Same order as isBurnableType: item, document annotation defaults, then the given
        // defaults, each only consulted while the result is still false.
        boolean isBurnType = false;

        // Check the item first...
        if (item != null)
        {
            isBurnType = item.getBurn();
        }

        // If this annotation item is not explicitly set to be burned then check the document
        // configuration...
        if (!isBurnType && helper != null)
        {
            isBurnType = isAttributeSet(helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),
                                        item,
                                        null,
                                        ArraySet.BURN,
                                        false,
                                        helper.getParentId());
        }

        // If this annotation item is not explicitly set to be burned then check the specified
        // defaults - if none specified then it will not be set to be burned
        if (!isBurnType && defaults != null && defaults.burn != null)
        {
            isBurnType = defaults.burn.booleanValue();
        }

        return isBurnType;
    }


    /***************************************************************************/

    /**
     * Retrieves the integer version number from filter or optimised filter string
     * <p>
     * @param filter The filter or optimised filter string
     * @param parentId
     * @return the form filter version number or -1
     */
    public static int extractFilterVersionNumber(String filter, String parentId)
    {
        // The form filter version is appended to the filter name, in the following format:
        //
        // <filter name>V<form version>j<forms version counter>

        // Get form version number
        int formVersion = -1;
        // Null and one-character strings cannot hold a name, a 'v' and a version, so they skip
        // parsing and return -1.
        if (filter != null && filter.length() > 1)
        {
            // Lower-casing lets the 'v' and 'j' markers be found whatever their case in the stored
            // filter string.
            filter = jiUtilSimple.toLowerCase(filter);
            int vIndex = filter.indexOf("v");
            int jIndex = filter.indexOf("j");

            // Make sure that we found the index of v
            if (vIndex > -1)
            {
                try
                {
                    if (jIndex > 0)
                    {
                        // Get the substring...
                        String formVersionStr = filter.substring(vIndex+1, jIndex-1);
                        // A non-numeric slice throws NumberFormatException, which is caught below
                        // and turns the result back into -1.
                        formVersion = Integer.parseInt(formVersionStr);
                    }
                    else
                    {
                        if (filter.length() > 1)
                        {
                            // Without a 'j' counter everything after the first 'v' is taken as the
                            // version, so "namev12" yields 12 and "namev" yields -1 through the
                            // caught parse failure.
                            String formVersionStr = filter.substring(vIndex+1);
                            formVersion = Integer.parseInt(formVersionStr);
                        }
                    }
                }
                catch (NumberFormatException e)
                {
                    // Any unparsable version is reported as -1, the same value as "no version
                    // found", so callers cannot tell the two apart.
                    formVersion = -1;
                }
            }
        }
        else
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                jiLogManager.logText(parentId, "*** No valid filter version found, setting to -1");
        }
        return formVersion;
    }

    /***************************************************************************/

    /**
     * Called when parsing has finished for this document (or file)
     * <p>
     * Allow each item on the page to perform any "end of parse" tasks.
     */
    public static void finishParse(ji.annotate.api.jiAnnotations annotations, int iPage, jiStatusListener evtListener, jiAnnotationParseHelper helper)
    {
        if (annotations != null && annotations.getCount() > 0)
        {
            // Loop through the annotations...
            jiKeyEnumeration annotKeys = annotations.getKeys();
            while (annotKeys.hasMoreElements())
            {
                ji.annotate.api.jiAnnotationItem item = annotations.getAnnotation(annotKeys.nextElement());
                // Only items whose page matches iPage receive their end-of-parse call; helper must
                // be non-null when any item matches.
                if (item.getPageNumber(iPage) == iPage)
                {
                    item.finishParse(helper, evtListener, iPage, helper.getUserId());
                }
            }
        }
    }

    /***************************************************************************/

    /**
     * Returns a string containing the details of the specified annotation item
     *
     * @param item The annotation item to use
     * @param helper Helper object to use
     * @param showDesc Passed on to the translator when converting the item to text
     * @param encoding The annotation encoding; if null the document's configured encoding is used
     */
    public static String getJavascriptInfoString(ji.annotate.api.jiAnnotationItem item,
                                                 jiAnnotationParseHelper helper,
                                                 boolean showDesc,
                                                 String encoding)
    {
        String ret = "";
        try
        {
            jiAnnotateTranslator xlator = new jiAnnotateTranslator(helper, helper.getParentId());
            String delim = helper.getDocumentConfig().getStr(jiDocumentConfig.DELIMITER);
            // Default the encoding locally, without changing the overall configuration
            if (encoding == null)
                encoding = helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_ENCODING);
            // The item's text is trimmed of trailing line breaks and given exactly one "\r\n" so
            // that the result always ends in one delimiter.
            ret = jiUtilSimple.strTrimCRLF(xlator.toText(item, 0, helper, showDesc, null, false, encoding, false)) + "\r\n";
            // Normalise line endings to LF, then replace them with the delimiter
            ret = jiUtilSimple.strReplace(ret, "\r\n", "\n");
            // After CRLF becomes LF, lone CRs are converted too, so every line break type maps to
            // a single delimiter.
            ret = jiUtilSimple.strReplace(ret, "\r", "\n");
            ret = jiUtilSimple.strReplace(ret, "\n", delim);
            xlator.releaseResources();
        }
        catch (Exception e)
        {
            // On any failure the caller gets a readable marker string instead of an exception.
            ret = "<unable to parse> " + e.toString();
        }
        return ret;
    }

/*******************************************************************************/

    static class jiFontSubstitutionException extends Exception
    {
        public jiFontSubstitutionException(String msg)
        {
            super(msg);
        }
    }

    static interface AnnotationFilter
    {
        public boolean accept(String value);
    }
}
