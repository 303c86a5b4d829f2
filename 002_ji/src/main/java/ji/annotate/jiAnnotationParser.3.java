package ji.annotate;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Date;
import ji.awt.jiPolygon;
import ji.document.jiDocumentConfig;
import ji.secure.jiItemPermission;
import ji.secure.jiItemSecurity;
import ji.util.jiUtilSimple;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class jiAnnotationParser
{
  private final String parentId;
  /**
   * The FileNet content management system in use (0 selects the classic permission fields).
   */
  private final int fnSystem;

  private ji.annotate.api.jiAnnotationItem handleNoteItem(jiAnnotationParseHelper acbUnit, String[]
      lines, String[] unparsedFileLines, ji.annotate.api.jiAnnotationItem item, boolean
      isDefaultNotebck, boolean hasRectangularProperty, boolean delayParse, Color currentColor, int
      pageNumber, int index, Rectangle rectangle) throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Annotation: NOTE...");
    }

    String text2;
    String text1 = getAParam("text", lines, unparsedFileLines,
                             index + 1, false, true, 0);

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Text1 = " + text1);
    }

    if (text1 != null)
    {
      text2 = getStringParam(text1, "text", 0);
    }
    else
    {
      text2 = "";
    }

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Text2 = " + text1 + ", " + text2);
    }

    String text3 = jiUtilSimple.assertLineDelimiters(text2);

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Text3 = " + text1 + ", " + text3);
    }

    // With no colour given, the note takes the configured note colour, reduced to the limited
    // palette when limited colours are on. The same rule applies to redaction fill below.
    if (currentColor == null)
    {
      currentColor = acbUnit.getDocumentConfig().getColor
          (jiDocumentConfig.ANNOTATION_NOTE_COLOR);
      if (acbUnit.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
      {
        currentColor = jiUtilSimple.getLimitedColor(currentColor);
      }
    }

    //KEEP THE CURRENT NOTE ID SO IT CAN BE
    //RESTORED ONCE THE NOTE ID IS SET:
    int currentNoteId = jiUtilSimple.getCurrentNoteId(parentId);

    //DEFAULT ANNOTATION STATE COMES FROM
    //THE DOCUMENT CONFIGURATION:
    boolean rectangular = acbUnit.getDocumentConfig().isSet(jiDocumentConfig
        .ANNOTATION_NOTE_RECTANGULAR);

    // The rectangular flag starts from the document configuration and is read from the annotation
    // lines only when the caller has not already handled that property.
    if (!hasRectangularProperty)
    {
      String rectangularStr = getAParam("rectangular", lines, unparsedFileLines, index + 1,
          false, false, pageNumber);
      if (rectangularStr != null)
      {
        rectangular = getBooleanParam(rectangularStr, "rectangular", pageNumber);
      }
    }
    if (null == item)
    {
      item = acbUnit.getAnnotationFactory().createNote(currentColor, acbUnit, rectangle, true,
          text3, rectangular);
    }
    else
    {
      item.setFillColor(currentColor);
      //Position the note at the centre of the rectangle:
      int x = (int) (rectangle.getX() + (rectangle.getWidth() / 2D));
      int y = (int) (rectangle.getY() + (rectangle.getHeight() / 2D));
      item.setPoly(new jiPolygon(rectangle));
      item.setRectangle(x, y, (int) rectangle.getWidth(), (int) rectangle.getHeight());
      item.setText(acbUnit, text3);
      item.setWidth((int) rectangle.getWidth());
      item.setHeight((int) rectangle.getHeight());

    }

    // The current note id is read before the item is created or updated and restored after
    // setNoteId, so setting a parsed id does not leave the per-parent counter changed by that
    // call.
    String noteId = null;

    //A DEFAULT NOTE.BCK ANNOTATION KEEPS ITS NOTE ID
    //IN A CUSTOM PROPERTY, OTHERS IN 'noteid':
    if (isDefaultNotebck) noteId = getAParam("CUSTOMPROPERTY = NOTEID",
        lines, unparsedFileLines, index + 1, false, false, pageNumber);
    else noteId = getAParam("noteid", lines,
        unparsedFileLines, index + 1, false, false, pageNumber);

    if (noteId != null)
    {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "noteid = " + noteId);
      }
      item.setNoteId(noteId);

      //RESTORE THE CURRENT NOTE ID KEPT ABOVE:
      jiUtilSimple.setCurrentNoteId(parentId, currentNoteId);

      //FOR NOTES NOT FROM NOTE.BCK, RAISE THE CURRENT
      //NOTE ID WHEN THE PARSED NUMERIC ID IS GREATER:
      if (isDefaultNotebck == false)
      {
        int currentNId = jiUtilSimple.getCurrentNoteId(parentId);
        if (jiUtilSimple.isNumber(noteId))
        {
          // The counter itself is passed as the fallback, so a failed parse cannot lower it.
          int id = jiUtilSimple.parseInt(noteId, currentNId);
          if (currentNId < id) jiUtilSimple.setCurrentNoteId(parentId, id);
        }
      }
    }

    // With delayed parsing the raw x, y, width and height lines are queued on the item so they can
    // be evaluated later; the values already applied are kept until then.
    if (delayParse)
    {
      item.addDelayedParse(getFullLine("x", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("y", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));

      item.addDelayedParse(getFullLine("width", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("height", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
    }
    return item;
  }

  private ji.annotate.api.jiAnnotationItem handleRedactItem(jiAnnotationParseHelper acbUnit, String[]
      lines, String[] unparsedFileLines, ji.annotate.api.jiAnnotationItem item, boolean
      delayParse, Color currentColor, Color finalFillColor, int lineWidth, int pageNumber,
                                                   int index, Rectangle r)
      throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Annotation: REDACT...");
    }

    String widthExpression = null;
    // A width of -123123 marks a rectangle whose width was not a plain number, so the raw
    // expression text is fetched (fourth argument true) and kept on the item instead of a fixed
    // size.
    if (r.width == -123123)
      widthExpression = getAParam("width", lines, unparsedFileLines,
          index + 1, true, false, pageNumber);

    String heightExpression = null;
    // Same marker as the width: a height of -123123 means the height is an expression to be stored
    // with setHeightExpression.
    if (r.height == -123123)
      heightExpression = getAParam("height", lines, unparsedFileLines,
          index + 1, true, false, pageNumber);

    if (finalFillColor == null)
    {
      finalFillColor = acbUnit.getDocumentConfig().getColor
          (jiDocumentConfig.ANNOTATION_REDACT_COLOR);
      if (acbUnit.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
      {
        finalFillColor = jiUtilSimple.getLimitedColor(finalFillColor);
      }
    }

    if (null == item)
    {
      item = acbUnit.getAnnotationFactory().createRedact(finalFillColor,
          currentColor, lineWidth, acbUnit, r);
    }
    else
    {
      item.setFillColor(finalFillColor);
      item.setColor(currentColor);
      item.setLineWidth(lineWidth);
      item.setRectangle((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
    }
    if (widthExpression != null) item.setWidthExpression(widthExpression);
    if (heightExpression != null) item.setHeightExpression(heightExpression);

    if (delayParse)
    {
      item.addDelayedParse(getFullLine("x", lines, unparsedFileLines,
          index + 1, false, false, pageNumber));
      item.addDelayedParse(getFullLine("y", lines, unparsedFileLines,
          index + 1, false, false, pageNumber));

      item.addDelayedParse(getFullLine("width", lines, unparsedFileLines,
          index + 1, false, false, pageNumber));
      item.addDelayedParse(getFullLine("height", lines, unparsedFileLines,
          index + 1, false, false, pageNumber));
    }
    return item;
  }

  private ji.annotate.api.jiAnnotationItem handleRectangleItem(jiAnnotationParseHelper acbUnit,
                                                                 String[] lines, String[] unparsedFileLines, ji
      .annotate.api.jiAnnotationItem item, boolean delayParse,
                                                      Color currentColor, Color finalFillColor,
                                                      int lineWidth, int pageNumber, int index,
                                                      Rectangle r)
      throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Annotation: RECTANGLE...");
    }

    if (null == item)
    {
      item = acbUnit.getAnnotationFactory().createRectangle(finalFillColor,
          currentColor, lineWidth, acbUnit, r);
    }
    else
    {
      item.setFillColor(finalFillColor);
      item.setColor(currentColor);
      item.setLineWidth(lineWidth);
      item.setRectangle((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
      // An existing rectangle item gets its position and size set both through setRectangle and
      // through the separate XY, width and height setters.
      item.setXY((int) r.getX(), (int) r.getY());
      item.setWidth((int) r.getWidth());
      item.setHeight((int) r.getHeight());
    }
    if (delayParse)
    {
      item.addDelayedParse(getFullLine("x", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("y", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));

      item.addDelayedParse(getFullLine("width", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("height", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
    }
    return item;
  }

  private ji.annotate.api.jiAnnotationItem handleHighlightItem(jiAnnotationParseHelper acbUnit,
                                                                 String[] lines, String[] unparsedFileLines, ji
      .annotate.api.jiAnnotationItem item, boolean
      delayParse, Color finalFillColor, int pageNumber, int index,
                                                      Rectangle r)
      throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Annotation: HIGHLIGHT...");
    }

    if (null == item)
    {
      item = acbUnit.getAnnotationFactory().createHighlight(finalFillColor, acbUnit, r);
    }
    else
    {
      item.setFillColor(finalFillColor);
      item.setRectangle((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
    }

    if (delayParse)
    {
      item.addDelayedParse(getFullLine("x", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("y", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));

      item.addDelayedParse(getFullLine("width", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("height", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
    }
    return item;
  }

  private ji.annotate.api.jiAnnotationItem handleArrowItem(jiAnnotationParseHelper acbUnit, String[]
      lines, String[] unparsedFileLines, ji.annotate.api.jiAnnotationItem item, boolean
      hasColorProperty, boolean hasFillColor, boolean delayParse, Color currentColor, Color
      finalFillColor, int lineWidth, int
      pageNumber, int index)
      throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Annotation: ARROW...");
    }

    //line end points:
    jiPolygon p = getAnnotLinePointParams(lines, unparsedFileLines, index,
        delayParse, pageNumber);
    //arrowhead size:
    int arrowHeadSize = 1;

    String arrowHeadSizeStr = getAParam("arrowheadsize", lines, unparsedFileLines, index + 1,
        false, false, pageNumber);
    if (arrowHeadSizeStr != null)
    {
      arrowHeadSize = getIntParam(arrowHeadSizeStr, "arrowheadsize",
          pageNumber);
    }
    // The arrow draws in one colour: the fill colour wins, then the line colour; with neither set
    // it stays null.
    Color fillColor = null;
    if (finalFillColor != null) fillColor = finalFillColor;
    else if (currentColor != null) fillColor = currentColor;

    if (null == item)
    {
      item = acbUnit.getAnnotationFactory().createArrow(fillColor, lineWidth,
          arrowHeadSize, p, acbUnit);
    }
    else
    {
      // The polygon from getAnnotLinePointParams is read as two end points; indexes 0 and 1 are
      // the start and end of the line.
      item.setXY(p.xpoints[0], p.ypoints[0]);
      item.setXY2(p.xpoints[1], p.ypoints[1]);
      item.setColor(fillColor);
      item.setArrowHeadSize(arrowHeadSize);
      item.setLineWidth(lineWidth);
    }

    if (delayParse)
    {
      item.addDelayedParse(getFullLine("x1", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("y1", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));

      item.addDelayedParse(getFullLine("x2", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("y2", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
    }
    return item;
  }

  /**
   * Reports progress to the listener as a status event of kind 4 carrying the percent as text. A
   * null listener is ignored and any exception is logged rather than passed to the caller.
   */
  private final void setPercent(jiStatusListener statusListener, int percent)
  {
    try
    {
      if (statusListener != null)
      {
        statusListener.statusChanged(new jiStatusEvent(this,
            4, "" + percent));
      }
    }
    catch (Exception ex)
    {
      jiLogManager.handleException(parentId, ex);
    }
  }

  /**
   * Reads the creator id and creation date following line i and applies them to the item. Returns
   * the creator id, or null when there is no 'createdid' line.
   */
  private final String parseAnnotationLinesCreated(String[] lines,
      String[] unparsedFileLines, ji.annotate.api.jiAnnotationItem item,
      int defaultValue, int i, boolean createOnLoad, boolean parseOnLoad)
  {
    String createdID = null;
    String createdIDStr = getAParam("createdid", lines,
        unparsedFileLines, i + 1, false, true, defaultValue);
    if (createdIDStr != null)
    {
      createdID = createdIDStr;
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "CREATEDID = " + createdID);
      }
    }
    else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "CREATEDID = null");
    }

    String createDateStr = getAParam("createdate", lines,
        unparsedFileLines, i + 1, false, false, defaultValue);

    Date createDate = null;
    createDate = getDateParam(createDateStr, "createdate", defaultValue,
                              parseOnLoad);
    // The date is applied only when the line exists and parses. Otherwise, when annotations are
    // created on load, a non-empty creator id is still recorded without a date.
    if ((createDateStr != null) && (createDate != null))
    {
      item.setCreatedDate(createDate, createdID, false);
      item.setCreatedDateString(createDateStr);
    }
    else if (createOnLoad == true
        && !jiUtilSimple.isEmpty(createdID))
    {
      item.setCreatedID(createdID, false);
    }
    return createdID;
  }

  /**
   * Reads the modifier id and modification date following line i; the item is changed only when
   * the date line exists and parses. Returns the modifier id or null.
   */
  private final String parseAnnotationLinesModified(String[] lines,
      String[] unparsedFileLines, ji.annotate.api.jiAnnotationItem item,
      int defaultValue, int i, boolean parseOnLoad)
  {
    String modifiedID = null;
    String modifiedIDStr = getAParam("modifiedid", lines,
        unparsedFileLines, i + 1, false, true, defaultValue);
    if (modifiedIDStr != null)
    {
      modifiedID = modifiedIDStr;
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "MODIFIEDID = " + modifiedID);
      }
    }
    else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "MODIFIEDID = null");
    }

    String modifyDateStr = getAParam("modifieddate", lines,
        unparsedFileLines, i + 1, false, false, defaultValue);

    Date modifyDate = null;
    modifyDate = getDateParam(modifyDateStr, "modifieddate", defaultValue,
                              parseOnLoad);
    if ((modifyDateStr != null) && (modifyDate != null))
    {
      item.setModifiedDate(modifyDate, modifiedID);
      item.setModifiedDateString(modifyDateStr);
    }
    return modifiedID;
  }

  /**
   * Fills the item's item security with parsed or default FileNet permissions.
   */
  protected final void parseAnnotationLinesFileNetSecurity(ji.annotate.api.jiAnnotationItem item,
      jiAnnotationParseHelper acbUnit, String[] lines,
      String unparsedFileLines[], boolean hasUserPermissions,
      int defaultValue, int i)
  {
    // Classic permissions: read, write and append are each added as a permission with level 0, 1
    // and 2, every one falling back to the jiItemPermission defaults when its line or type line is
    // absent.
    if (fnSystem == 0)
    {
      jiItemSecurity security = item.getItemSecurity();

      String read = getAParam("fnread", lines, unparsedFileLines,
          i + 1, false, true, defaultValue);
      if (read == null)
        read = ji.secure.jiItemPermission.fnDefaultRead;
      else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "fnread = " + read);
      }

      int fnreadtype = ji.secure.jiItemPermission.fnDefaultReadType;
      String str = getAParam("fnreadtype", lines, unparsedFileLines,
          i + 1, false, false, defaultValue);
      if (str == null)
        fnreadtype = ji.secure.jiItemPermission.fnDefaultReadType;
      else
      {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
          jiLogManager.logText(parentId, "fnreadtype = " + str);
        }
        fnreadtype = getFnUserType(str);
      }

      security.addSecurityPermission(new ji.secure.jiItemPermission(read,
          fnreadtype, 0,
          0 /*expiry date*/));

      String write = getAParam("fnwrite", lines, unparsedFileLines,
          i + 1, false, true, defaultValue);
      if (write == null)
        write = ji.secure.jiItemPermission.fnDefaultWrite;
      else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "fnwrite = " + write);
      }

      int fnwritetype = ji.secure.jiItemPermission.fnDefaultWriteType;
      str = getAParam("fnwritetype", lines, unparsedFileLines, i + 1, false, false, defaultValue);
      if (str == null)
        fnwritetype = ji.secure.jiItemPermission.fnDefaultWriteType;
      else
      {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
          jiLogManager.logText(parentId, "fnwritetype = " + str);
        }
        fnwritetype = getFnUserType(str);
      }

      security.addSecurityPermission(new ji.secure.jiItemPermission(write,
          fnwritetype, 1,
          0 /*expiry date*/));

      String append = getAParam("fnappend", lines, unparsedFileLines,
          i + 1, false, true, defaultValue);
      if (append == null)
        append = ji.secure.jiItemPermission.fnDefaultAppend;
      else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "fnappend = " + append);
      }

      int fnappendtype = ji.secure.jiItemPermission.fnDefaultAppendType;
      str = getAParam("fnappendtype", lines, unparsedFileLines, i + 1, false, false, defaultValue);
      if (str == null)
        fnappendtype = ji.secure.jiItemPermission.fnDefaultAppendType;
      else
      {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
          jiLogManager.logText(parentId, "fnappendtype = " + str);
        }
        fnappendtype = getFnUserType(str);
      }

      security.addSecurityPermission(new ji.secure.jiItemPermission(append,
          fnappendtype, 2,
          0 /*expiry date*/));

      String clientPerm = getAParam("fnclientpermission", lines,
          unparsedFileLines, i + 1, false, true, defaultValue);
      if (clientPerm == null)
        clientPerm = ji.secure.jiItemPermission.fnDefaultClientPermission;
      else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "fnclientpermission = " + clientPerm);
      }

      // The client permission is added with level 99 and type 2 and its name then seeds the client
      // permissions, so it must be added before initialiseFNClientPermissions runs.
      ji.secure.jiItemPermission clientPermission = new ji.secure.jiItemPermission(
          clientPerm, 2, 99, 0);
      security.addSecurityPermission(clientPermission);
      security.initialiseFNClientPermissions(clientPermission.name);
      // The 'view' simple-security option is read only for items of type 8 and only when extended
      // FileNet annotations are configured.
      if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.FILENET_EXTENDED_ANNOT) &&
          (item.getType() == 8))
      {
        String simpleSecurityOptions = getAParam("view", lines, unparsedFileLines, i + 1, false,
            false, defaultValue);
        if (simpleSecurityOptions != null)
        {
          int simpleSecuity = getIntParam(simpleSecurityOptions, "view", defaultValue);
          security.setSimpleSecurityOptions(simpleSecuity);
        }

      }

    }
    else if (jiUtilSimple.isFilenetCESystem(fnSystem, parentId))
    {
      jiItemSecurity security = item.getItemSecurity();
      jiItemSecurity securityNew = null;

      if (hasUserPermissions)
        securityNew = getFNcePermissions(lines, unparsedFileLines, i + 1, defaultValue, security);
      else
      {
        securityNew = setDefaultFilenetSecurity(item, security, acbUnit);
      }
      // Here the 'view' option for type 8 items does not depend on the extended annotation setting
      // and goes onto the new security object, which must be set on the item afterwards.
      if (item.getType() == 8)
      {
        String simpleSecurityOptions = getAParam("view", lines, unparsedFileLines, i + 1, false,
            false, defaultValue);
        if (simpleSecurityOptions != null)
        {
          int simpleSecuity = getIntParam(simpleSecurityOptions, "view", defaultValue);
          securityNew.setSimpleSecurityOptions(simpleSecuity);
        }
      }
      item.setItemSecurity(securityNew);
    }
    else
    {
      jiItemSecurity security = item.getItemSecurity();

      // Other systems add every 'fn' permission found, then the client permission, as in the
      // classic branch. An empty array adds nothing from the loop.
      jiItemPermission[] permissions = getFNcsPermissions("fn",
          lines, unparsedFileLines, i + 1, defaultValue);

      for (int permIndex = 0; permIndex < permissions.length; permIndex++)
          security.addSecurityPermission(permissions[permIndex]);

      String clientPerm = getAParam("fnclientpermission", lines,
          unparsedFileLines, i + 1, false, true, defaultValue);
      if (clientPerm == null)
        clientPerm = ji.secure.jiItemPermission.fnDefaultClientPermission;
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "fnclientpermission = " + clientPerm);
      }

      ji.secure.jiItemPermission clientPermission = new ji.secure.jiItemPermission(
          clientPerm, 2, 99, 0);
      security.addSecurityPermission(clientPermission);
      security.initialiseFNClientPermissions(clientPermission.name);

      if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.FILENET_EXTENDED_ANNOT) &&
          item.getType() == 8)
      {
        String simpleSecurityOptions = getAParam("view", lines, unparsedFileLines, i + 1, false,
            false, defaultValue);
        if (simpleSecurityOptions != null)
        {
          int simpleSecuity = getIntParam(simpleSecurityOptions, "view", defaultValue);
          security.setSimpleSecurityOptions(simpleSecuity);
        }
      }
    }
  }
}
