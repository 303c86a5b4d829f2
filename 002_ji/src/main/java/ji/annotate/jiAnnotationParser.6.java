package ji.annotate;
import java.awt.Font;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import ji.galranix.viewone.ui.annotate.macro.AnnotationTooltipMacro;
import ji.document.jiDocumentConfig;
import ji.editmode.EditMode;
import ji.font.jiFontListItem;
import ji.res.jiMsg;
import ji.util.jiConfig;
import ji.util.jiUtilSimple;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * Utility/service class that processes annotation data which is provided either as XML or as Javascript script driven feature calls to the viewer.
 */
public class jiAnnotationParser {
  /**
   * Type codes that isValidWangAnnotationType rejects; any other int counts as valid.
   */
  private static final int[] invalidWangAnnotationTypes = { 5, 17, 14, 8, 2, 3, 12 };

  /**
   * The parent id, used to read configuration and to log exceptions in performSubstitutions.
   */
  private final String parentId;

  /** exception to indicate that font substitution has failed */
  static class jiFontSubstitutionException extends Exception {
    public jiFontSubstitutionException(final String message) {
      super(message);
    }
  }

  /**
   * Processes a generic request to create a new font, taking into account any font
   * modes.
   * 
   * @param helper
   *          the parse helper
   * @param annotation
   *          the annotation object
   * @param fontName
   *          the requested font name
   * @param fontStyle
   *          normally 0 for plain, bold=1, italic=2
   * @param fontSource
   *          font name and type, with the name and type separated by a colon and without spaces eg fontname:ttf; the value v1bitmap is the viewer
   *          internal font
   * @param fontHeight
   *          the font height (could be -1 if set later)
   * @param strikeThrough
   *          strike through property taken from the annotation
   * @param underline
   *          underline property taken from the annotation
   * @param l
   *          status listener
   * @param id
   *          the parent id
   * @return true if we have substituted the font, false if not
   * @throws jiFontSubstitutionException
   *           if we cannot use the supplied font name/type
   */
  private static final boolean processNewFont(final jiAnnotationParseHelper helper, final ji.annotate.api.jiAnnotationItem annotation, String fontName, final int fontStyle,
      String fontSource, final int fontHeight, final boolean strikeThrough, final boolean underline, final jiStatusListener l, final String id)
      throws jiFontSubstitutionException {
    // Becomes true whenever the requested font could not be used as given, including when the
    // viewer falls back to its internal font.
    boolean substitutedFont = false;
    final jiDocumentConfig config = jiDocumentConfig.getDocumentConfig(id);

    // text and stamp annotations only
    if (annotation.getDrawType() == 7 || annotation.getDrawType() == 9) {
      if (!jiUtilSimple.isEmpty(fontSource)) {
        if (config.isSet(jiDocumentConfig.USE_FONTS)) {
          boolean createFontLater = false;
          // A height of -1 means only the font source checks run now. Both the AWT font and the
          // annotation's font type are set later, so no font list item is stored here.
          if (fontHeight == -1) {
            // set the font later eg at the point that we process the font size
            createFontLater = true;
          }
          // process the font info now, protecting against overflow
          int finalFontHeight = Math.min(fontHeight, 667);

          Font font = null;
          if (!jiUtilSimple.isEmpty(fontSource)) {
            // was there font source info. of the type we expect?
            final int fontModeFromConfig = config.getInt(jiDocumentConfig.USE_FONT_MODE);
            // The v1bitmap source skips font creation entirely, so font stays null and the
            // internal viewer font is applied below.
            if (fontSource.equals("v1bitmap") == false) {
              // not the viewer internal font so try and use these fonts
              try {
                // Font mode 1 rejects remote sources and mode 2 rejects local ones. Without
                // ALLOW_FONT_SUBSTITUTION the rejection throws. With it, the source is nulled and
                // a substitute font is created.
                if (helper.getFontFactory().isRemoteFont(fontSource)) {
                  // this is a remote font
                  if (fontModeFromConfig == 1) {
                    // the configured font mode does not use remote fonts - do we allow substitutions?
                    if (config.isSet(jiDocumentConfig.ALLOW_FONT_SUBSTITUTION) == false) {
                      // no font substitutions allowed
                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(id, "ERROR: The viewer is not configured to use remote fonts which have been specified in the annotation data, substitutions are not allowed");
                      }
                      final String msg = jiMsg.strRes(1528, id);
                      throw new jiFontSubstitutionException(msg);
                    } else {
                      // substitutions allowed and remote fonts are NOT being used so remove the font source now
                      fontSource = null;
                    }
                  }
                } else if (helper.getFontFactory().isLocalFont(fontSource)) {
                  // this is a local font
                  if (fontModeFromConfig == 2) {
                    // the configured font mode does not use local fonts - do we allow substitutions?
                    if (config.isSet(jiDocumentConfig.ALLOW_FONT_SUBSTITUTION) == false) {
                      // no font substitutions allowed
                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(id, "ERROR: The viewer is not configured to use local fonts which have been specified in the annotation data, substitutions are not allowed");
                      }
                      final String msg = jiMsg.strRes(1527, id);
                      throw new jiFontSubstitutionException(msg);
                    } else {
                      // substitutions allowed so remove the font source now
                      fontSource = null;
                    }
                  }
                }

                // create AWT font
                font = helper.getFontFactory().createFontFromFontSource(fontSource, fontStyle, finalFontHeight, l, helper.getComponent(), id, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT));
                if (font != null) {
                  if (createFontLater == false) {
                    boolean substitution = false;
                    final String nameFromFontObject = helper.getFontFactory().getFontFamily(font, Locale.ENGLISH);
                    // The match is case-insensitive, so "Arial" against "arial" is not a
                    // substitution. A null requested name always counts as one.
                    if (fontName == null) {
                      substitution = true;
                    } else if (nameFromFontObject.equalsIgnoreCase(fontName) == false) {
                      substitution = true;
                    }
                    if (substitution) {
                      substitutedFont = true;
                      // we always use the name from the font object
                      fontName = helper.getFontFactory().getFontFamily(font, Locale.ENGLISH);
                      // The original font spec is cleared and the status set to 1 once the font
                      // differs from the one requested.
                      annotation.setOrigFontSpec(null);
                      annotation.setStatus(1);
                    }
                    // set the new font name in the annotation
                    annotation.setFontSourceName(fontSource);
                  }
                } else {
                  // we failed to find the font file
                  if (config.isSet(jiDocumentConfig.ALLOW_FONT_SUBSTITUTION) == false) {
                    // we failed to locate the font file specified by the annotation and no substitution is allowed
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                      jiLogManager.logText(id, "ERROR: Unable to find font file, substitutions are not allowed");
                    }
                    final String msg = jiMsg.strRes(1524, id);
                    throw new jiFontSubstitutionException(msg);
                  } else {
                    // we failed to locate the font file specified by the annotation and we are allowed to use substitutes
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                      jiLogManager.logText(id, "ERROR: Unable to find font file, using substitution");
                    }
                    substitutedFont = true;
                  }
                }
              } catch (final jiFontSubstitutionException ex) {
                throw ex;
              } catch (final Exception ex) {
                // Any other failure is only logged. font stays null, so the fallback below can
                // still run.
                jiLogManager.handleException(id, ex);
              }

              // did we fail to get a font?
              if ((font == null) && ((fontModeFromConfig == 1) || (fontModeFromConfig == 3))) {
                // if we failed to get a font it may be because the font is remote
                // try using a local font with the same name
                final int fontSubstitutionMode = config.getInt(jiDocumentConfig.FONT_SUBSTITUTION_MODE);
                switch (fontSubstitutionMode) {
                  case 2:
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                      jiLogManager.logText(id, "Attempting to revert to local font with name: '" + fontName + "'");
                    }
                    // try using the closest matching local font name
                    fontName = helper.getFontFactory().matchFont(id,fontName);
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                      jiLogManager.logText(id, "Best match: '" + fontName + "'");
                    }
                    // check we can apply our new font name fully
                    font = new Font(fontName, fontStyle, finalFontHeight);
                    // as we may be falling back on some default behaviour we need to check again that the family names match
                    final String nameFromFontObject = helper.getFontFactory().getFontFamily(font, Locale.ENGLISH);

                    boolean cantUseFont = false;
                    if (fontName == null) {
                      cantUseFont = true;
                    } else if (nameFromFontObject.equals(fontName) == false) {
                      cantUseFont = true;
                    }
                    if (cantUseFont) {
                      // the font is not available locally so we must use the internal viewer font
                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(id, "Font does not match, using default internal font");
                      }
                      // When creation is deferred, the font source name is left unchanged.
                      if (createFontLater == false) {
                        annotation.setFontSourceName("v1bitmap");
                      }
                      font = null;
                    } else {
                      // we are using a default font that is present so use the new name
                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(id, "Using default font " + nameFromFontObject);
                      }
                      if (createFontLater == false) {
                        annotation.setFontSourceName("local:" + nameFromFontObject);
                      }
                    }
                    break;

                  // Any substitution mode other than 2 goes straight to the internal font.
                  default:
                    // viewer font substitution mode or unknown substitution mode
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                      jiLogManager.logText(id, "Using default internal font");
                    }
                    if (createFontLater == false) {
                      annotation.setFontSourceName("v1bitmap");
                    }
                    font = null;
                    break;
                }
              }
            } else {
              // viewer internal font: the internal font is applied below
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                jiLogManager.logText(id, "Processing a font with a v1bitmap FONTSOURCE, using default viewer font");
              }
            }
          } else {
            // there is nothing in the file indicating a font
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
              jiLogManager.logText(id, "Processing a font with no FONTSOURCE, using default viewer font");
            }
          }

          // have we deferred the style processing
          if (createFontLater == false) {
            // generate a new font
            boolean styleApplied = true;
            boolean strikeThroughSet = false;
            boolean underlineSet = false;
            if (strikeThrough) {
              annotation.setStrikeThrough(true);
              strikeThroughSet = true;
            }
            if (underline) {
              annotation.setUnderline(true);
              underlineSet = true;
            }
            jiFontListItem fontType = null;
            if (font != null) {
              // a font was created so describe it with a font list item
              fontType = new jiFontListItem(fontName, finalFontHeight, font.isBold(), font.isItalic(), font.isPlain(), font);
              // The fields are overwritten from the created Font, so they describe what AWT
              // produced rather than what was requested.
              fontType.fontName = helper.getFontFactory().getFontFamily(font, Locale.ENGLISH);
              fontType.fontHeight = font.getSize();
              fontType.fontSize = font.getSize();
              fontType.bold = font.isBold();
              fontType.italic = font.isItalic();
              fontType.plain = font.isPlain();
              fontType.underline = underlineSet;
              fontType.strikethrough = strikeThroughSet;
              fontType.createdFromAnnotationLoad = true;
            } else {
              // no font could be generated, use the internal viewer font
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                jiLogManager.logText(id, "Using internal viewer font");
              }
              // The internal viewer font is used whenever no AWT font exists: v1bitmap, a failed
              // lookup, or a rejected fallback.
              fontType = helper.getFontFactory().getStandardHiResFont(l, id, "arial", true);
            }
            // set the font
            annotation.setFontType(fontType);

            if (styleApplied == false) {
              // reapply underlining and strikethrough
              if (strikeThrough) {
                annotation.setStrikeThrough(true);
              }
              if (underline) {
                annotation.setUnderline(true);
              }
            }
          }
        } else {
          // not using fonts
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
            jiLogManager.logText(id, "Font mode is disabled");
          }
          // With USE_FONTS off, font data in the annotation is an error unless substitution is
          // allowed. If it is allowed, the internal font is always used and reported as a
          // substitution.
          if (config.isSet(jiDocumentConfig.ALLOW_FONT_SUBSTITUTION) == false) {
            // the font mode has been set explicitly to disabled and no substitution is allowed
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
              jiLogManager.logText(id, "ERROR: The viewer is not configured to use fonts which have been specified in the annotation data, substitutions are not allowed");
            }
            final String msg = jiMsg.strRes(1529, id);
            throw new jiFontSubstitutionException(msg);
          }
          // the font mode has been set explicitly to disabled but font substitution is allowed
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
            jiLogManager.logText(id, "Using internal viewer font");
          }
          annotation.setFontSourceName("v1bitmap");
          final jiFontListItem fontType = helper.getFontFactory().getStandardHiResFont(l, id, "arial", false);
          annotation.setFontType(fontType);
          substitutedFont = true;

          if (strikeThrough) {
            annotation.setStrikeThrough(true);
          }
        }
      } else {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
          jiLogManager.logText(id, "No font source specified");
        }
      }
    }

    // This is false for non-text types, for an empty font source, and when the requested font was
    // used as given.
    return substitutedFont;
  }

  /**
   * Sets the custom tool tip text for the supplied annotation.
   * 
   * @param annotation
   *          the annotation in question
   * @param propCustomToolTip
   *          the custom tooltip string
   * @param fallbackProperty1
   *          the first fallback user name
   * @param fallbackProperty2
   *          the second fallback user name
   * @param helper to allow macro/substitution processing
   */
  public static void setCustomToolTip(final ji.annotate.api.jiAnnotationItem annotation, final String propCustomToolTip, final String fallbackProperty1,
      final String fallbackProperty2, final jiAnnotationParseHelper helper) {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
      helper.getLogger().log("Setting custom annotation tooltip for " + annotation.toString());
    }

    // set the custom tool tip given by the (javascript) property
    if (propCustomToolTip != null) {
      // set the tool tip for this annotation based on the macro text if any
      annotation.setCustomToolTip(parseCustomToolTip(annotation, propCustomToolTip, helper, fallbackProperty1, fallbackProperty2));
    } else {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
        helper.getLogger().log("Error setting custom annotation tooltip due to empty string");
      }
    }
  }

  /**
   * Parses a macro string and returns the appropriate content string but does not change the annotation tooltip text.
   * 
   * @param annotation
   *          the annotation in question
   * @param macroString
   *          the macro string
   * @param helper used for logging and the parent id
   * @param fallbackProperty1
   *          the first fallback user name
   * @param fallbackProperty2
   *          the second fallback user name
   * @return the parsed macro string
   */
  public static final String parseCustomToolTip(final ji.annotate.api.jiAnnotationItem annotation, final String macroString, final jiAnnotationParseHelper helper, final String fallbackProperty1, final String fallbackProperty2) {
    String parsedString = macroString;
    if (macroString != null) {
      // count the bracket matches
      int bracketCount = 0;
      int endBracketCount = 0;
      for (int i = 0; i < macroString.length(); i++) {
        if (macroString.charAt(i) == '<') {
          bracketCount++;
        } else if (macroString.charAt(i) == '>') {
          endBracketCount++;
        }
      }
      // If the '<' and '>' counts differ, the input is returned unchanged with no macro expansion.
      if (bracketCount != endBracketCount) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
          helper.getLogger().log("Error setting custom annotation tooltip due to unmatched brackets in string: " + macroString);
        }
        return parsedString;
      }

      // Splitting on '<' drops empty tokens. For example "By <user> on <date>" yields "By ",
      // "user> on " and "date>". Each token after the first holds a macro name up to '>' and
      // literal text after it.
      final StringTokenizer st = new StringTokenizer(macroString, "<");
      final StringBuffer stBuff = new StringBuffer();
      boolean firstToken = true;
      while (st.hasMoreTokens()) {
        final String token = st.nextToken();
        final int lengthBracket = token.length() - token.length();
        final String prefixStr = token.substring(0, lengthBracket);
        final int closeBracketIndex = token.indexOf(">");
        if (closeBracketIndex > -1) {
          final String macro = token.substring(0, closeBracketIndex);
          final String endStr = token.substring(closeBracketIndex + 1, token.length());
          stBuff.append(prefixStr);
          // check for tags
          if (macro.equalsIgnoreCase(AnnotationTooltipMacro.USER_MACRO.getText())) {
            // Without item security the user macro expands to nothing. With it, the owner is used
            // first, then fallback 1, then fallback 2, otherwise an empty string.
            if (annotation.getItemSecurity() != null) {
              // NB we fall back to a provided user id if the annotation does not have one
              String user = annotation.getItemSecurity().getOwner();
              if (jiUtilSimple.isEmpty(user)){
                // no user in the annotation itself
                if (jiUtilSimple.isEmpty(fallbackProperty1) == false){
                  // we can use a fallback property
                  user = fallbackProperty1;
                } else if (jiUtilSimple.isEmpty(fallbackProperty2) == false){
                  // we can use a fallback property
                  user = fallbackProperty2;
                }else{
                  // we cant use a fallback
                  user = "";
                }
              }
              stBuff.append(user);
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.DATE_MACRO.getText())) {
            // The date macros prefer the modified date and fall back to the created date. If both
            // are null, nothing is appended.
            Date date = annotation.getModifiedDate();
            if (date == null) {
              date = annotation.getCreatedDate();
            }
            if (date != null) {
              stBuff.append(jiUtilSimple.getAnnotationDateTime(date, helper.getParentId()));
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.DATE_ONLY_MACRO.getText())) {
            Date date = annotation.getModifiedDate();
            if (date == null) {
              date = annotation.getCreatedDate();
            }
            if (date != null) {
              stBuff.append(jiUtilSimple.getAnnotationDateOnly(date,helper.getParentId()));
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.CREATOR_MACRO.getText())) {
            // The creator macro expands only when the annotation has a creator id.
            if (annotation.isHasCreatedId()) {
              // only used when the annotation has a creator id
              stBuff.append(annotation.getCreatedId());
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.CREATE_DATE_MACRO.getText())) {
            final Date date = annotation.getCreatedDate();
            if (date != null) {
              stBuff.append(jiUtilSimple.getAnnotationDateTime(date, helper.getParentId()));
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.CREATE_DATE_ONLY_MACRO.getText())) {
            final Date date = annotation.getCreatedDate();
            if (date != null) {
              stBuff.append(jiUtilSimple.getAnnotationDateOnly(date, helper.getParentId()));
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.TOOLTIP_MACRO.getText())) {
            String existingToolTip = annotation.getToolTip();
            if (existingToolTip != null) {
              stBuff.append(existingToolTip);
            }
          }
          stBuff.append(endStr);
        } else {
          // Only the first token may lack a '>', since that is plain leading text. A later token
          // without one stops parsing, and only the text built so far is returned.
          if (firstToken == false) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
              helper.getLogger().log("Error setting custom annotation tooltip due to bracket matching problem in string: " + macroString);
            }
            break;
          }
          stBuff.append(token);
        }
        firstToken = false;
      }

      parsedString = stBuff.toString();
    }
    return parsedString;
  }

  /**
   * performs token substitutions
   * 
   * @param subs
   *          the map of substitution tokens
   * @param page
   *          the page
   * @param text
   *          the source text
   * @return the text, if substitutions were needed a new string is returned
   */
  private final String performSubstitutions(final Map<String, jiSubstitution> subs, final int page, final String text) {
    String result = text;
    if (subs != null && text != null) {
      try {
        // do substitutions
        if (!jiUtilSimple.isEmpty(result)) {
          final String emptyDelimiter = jiConfig.getStr(jiConfig.ANNOTATION_EMPTY_DELIMITER, parentId);
          for (final jiSubstitution s:subs.values()) {
            // A negative page number applies the substitution to every page.
            if (s.page == page || s.page < 0) {
              // substitution for every page or for this page only
              // we look for empty token characters
              if (s.value != null && jiUtilSimple.toLowerCase(s.value).equals(emptyDelimiter)) {
                s.value = "";
              }
              // Replacements apply in map iteration order, each working on the output of the
              // previous one. An exception keeps whatever was replaced before it.
              result = jiUtilSimple.strReplace(result,s.key, s.value);
            }
          }
        }
      } catch (final Exception ex) {
        jiLogManager.handleException(parentId, ex);
      }
    }
    return result;
  }

  /**
   * Get the integer id for a Javascript filter annotation type which is referred to by name; this may also be the 'ANY' token
   * 
   * @param value
   *          the value to check which should be in filter format set through the Javascript API
   * @param id
   *          the parent id
   * 
   * @return the annotation type, -1 if it is anytype (value is 'ANY'), -2 if it is not a valid type
   */
  public static final int getJavascriptFilterAnnotationTypeId(String value, String id) {
    // The value is lowercased first, so all name checks are case-insensitive. A null value is not
    // guarded here.
    value = jiUtilSimple.toLowerCase(value);
    // we start off assuming the token is an alphanumeric string as supplied by a call to setFilter()
    if (isJavascriptAnyAnnotationTypeName(value, id)) {
      // a supplied filter is either NONE or ANY annotation type, so we have an ID of -1 for ANY
      return -1;
    } else {
      // we have a simple value check, either ANY or the other valid Javascript named annotation type
      if (!isValidJavascriptFilterAnnotationType(value, id)) {
        return -2;
      } else {
        return jiAbstractAnnotationItem.intTypeFromStr(value);
      }
    }
  }

  /** checks if the supplied value is a valid string type token name */
  private static final boolean isValidJavascriptFilterAnnotationType(final String value, final String id) {
    if (isJavascriptAnyAnnotationTypeName(value, id)) {
      // valid annotation filter type
      return true;
    }
    for (int i = 0; i < validJavascriptFilterAnnotationTypeNames.length; i++) {
      if (value.equals(jiUtilSimple.toLowerCase(validJavascriptFilterAnnotationTypeNames[i]))) {
        // valid annotation filter type
        return true;
      }
    }
    // did not match
    return false;
  }

  /** check to see if a string matches or equates to the 'ANY' annotation type */
  private static final boolean isJavascriptAnyAnnotationTypeName(final String value, final String id) {
    return value.equals(jiUtilSimple.toLowerCase("ANY"));
  }

  /**
   * checks to see if the supplied annotation is one of those that may be edited. This function is used in EditMode.REDACT mode - it lets us determine
   * whether or not an annotation may be edited once burn annotation input mode has been entered.
   * 
   * @param a the annotation we want to edit
   * @param h the parse helper
   * @return true if allowed, false if not
   */
  public static final boolean allowBurnModeAnnotationEdits(final ji.annotate.api.jiAnnotationItem a,final jiAnnotationParseHelper h){
    boolean partOfKit = false;
    // The all-annotations setting permits every edit. Otherwise only burn annotations may be
    // edited, and only when the burn-only setting is on. Non-burn annotations are always refused.
    if (h.getDocumentConfig().isSet(jiDocumentConfig.BURNMODE_ANNOTATION_EDIT,jiDocumentConfig.BurnModeAnnotationEdit.BURNMODE_EDITS_ALL_ANNOTATIONS)){
      partOfKit = true;
    } else{
      if (a.getBurn()){
        // its a burn annot 
        partOfKit = h.getDocumentConfig().isSet(jiDocumentConfig.BURNMODE_ANNOTATION_EDIT,jiDocumentConfig.BurnModeAnnotationEdit.BURNMODE_EDITS_BURNANNOTATIONS_ONLY);
      }
    }

    return partOfKit;
  }
  
  /**
   * checks to see if the supplied annotation is one of those that may be deleted. It checks delete permissions and the edit permissions
   * given by {@link #isAnnotationEditable}.
   * 
   * @param a the annotation we want to delete
   * @param userId the user id
   * @param hasRights whether the user has rights
   * @param h the parse helper
   * @return true if allowed, false if not
   */
  public static final boolean isAnnotationDeletable(final ji.annotate.api.jiAnnotationItem a,final String userId,final boolean hasRights,final jiAnnotationParseHelper h){
    boolean deletable = false;
    if (a.isCanDelete(userId,hasRights)){
      deletable = true;
      // the deletion of some annotations is restricted if they cannot be edited
      if (!isAnnotationEditable(a, userId, hasRights, h)){
        deletable = false;
      }
    }
    
    return deletable;
  }
  
   /**
   * checks to see if the supplied annotation is one of those that may be edited. It checks the edit permissions of the annotation itself and, in
   * EditMode.REDACT mode, the burn mode restrictions.
   * 
   * @param a the annotation we want to edit
   * @param userId the user id
   * @param hasRights whether the user has rights
   * @param h the parse helper
   * @return true if allowed, false if not
   */
  public static final boolean isAnnotationEditable(final ji.annotate.api.jiAnnotationItem a,final String userId,final boolean hasRights,final jiAnnotationParseHelper h){
    boolean editable = false;
    if (a.isCanEdit(userId, hasRights)){
      editable = true;
      // The burn mode restrictions are consulted only in EditMode.REDACT and only after the item's
      // own edit permission passes.
      if (h.getEditMode() == EditMode.REDACT){
        // in burn mode we have restrictions
        editable = allowBurnModeAnnotationEdits(a,h);
      }
    }

    return editable;
  }
  
  /**
   * validates a wang annotation type
   * 
   * @param annotationType
   *          the type to be added
   * @return true if the type is a valid wang annotation type, false if it is not
   */
  public static boolean isValidWangAnnotationType(final int annotationType) {
    boolean valid = true;
    // The loop stops at the first match.
    for (int i = 0; i < invalidWangAnnotationTypes.length && valid; i++) {
      if (invalidWangAnnotationTypes[i] == annotationType) {
        valid = false;
      }
    }
    return valid;
  }

  /**
   * Calculates the effective text size in Java pixels.
   * 
   * @param idealTextSize
   *          the ideal text size specified by the creator in its own units
   * @param textSizeUnits
   *          the units of the actual text size, 0 or 1 (points)
   * @param resolution
   *          the actual image resolution
   * @param filenetCompensationMode
   *          if true, the calculated text size is boosted
   * @return the text size in Java pixels
   */
  public static final int getPixelFontHeight(final int idealTextSize, final int textSizeUnits, final double resolution, final boolean filenetCompensationMode) {
    int pixelTextSize = 0;
    switch (textSizeUnits) {
      // Units 0 are scaled by the resolution with a 6 pixel floor. For example, a size of 10 at
      // resolution 200 gives 20. With compensation it gives 10*2*200/100 = 40, then 40*100/120 =
      // 33 by integer division. The floor comes before the reduction, so the compensated minimum
      // is 5.
      case 0:
        if (filenetCompensationMode) {
          // Boost the size, with a minimum of 6 Java pixels before the final reduction
          pixelTextSize = ((int) (idealTextSize * 2.0 * resolution / 100));
          pixelTextSize = Math.max(pixelTextSize, 6);
          pixelTextSize = pixelTextSize * 100 / 120;
        } else {
          pixelTextSize = (int) (idealTextSize * resolution / 100);
          pixelTextSize = Math.max(pixelTextSize, 6);
        }
        break;

      case 1:
        // the annotation text size is in points so it is used directly
        pixelTextSize = idealTextSize;
        break;

      default:
        // Any unit other than 0 or 1 throws instead of guessing a size.
        throw new RuntimeException("Invalid units");
    }

    return pixelTextSize;
  }

  /**
   * returns an annotation name given one of the save annotation constants
   * 
   * @param value
   *          the annotation save constant value
   * @return the annotation name represented as text
   */
  public static String getAnnotationSaveTypeName(final int value) {
    String result = null;
    switch (value) {
      case 10:
        result = "FREEHAND";
        break;

      case 13:
        result = "HIGHLIGHT";
        break;

      case 4:
        result = "LINE";
        break;

      case 8:
        result = "NOTE";
        break;

      case 6:
        result = "OPENPOLYGON";
        break;

      case 2:
        result = "OVAL";
        break;

      case 3:
        result = "POLYGON";
        break;

      case 1:
        result = "RECTANGLE";
        break;

      case 11:
        result = "REDACT";
        break;

      case 5:
        result = "ARROW";
        break;

      case 7:
        result = "TEXT";
        break;

      case 9:
        result = "STAMP";
        break;

      case 17:
        result = "DOCUMENT";
        break;

      case 18:
        result = "REMOVE";
        break;

      case 20:
        result = "ANNOTINFO";
        break;

      case 16:
        result = "CUSTOM";
        break;

      case 12:
        result = "REDACTPOLYGON";
        break;

      case 14:
        result = "HIGHLIGHTPOLYGON";
        break;
    }
    // Returns null for any value not listed.
    return result;
  }

  /**
   * Processes a FileNet specific request to create a new font, reading the font name, style, underline, strike through and font source from the
   * annotation's custom properties.
   * 
   * @param annotation
   *          the annotation object
   * @param l
   *          a status listener - may be null
   * @param helper the parse helper
   * @param processFontSizeNow
   *          true if the font size is to be calculated now, otherwise the font is created later
   * @param id
   *          the parent id
   * @return true if we have substituted the font, false if not
   * @throws jiFontSubstitutionException
   *           if we cannot use the supplied font name/type
   */
  public static final boolean processNewFontForFileNet(final ji.annotate.api.jiAnnotationItem annotation, final jiStatusListener l, final jiAnnotationParseHelper helper, final boolean processFontSizeNow, final String id) throws jiFontSubstitutionException {
    boolean usedSubstituteFont = false;
    // text and stamp annotations only
    if (annotation.getDrawType() == 7 || annotation.getDrawType() == 9) {
      // get the font name
      final String v1FontName = annotation.getCustomProperty("F_FONT_NAME");
      // Without an F_FONT_NAME property the font is left unchanged and false is returned.
      if (!jiUtilSimple.isEmpty(v1FontName)) {
        // get the bold
        final String v1Bold = annotation.getCustomProperty("F_FONT_BOLD");
        // get the italic
        final String v1Italic = annotation.getCustomProperty("F_FONT_ITALIC");
        // get the underline
        final String v1Underline = annotation.getCustomProperty("F_FONT_UNDERLINE");
        // get the strike through
        final String v1StrikeThrough = annotation.getCustomProperty("F_FONT_STRIKETHROUGH");
        // get the font source
        final String v1FontSource = annotation.getCustomProperty("F_FONT_SOURCE");

        // apply the attributes
        int fontStyle = 0;
        boolean strikeThrough = false;
        boolean underline = false;

        // process font attributes
        if (v1Bold != null) {
          // Only the text "true", in any case, turns on a style. Other values, including "1",
          // leave it off.
          if (jiUtilSimple.toLowerCase(v1Bold).equals("true")) {
            fontStyle += Font.BOLD;
          }
        }
        if (v1Italic != null) {
          if (jiUtilSimple.toLowerCase(v1Italic).equals("true")) {
            fontStyle += Font.ITALIC;
          }
        }
        if (v1Underline != null) {
          if (jiUtilSimple.toLowerCase(v1Underline).equals("true")) {
            underline = true;
          }
        }
        // F_FONT_STRIKETHROUGH is applied only the first time it is seen on this annotation. Later
        // values are ignored even if they differ.
        if (annotation.isStrikeThroughReceived() == false && v1StrikeThrough != null) {
          // the strike through is only taken the first time it is received
          annotation.setStrikeThroughReceived(true);
          if (jiUtilSimple.toLowerCase(v1StrikeThrough).equals("true")) {
            annotation.setStrikeThrough(true);
          }
        }

        // process font size, -1 means the font is created later
        int fontSize = -1;
        if (processFontSizeNow) {
          fontSize = getPixelFontHeight(annotation.getActualFontHeight(),annotation.getActualFontHeightUnit(), annotation.getNormalisedXResolution(), helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET));
        }

        // pass the font name/source etc to the font creation system
        usedSubstituteFont = processNewFont(helper, annotation, v1FontName, fontStyle, v1FontSource, fontSize, strikeThrough, underline, l, id);
      }
    }
    return usedSubstituteFont;
  }
}
