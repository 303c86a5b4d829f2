/*
 * Keeps the ordered list of annotation stamp menu entries for one instance, identified by the id
 * given to the constructor. The list is filled from built-in defaults, from caller-supplied
 * parameter arrays, or through single insert, change and remove calls. Each entry is a jiAnnotMenu
 * that holds the menu text, the action text the stamp puts down, and the colors, font, rotation,
 * passwords, property defaults and scale to use. setupAnnotationDelimitedProperties checks
 * delimited property strings and decodeAnnotationProperties turns them into a
 * jiAnnotationItemDefaults, whose fields addStampMenus copies into the new entry. A single
 * reusable signature entry can live in the list, while a separate signature-picker item is built
 * by addSignatureMenu and read through getSignatureItem.
 */
package ji.document;

import java.awt.Color;
import java.util.Vector;

import ji.annotate.jiAbstractAnnotationItem;
import ji.annotate.jiAnnotationItemDefaults;
import ji.font.jiFontListItem;
import ji.font.jiFontUtilsBase;
import ji.res.jiMsg;
import ji.util.ImageStampUtils;
import ji.util.jiConfig;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import valritor.res.jiMsgConstants;

public class jiAnnotationStampMenu
{
    /**
     * Id of the owning instance, passed to configuration lookups, message resource lookups, the
     * Filenet URL builder and logging.
     */
    private String parentId = null;
    /**
     * Ordered stamp entries, and the position here is the index that insert, change and remove
     * take. The field is created once and never reassigned, so getCustomList hands out this same
     * live Vector.
     */
    private Vector<jiAnnotMenu> customAnnotStamps = new Vector<>();
    /**
     * lastSignatureMenu is the one list entry reused by every addSignatureStamp call;
     * signatureToolbarItem is built by addSignatureMenu and is never put into the list.
     */
    private jiAnnotMenu lastSignatureMenu = null, signatureToolbarItem = null;
    public static final String LASTSIGNATURE = "lastsignature";
    /**
     * Set once defaults have been added or the list was found non-empty, and never reset, so
     * clearing the list later does not let setDefaultStampMenus add defaults again.
     */
    private boolean defaultMenusProcessed = false;

    public jiAnnotationStampMenu(String id)
    {
        parentId = id;
    }

    /**
     * Short form for a plain stamp: no colors, rotation 0, no passwords or defaults, and scale
     * 1.0.
     */
    public final void addStampMenu(String text, String action,
      jiFontListItem fontType, int fontSize)
    {
        addStampMenu(text, action, null, null, fontType, fontSize, 0, null, null, null, null, 1.0);
    }

    /**
     * Appends a new entry at the end, using menuText as both the menu id and the shown text. The
     * entry builds new Color objects and stores getCopy() results of the font and defaults rather
     * than the passed objects.
     */
    public final void addStampMenu(String menuText,
      String action, Color color, Color fillcolor, jiFontListItem fontType,
      int fontSize, int rotation, String pwm, String pws, String pwt, 
      jiAnnotationItemDefaults defaults, double scale)
    {
        addCustomStamp( new jiAnnotMenu(menuText, menuText, action, color, fillcolor, fontType,
          fontSize, rotation, pwm, pws, pwt, defaults, scale));
    }

    /**
     * Builds an entry for actionText and inserts it at index, returning true on success. An index
     * beyond the end is lowered to the size, so index 10 on a 3-entry list appends at position 3.
     * A negative index makes insertElementAt throw, which is logged and gives false.
     */
    public final boolean insertAnnotationStamp(String actionText,
    int index, jiAnnotationItemDefaults defaults)
    {
        boolean adde=false;
        try
        {
            jiAnnotMenu stampMenu=null;
            if (customAnnotStamps!=null)
            {
                if (customAnnotStamps.size() < index)
                    index = customAnnotStamps.size();
                stampMenu = null;
                // With defaults, the menu text comes from defaults.menuText, or from actionText
                // when that is null, and colors, font height, rotation, passwords and scale come
                // from defaults; the font is always the annotation stamp font.
                if (defaults!=null)
                {
                    String menuText = defaults.menuText;
                    if (menuText==null)
                        menuText = jiUtilSimple.assertLineDelimiters(actionText);
                    stampMenu = new jiAnnotMenu(actionText,// menu id
                        menuText, // menu text
                        jiUtilSimple.assertLineDelimiters(actionText), // action
                        defaults.menuColor, // menu color
                        defaults.fillColor, // fill color
                        jiFontUtilsBase.getAnnotationStampFont(), // font type
                        defaults.fontHeight,
                        defaults.rotation, // rotation
                        defaults.passModify, defaults.passSecurity, defaults.passText, // pws
                        defaults, // defaults
                        defaults.scale);
                }
                else
                {
                    // Without defaults: blue text, no fill, font size 12, rotation 45 and scale
                    // 1.0, with actionText as id, menu text and action.
                    stampMenu = new jiAnnotMenu(actionText,
                        jiUtilSimple.assertLineDelimiters(actionText),
                        jiUtilSimple.assertLineDelimiters(actionText),
                        new java.awt.Color(0,0,255), null,
                        jiFontUtilsBase.getAnnotationStampFont(),
                        12, 45, null, null, null, null, 1.0);
                }
                customAnnotStamps.insertElementAt(stampMenu, index);
                adde=true;
            }
            stampMenu = null;
        } catch (Exception e)
        {
            jiLogManager.logText(parentId, ": Adding of annotation stamp failed (index:"+index+"):"+
                e.getMessage());
            jiLogManager.logTraceStackTrace(parentId, e);
        }
        return adde;
    }

    /**
     * Points the single signature entry at resource with menuText as its label and returns the
     * list size afterwards, even when the call failed. A null or empty resource or menu text
     * throws inside the try, so it is only logged and the entry is left as it was.
     */
    public final int addSignatureStamp(String resource, String menuText, 
    jiAnnotationItemDefaults defaults, Object filenetId)
    {
        try
        {
            if ((resource==null) || (resource.length()<1))
                throw new Exception("Stamp resource must be set to a value, not an empty string");
            if ((menuText==null) || (menuText.length()<1))
                throw new Exception("Menu text must be set to a value, not an empty string");
            // With the Filenet option set and an id given, resource is replaced by a stamp URL
            // built from the instance id, filenetId.toString() and the original resource.
            if (jiDocumentConfig.isSet(parentId,jiDocumentConfig.FILENET) &&
                (filenetId!=null))
            {
                resource = jiUtilSimple.createFilenetStampURL(parentId, filenetId.toString(), resource);
            }
            // The first call creates the entry with the fixed id LASTSIGNATURE: blue, Arial stamp
            // font, size 12, rotation 45, plus the given defaults. These final fields keep their
            // first values on every later call.
            if (lastSignatureMenu==null)
            {
                jiFontListItem fnt = jiFontUtilsBase.getStampFontTypeArial();                    
                lastSignatureMenu = new jiAnnotMenu(LASTSIGNATURE, 
                    jiUtilSimple.assertLineDelimiters(menuText), 
                    resource, 
                    new java.awt.Color(0,0,255), null, fnt, 12, 45, null, null, null, defaults, 1.0);
                addCustomStamp(lastSignatureMenu);
            }
            else
            {
                // Later calls replace only action and menu text, and the passed defaults are
                // ignored.
                lastSignatureMenu.action = resource;
                lastSignatureMenu.menuText = jiUtilSimple.assertLineDelimiters(menuText);
                // The entry goes back on the end when it is no longer in the list, for instance
                // after clearAnnotationStamps or removeAnnotationStamp, so this method never adds
                // it twice.
                if (!customAnnotStamps.contains(lastSignatureMenu))
                    addCustomStamp(lastSignatureMenu);
            }
        } catch (Exception e)
        {
            jiLogManager.logText(parentId, ": Adding of signature stamp failed:"+
                e.getMessage());
            jiLogManager.logTraceStackTrace(parentId, e);
        }
        return customAnnotStamps.size();
    }

    /**
     * Replaces only the action text of the entry at index; its menu text, id and styling stay.
     * Returns false when index is not below the list size, and a negative index throws in
     * elementAt and is logged.
     */
    public final boolean changeAnnotationStampText(String actionText, int index)
    {
        boolean changed=false;
        try
        {
            if ((customAnnotStamps!=null) &&
              (customAnnotStamps.size()>index))
            {
                jiAnnotMenu stampMenu = customAnnotStamps.elementAt( index );
                stampMenu.action = jiUtilSimple.assertLineDelimiters( actionText );
                changed=true;
            }
        } catch (Exception e)
        {
            jiLogManager.logText(parentId, ": Changing of annotation stamp text failed (index:"+index+"):"+
                e.getMessage());
            jiLogManager.logTraceStackTrace(parentId, e);
        }
        return changed;
    }

    /**
     * Adds the built-in stamps at most once. A non-empty list counts as already processed, so
     * entries added earlier by any other method suppress the defaults for good. The flag is set at
     * the end even when the Filenet branch added nothing because FILENET_STAMPS is off.
     */
    public final void setDefaultStampMenus(jiDocumentConfig cfg)
    {
        if (customAnnotStamps.size()>0)
            defaultMenusProcessed=true;
        // Fill in stamp menus with default values
        if (defaultMenusProcessed)
            return;
        // DEFAULT STAMP FONT
        jiFontListItem font = jiFontUtilsBase.getStampFontTypeArial();
        int fontSize = font.fontSize;
        jiFontListItem font2 = null;
        // FILENET
        if (cfg.isSet(jiDocumentConfig.FILENET))
        {
            // Filenet mode adds eight text stamps only when FILENET_STAMPS is also set. Draft and
            // Rejected use the Arial Black stamp font at size 24, Urgent uses size 22 with a
            // yellow fill, and the others use size 12; rotations are 0 or 45.
            if (cfg.isSet(jiConfig.FILENET_STAMPS))
            {
                // Filenet stamps
                font2 = jiFontUtilsBase.getStampFontTypeArialBlack();
                addStampMenu(jiMsg.strRes(jiMsgConstants.menuASDate2, parentId), jiMsg.strRes(jiMsgConstants.menuASDateRes2, parentId),
                  new java.awt.Color(255, 0, 0), null, font, 12, 0,
                  null, null, null, null, 1.0);
                addStampMenu(jiMsg.strRes(jiMsgConstants.menuASApproved2, parentId), jiMsg.strRes(jiMsgConstants.menuASApprovedRes2, parentId),
                  new java.awt.Color(0, 0, 255), null, font, 12, 45,
                  null, null, null, null, 1.0);
                addStampMenu(jiMsg.strRes(jiMsgConstants.menuASDraft2, parentId), jiMsg.strRes(jiMsgConstants.menuASDraftRes2, parentId),
                  new java.awt.Color(198, 195, 198), null, font2, 24, 45,
                  null, null, null, null, 1.0);
                addStampMenu(jiMsg.strRes(jiMsgConstants.menuASFiled2, parentId), jiMsg.strRes(jiMsgConstants.menuASFiledRes2, parentId),
                  new java.awt.Color(0, 0, 255), null, font, 12, 0,
                  null, null, null, null, 1.0);
                addStampMenu(jiMsg.strRes(jiMsgConstants.menuASReceived2, parentId), jiMsg.strRes(jiMsgConstants.menuASReceivedRes2, parentId),
                  new java.awt.Color(0, 130, 0), null, font, 12, 0,
                  null, null, null, null, 1.0);
                addStampMenu(jiMsg.strRes(jiMsgConstants.menuASRejected2, parentId), jiMsg.strRes(jiMsgConstants.menuASRejectedRes2, parentId),
                  new java.awt.Color(0, 255, 255), null, font2, 24, 45,
                  null, null, null, null, 1.0);
                addStampMenu(jiMsg.strRes(jiMsgConstants.menuASReviewed, parentId), jiMsg.strRes(jiMsgConstants.menuASReviewedRes2, parentId),
                  new java.awt.Color(255, 0, 0), null, font, 12, 0,
                  null, null, null, null, 1.0);
                addStampMenu(jiMsg.strRes(jiMsgConstants.menuASUrgent2, parentId), jiMsg.strRes(jiMsgConstants.menuASUrgentRes2, parentId),
                  new java.awt.Color(255, 0, 0), new java.awt.Color(255, 255, 0), 
                  font, 22, 45,
                  null, null, null, null, 1.0);
                // DEFAULT Filenet Signature stamps
                if (cfg.isSet(jiDocumentConfig.FILENET_EXTENDED_ANNOT) &&
                    cfg.isSet(jiDocumentConfig.SIGNATURE_SELECTOR))
                {
                    // Add signature menu for Filenet
                    addSignatureMenu();
                }
            }
        }
        else
        {
            // NON-FILENET settings
            // DEFAULT annotation images
            font2 = jiFontUtilsBase.getAnnotFontTypeImage();
            // This branch runs only when FILENET is not set, so the size query always receives
            // false here. The six stamps get the annotation image font, no colors, rotation 0 and
            // scale 1.0.
            fontSize = jiFontUtilsBase.getAnnotationImageFontSize(cfg.isSet(jiDocumentConfig.FILENET));
            addStampMenu(jiMsg.strRes(jiMsgConstants.menuAnnStampDate, parentId), jiMsg.strRes(jiMsgConstants.menuAnnStampDateRes, parentId),
              font2, fontSize);
            addStampMenu(jiMsg.strRes(jiMsgConstants.menuAnnStampReceived, parentId), jiMsg.strRes(jiMsgConstants.menuAnnStampReceivedRes, parentId),
              font2, fontSize);
            addStampMenu(jiMsg.strRes(jiMsgConstants.menuAnnStampPaid, parentId), jiMsg.strRes(jiMsgConstants.menuAnnStampPaidRes, parentId),
              font2, fontSize);
            addStampMenu(jiMsg.strRes(jiMsgConstants.menuAnnStampApproved, parentId), jiMsg.strRes(jiMsgConstants.menuAnnStampApprovedRes, parentId),
              font2, fontSize);
            addStampMenu(jiMsg.strRes(jiMsgConstants.menuAnnStampRejected, parentId), jiMsg.strRes(jiMsgConstants.menuAnnStampRejectedRes, parentId),
              font2, fontSize);
            addStampMenu(jiMsg.strRes(jiMsgConstants.menuAnnStampVoid, parentId), jiMsg.strRes(jiMsgConstants.menuAnnStampVoidRes, parentId),
              font2, fontSize);
        }
        // These default menus are processed now.
        defaultMenusProcessed=true;
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes show up in every later
     * index-based call.
     */
    public Vector<jiAnnotMenu> getCustomList()
    {
        return customAnnotStamps;
    }
    
    /**
     * Appends at the end with no duplicate check.
     */
    public void addCustomStamp(jiAnnotMenu menu)
    {
        customAnnotStamps.addElement(menu);
    }
    /**
     * The string "615" serves as the item id and, parsed to an integer, as the message key for its
     * text; the action is the picker resource string. The item has no colors and a null font, so
     * jiAnnotMenu falls back to the annotation image font. Size, rotation and scale are all 0, and
     * each call replaces any earlier item.
     */
    public final void addSignatureMenu()
    {
        String id = "615";
        String url = jiMsg.strRes(jiMsgConstants.menuASSignaturesPickerRes2, parentId);
        String text = jiMsg.strRes( jiUtilSimple.parseInt(id, -1), parentId);
        signatureToolbarItem = new jiAnnotMenu(id, 
            jiUtilSimple.assertLineDelimiters(text), 
            url, 
            null, null, null, 0,0, null, null, null, null, 0);
    }

    /**
     * Removes the entry at index and returns true. An index at or past the end returns false, and
     * a negative one throws in removeElementAt and is logged. Removing the signature entry keeps
     * lastSignatureMenu, so the next addSignatureStamp puts it back.
     */
    public final boolean removeAnnotationStamp(int index)
    {
        boolean removed=false;
        try
        {
            if ((customAnnotStamps!=null) &&
              (customAnnotStamps.size()>index))
            {
                customAnnotStamps.removeElementAt( index );
                removed=true;
            }
        } catch (Exception e)
        {
            jiLogManager.logText(parentId, ": Removing of annotation stamp failed (index:"+index+"):"+
                e.getMessage());
            jiLogManager.logTraceStackTrace(parentId, e);
        }
        return removed;
    }

    /**
     * Empties the list but leaves lastSignatureMenu, signatureToolbarItem and
     * defaultMenusProcessed as they are.
     */
    public final void clearAnnotationStamps()
    {
        try
        {
            if (customAnnotStamps!=null)
                customAnnotStamps.clear();
        } catch (Exception e)
        {
            jiLogManager.logText(parentId, ": Clearing of annotation stamp menu failed:"+
                e.getMessage());
            jiLogManager.logTraceStackTrace(parentId, e);
        }
    }
    /**
     * Returns null until addSignatureMenu has run.
     */
    public jiAnnotMenu getSignatureItem()
    {
        return signatureToolbarItem;
    }
    /**
     * Replaces the list with one entry per non-null stampParm element, where ioParms[i], when
     * present, gives optional styling as delimited tags. A null array, or an array holding only
     * nulls, leaves the existing entries in place. An exception outside the inner handlers ends
     * the loop, so entries before the failing one stay and later ones are not added.
     */
    public void addStampMenus(String stampParm[], String ioParms[],
      String delimiter_1, String delimiter_2, String valueDelimiter)
    {
        // Add annotation stamps...
        boolean clearAnnotStamps=true;
        if (stampParm==null)
            return;
        try
        {
            // One defaults object serves all entries and is reset at the start of each pass. This
            // reuse works because each jiAnnotMenu stores defaults.getCopy() and not this
            // instance.
            jiAnnotationItemDefaults defaults = new jiAnnotationItemDefaults();
            String menuText=null, value=null;
            String delimitedString = null;
            java.awt.Color menuColor = null, fillColor = null;
            String pwModify=null, pwSecurity=null, pwText=null;
            int rotation = 0, fontHeight = 0;
            fontHeight=jiFontUtilsBase.getDefaultTextStampFontSize();
            double scale = 1;
            for (int i=0; i<stampParm.length; i++)
            {
                if (stampParm[i]==null)
                    continue;
                value = jiUtilSimple.assertLineDelimiters(stampParm[i]);
                // Image stamp resources take a color as a '<...>' suffix on the action text
                // instead of a text color, and they ignore fill and rotation.
                boolean isImageStamp = ImageStampUtils.isImageStampResource(value);
                // Initialize defaults
                defaults.useDefaults();
                defaults.fontHeight=jiFontUtilsBase.getDefaultTextStampFontSize();
                menuText = value;
                menuColor = null;
                fillColor = null;
                pwModify=null;
                pwSecurity=null;
                pwText=null;
                rotation = 0;
                fontHeight=jiFontUtilsBase.getDefaultTextStampFontSize();
                scale = 1;
                // Manage delimited strings...
                if ((ioParms!=null) &&
                  (ioParms.length>i) )
                {
                    delimitedString = ioParms[i];
                    // Property checking and positional reading both start at tags[1], so tags[0]
                    // is never read as styling.
                    String tags[] = jiUtilSimple.getDelimitedTags(menuText, delimitedString,
                        delimiter_1, delimiter_2);
                    if (tags!=null)
                    {
                        // Does delimited string contain property tags??
                        // Test property tags...
                        boolean go = true;
                        // Validation only: the list passed is null, so nothing is collected. If
                        // any tag lacks a key/value pair, the exception is handled and the string
                        // is read positionally below instead.
                        try
                        {
                            Vector testProp = null;
                            setupAnnotationDelimitedProperties( testProp, tags, 
                              delimiter_1, delimiter_2, valueDelimiter);
                        } catch (Exception e)
                        {
                            // Not ok, guess we just have menu text as a delimited string
                            go = false;
                            jiLogManager.handleException(parentId, e);
                        }
                        if (go)  // Do we need to parse a property tag?
                        {
                            // decodeAnnotationProperties changes and returns this same defaults
                            // object, and its fields then override the locals. The action becomes
                            // defaults.menuValue, which for an image stamp may carry color
                            // suffixes.
                            defaults = decodeAnnotationProperties(parentId, value, defaults,
                            ioParms[i], delimiter_1, delimiter_2, valueDelimiter);
                            menuText = defaults.menuText;
                            value = defaults.menuValue;
                            menuColor = defaults.menuColor;
                            fillColor = defaults.fillColor;
                            fontHeight = defaults.fontHeight;
                            rotation = defaults.rotation;
                            pwModify = defaults.passModify;
                            pwSecurity = defaults.passSecurity;
                            pwText = defaults.passText;
                            pwModify = defaults.passModify;
                            scale = defaults.scale;
                        }
                        else if (tags.length>1)
                        {
                            // Menu text is first tag in delimited line
                            menuText = tags[1];
                            // Positional form: tags[1] is the menu text, tags[2] the color,
                            // tags[3] the fill color and tags[5] the rotation; tags[4] is not
                            // read. Font height stays at the default text stamp size here. A
                            // failure in this block is printed and the entry is still added with
                            // whatever was set so far.
                            try
                            {
                                if (tags.length>2)
                                {
                                    // For an image stamp with tags[2] of red, the action becomes
                                    // the resource followed by <red>.
                                    if (isImageStamp)
                                        value = value+"<"+tags[2]+">";
                                    else
                                    {
                                        menuColor = jiUtilSimple.getColor( tags[2], null);
                                        defaults.color = menuColor;
                                    }
                                }
                                if (!isImageStamp)
                                {
                                    // Only text items support fill and rotation
                                    if (tags.length>3)
                                    {
                                        fillColor = jiUtilSimple.getColor( tags[3], null);
                                        defaults.fillColor = fillColor;
                                    }
                                    
                                    if (tags.length>5)
                                    {
                                        // Negative rotations are clamped to 0, so a tag parsed as
                                        // -30 gives rotation 0.
                                        rotation = Math.max( jiUtilSimple.getInteger(tags[5]), 0);
                                        defaults.rotation = rotation;
                                    }
                                }
                            } catch (Exception ie)
                            {
                                ie.printStackTrace();
                            }
                        }
                    }
                }
                // Clearing happens here, inside the loop, so nothing is removed unless at least
                // one entry is about to be added.
                if (clearAnnotStamps)
                {
                    clearAnnotationStamps();
                    clearAnnotStamps=false;
                }
                // Every entry gets the annotation stamp font, with fontHeight giving its size.
                addStampMenu(menuText, value, menuColor, 
                  fillColor, 
                  jiFontUtilsBase.getAnnotationStampFont(),
                  fontHeight,
                  rotation, pwModify, pwSecurity, pwText, defaults, scale);
            }
        } catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Checks each tag from tags[1] on, after one character is stripped when it starts or ends with
     * delimiter_1. A tag must contain valueDelimiter before its last character, and empty tags are
     * skipped. With ':' as valueDelimiter, 'color:red' and ':red' pass, while 'color:' and 'color'
     * throw. Passing tags are added to propertiesList when it is not null, and the first failing
     * tag throws.
     */
    private static void setupAnnotationDelimitedProperties( Vector propertiesList, 
    String tags[], String delimiter_1, String delimiter_2, String valueDelimiter) 
    throws Exception
    {
        String command=null;
        int idx=-1;
        // Test property tags...
        for (int i=1; i<tags.length; i++)
        {
            command = tags[i];
            if (command.startsWith(delimiter_1))
                command = command.substring(1);
            if (command.endsWith(delimiter_1))
                command = command.substring(0,command.length()-1);
            idx = command.indexOf(valueDelimiter);
            if (jiUtilSimple.isEmpty(command))
                continue;
            if ((idx<0) || (idx>=(command.length()-1)))
                throw new Exception("Property list seems to be missing a value pair (see '"+command+"')");
            else
            {
                if (propertiesList!=null)
                    propertiesList.addElement(command);
            }
        }
    }

    /** Decode delimited annotation property string into a property object. */
    public final static jiAnnotationItemDefaults decodeAnnotationProperties(
    String reportId,
    String menuValue, jiAnnotationItemDefaults result, 
    String command, String delimiter_1, String delimiter_2,
    String valueDelimiter)
    {
        // The command gets delimiter_1 and delimiter_2 appended and is split with an empty menu
        // text. A null result is replaced by a new object; otherwise the passed object itself is
        // changed and returned. If any tag fails validation, result comes back without being reset
        // or changed.
        boolean go = true;
        Vector prop = null;
        try
        {
            if (result==null)
                result = new jiAnnotationItemDefaults();
            String tags[] = jiUtilSimple.getDelimitedTags("", 
                command+delimiter_1+delimiter_2, delimiter_1, delimiter_2);
            if (tags!=null)
            {
                // Does delimited string contain property tags??
                // Test property tags...
                go = true;
                prop = new Vector();
                try
                {
                    setupAnnotationDelimitedProperties( prop, tags, 
                        delimiter_1, delimiter_2, valueDelimiter);
                } catch (Exception e)
                {
                    System.out.println(e.getMessage());
                    jiLogManager.handleException(reportId, e);
                    go = false;
                }
            }
            if (go)  // Do we need to parse a property tag?
            {
                // Reset, then seed: menuValue becomes the action, and a non-null menuValue also
                // becomes the default menu text and title, which a menu property can override.
                result.useDefaults();
                result.fontHeight=jiFontUtilsBase.getDefaultTextStampFontSize();
                result.menuValue = menuValue;
                boolean image_stamp = false;
                if (menuValue!=null)
                {
                    result.menuText=menuValue;
                    result.title=menuValue;
                    image_stamp = ImageStampUtils.isImageStampResource(menuValue);
                }
                String property = null, key = null, value = null;
                int idx=-1;
                // Properties are applied in order, so a later duplicate key wins. Each one runs in
                // its own try, so a bad value is printed and the remaining properties still apply.
                for (int i=0; i<prop.size(); i++)
                {
                    try
                    {
                        property = (String) prop.elementAt(i);
                        idx = property.indexOf(valueDelimiter);
                        if ((idx<0) || (idx>=(property.length()-1)))
                            continue;
                        else
                        {
                            // Only the key is lowercased, so Color:red with ':' as valueDelimiter
                            // gives key color and value red. Keys that match none of the branches
                            // below are ignored.
                            key = jiBaseUtil.toLowerCase(property.substring(0,idx));
                            value = jiUtilSimple.strTrim(property.substring(idx+1));
                            if (key.equals("menu"))
                                result.menuText = value;
                            else if (key.equals("color"))
                            {
                                // On an image stamp each color property appends '<value>' to the
                                // action instead of setting a color, so two color entries add two
                                // suffixes.
                                if (image_stamp)
                                    result.menuValue=result.menuValue+"<"+value+">";
                                else
                                {
                                    result.menuColor=jiUtilSimple.getColor(value, null);
                                    result.color = result.menuColor;
                                }
                            }
                            else if (key.equals("fillcolor"))
                            {
                                if (!image_stamp)
                                    result.fillColor=jiUtilSimple.getColor(value, null);
                            }
                            else if (key.equals("border"))
                            {
                                // Not supported for image stamps
                                if (!image_stamp)
                                {
                                    // Only border values 0 and 1 are stored. Any other number, or
                                    // an unparsable value read as -1, keeps the previous border.
                                    int tmpDash = jiUtilSimple.parseInt(value, -1);
                                    // Only border types 0 and 1 are accepted
                                    switch (tmpDash)
                                    {
                                        case 0:
                                        case 1:
                                            result.border = tmpDash;
                                            break;
                                        default:
                                            // Border type value was not supported.
                                            break;
                                    }
                                }
                            }
                            else if (key.equals("linewidth"))
                            {
                                // Not supported for image stamps
                                if (!image_stamp)
                                {
                                    // A negative or unparsable line width is ignored; 0 and above
                                    // are stored.
                                    int tmpDash = jiUtilSimple.parseInt(value, -1);
                                    if (tmpDash>-1)
                                        result.linewidth = tmpDash;
                                }
                            }
                            else if (key.equals("burn"))
                            {
                                // Is this annotation flattened in view?
                                result.burn = new Boolean( jiUtilSimple.parseBoolean(value, true) );
                            }
                            else if (key.equals("burnable"))
                            {
                                // Should the annotation show "make permanent" checkbox?
                                boolean burnable = jiUtilSimple.parseBoolean(value, true);
                                // If burn is still null here and ALLOW_BURN_ANN_TOGGLE_ICON is
                                // off, burn follows burnable. A burn property later in the string
                                // then overrides it, while an earlier one keeps its value.
                                result.burnable = new Boolean(burnable);
                                if (result.burn==null) 
                                {
                                    // If burn property not set by burn property, configure
                                    // value of burn according to ALLOW_BURN_ANN_TOGGLE_ICON
                                    // default value.
                                    if (!jiDocumentConfig.isSet(reportId, jiDocumentConfig.ALLOW_BURN_ANN_TOGGLE_ICON))
                                    {
                                        result.burn = new Boolean(burnable);
                                    }
                                }
                            }
                            else if (key.equals("rotation"))
                            {
                                // Not supported for image stamps
                                if (!image_stamp)
                                    result.rotation=jiUtilSimple.parseInt(value, 0);
                            }
                            else if (key.equals("fontheight"))
                            {
                                // An unparsable font height is stored as -1 rather than skipped.
                                if (!image_stamp)
                                    result.fontHeight=jiUtilSimple.parseInt(value, -1);
                            }
                            else if (key.equals("pwmodify"))
                                result.passModify=value;
                            else if (key.equals("pwsecurity"))
                                result.passSecurity=value;
                            else if (key.equals("pwtext"))
                                result.passText=value;
                            else if (key.equals("read"))
                                result.secRead=jiUtilSimple.parseBoolean(value, false);
                            else if (key.equals("modify"))
                                result.secModify=jiUtilSimple.parseBoolean(value, false);
                            else if (key.equals("print"))
                                result.secPrint=jiUtilSimple.parseBoolean(value, false);
                            else if (key.equals("execute"))
                                result.secExecute=jiUtilSimple.parseBoolean(value, false);
                            else if (key.equals("delete"))
                                result.secDelete=jiUtilSimple.parseBoolean(value, false);
                            else if (key.equals("modifysecurity"))
                                result.secModifySecurity=jiUtilSimple.parseBoolean(value, false);
                            else if (key.equals("owner"))
                                result.owner=value;
                            else if (key.equals("label"))
                                result.label=value;
                            else if (key.equals("helptext"))
                                result.helpText=value;
                            else if (key.equals("scale"))
                                result.scale = jiUtilSimple.parseDouble( jiUtilSimple.strTrim(value), 0);
                            else if (key.equals("type"))
                            {
                                // Type names are mapped by intTypeFromStr. Only results 1, 7 and
                                // 11 are stored; -1 or any other number keeps the previous type.
                                int tmpType = jiAbstractAnnotationItem.intTypeFromStr( value );
                                if (tmpType!=-1)
                                {
                                    // Only annotation types 1, 7 and 11 are accepted
                                    switch (tmpType)
                                    {
                                        case 1:
                                        case 7:
                                        case 11:
                                            result.type=tmpType;
                                            break;
                                        default:
                                            // Not supported type
                                            break;
                                    }
                                }
                            }
                        }
                    } catch (Exception ie)
                    {
                        ie.printStackTrace();
                    }
                }
            }
        } catch (Exception e)
        {
            // An error outside the per-property loop is printed, and result is returned in
            // whatever state it has reached.
            e.printStackTrace();
        }
        return result;
    }


    /** Menu item used in the stamp menu and in the signature menu. */
    public static class jiAnnotMenu
    {
        // Menu id.
        public final String menuId;
        // Menu text shown in signature/stamp menus.
        public String menuText;
        // Action text, the text shown in annotation or filename of signature image.
        private String action;
        
        // Text color
        public final java.awt.Color color;
        /**
         * Only menuText and action can change after construction; every other field is final.
         */
        public final java.awt.Color fillColor;
        public final jiFontListItem fontType;
        public final int fontSize;
        public final int fontRotation;
        public final String pwMod;
        public final String pwSec;
        public final String pwText;
        public final jiAnnotationItemDefaults annDefaults;
        public final double scale;

        /**
         * Colors are rebuilt from getRGB, and new Color(int) makes an opaque color, so any alpha
         * in the passed colors is dropped. A null font falls back to the annotation image font.
         * The font and defaults are stored as getCopy() results, while null colors and null
         * defaults stay null.
         */
        public jiAnnotMenu(String id, String menuText, String action, 
        Color color, Color fillColor,
        jiFontListItem fontType,
        int fontSize,
        int rotation,
        String pwm, String pws, String pwt, 
        jiAnnotationItemDefaults defaults, double scale)
        {
            // Menu
            this.menuId = id;
            this.menuText = menuText;
            this.action = action;
            
            // Fonts
            if (fontType!=null)
                this.fontType = fontType.getCopy();
            else
                this.fontType = jiFontUtilsBase.getAnnotFontTypeImage();
            this.fontSize = fontSize;
            this.fontRotation = rotation;
            
            // Passwords
            this.pwMod = pwm;
            this.pwSec = pws;
            this.pwText = pwt;
            // Defaults...
            if (defaults!=null)
                this.annDefaults=defaults.getCopy();
            else
                this.annDefaults=null;
            // Colors
            if (color!=null)
                this.color = new java.awt.Color(color.getRGB());
            else
                this.color = null;
            if (fillColor!=null)
                this.fillColor = new java.awt.Color(fillColor.getRGB());
            else
                this.fillColor = null;
            this.scale = scale;
        }
        /**
         * action is private, but the enclosing class writes it directly in addSignatureStamp and
         * changeAnnotationStampText, so this getter can return different values over time.
         */
        public String getActionText()
        {
            return this.action;
        }
    }

}
