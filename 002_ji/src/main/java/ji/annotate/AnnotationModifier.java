/*
 * Applies a set of delimiter-separated parameter changes to an existing annotation. After
 * validating the inputs and the viewer's edit rights, modifyAnnotation merges the new parameters
 * with those read back from the annotation's JavaScript info string. It then rebuilds a list of
 * "KEY = value" lines headed by the type line and parses it once into a separate item to check for
 * errors. Only then does it parse the same lines into the existing item, which is restamped and
 * marked changed. Failures after validation reach the caller as ParseException with the parser's
 * error text attached.
 */
package ji.annotate;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ji.annotate.exception.AccessControlException;
import ji.document.jiDocumentConfig;
import ji.util.jiTimeUtil;
import ji.util.jiUtilSimple;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class AnnotationModifier {

    /**
     * The error message.
     */
    private static final String PARSE_ERROR_MESSAGE = "Annot could not be modified";
    
    /**
     * Passed to the annotation parser when the annotation lines are parsed.
     */
    private final boolean isAllTextRubberband;
    
    /**
     * Stores the viewer userId.
     */
    private final String viewerUserId;
    
    /**
     * Status listener passed to the annotation parser.
     */
    private final jiStatusListener statusListener;
    private final ji.annotate.api.jiAnnotationItem annotationItem;
    private final jiAnnotationParseHelper parent;
    /**
     * Separator between parameters in both the caller's parameter string and the JavaScript info
     * string.
     */
    private final String delimiter;
    /**
     * Type line taken from the existing parameters; it always heads the rebuilt line array.
     */
    private String strType;
    private String strParameters;
    /**
     * Passed to getJavascriptInfoString; validation fails if it is null.
     */
    private final String annotationEncoding;
    private final boolean isUserAdmin;

    /**
     * Constructor.
     *
     * @param type
     * @param strParameters
     * @param annotationEncoding
     * @param annotationItem
     * @param parent
     * @param isUserAdmin
     * @param delimiter
     * @param isAllTextRubberband
     * @param viewerUserId
     * @param statusListener
     */
    public AnnotationModifier(final String type,
                              final String strParameters,
                              final String annotationEncoding,
                              final ji.annotate.api.jiAnnotationItem annotationItem,
                              final jiAnnotationParseHelper parent,
                              final boolean isUserAdmin,
                              final String delimiter,
                              final boolean isAllTextRubberband,
                              final String viewerUserId,
                              final jiStatusListener statusListener) {

        this.strParameters = strParameters;
        this.annotationEncoding = annotationEncoding;
        this.annotationItem    = annotationItem;
        this.parent            = parent;
        this.isUserAdmin       = isUserAdmin;
        this.delimiter         = delimiter;
        this.isAllTextRubberband = isAllTextRubberband;
        this.viewerUserId      = viewerUserId;
        this.statusListener    = statusListener;

        // The type is filled later by handleOldLine from the existing parameter lines.
        strType = null;
    }

    /**
     * Checks run in this order and stop at the first failure. A null annotationItem passes every
     * check, and type 18 items are refused before edit rights are checked.
     */
    private void applyValidation() throws ParseException, AccessControlException {
        if (null == this.delimiter) {
            throw new ParseException("Delimited cannot be null", -1);
        }

        if (null == this.parent) {
            throw new ParseException("Parent cannot be null", -1);
        }

        if (null == this.parent.getParentId()) {
            throw new ParseException("Parent ID (from parent) cannot be null", -1);
        }
        
        if (annotationEncoding == null) {
            throw new ParseException("annotation Encoding cannot be null, has the parameter been set?", -1);
        }
        
        if (this.annotationItem != null && 18 == this.annotationItem.getType()) {
            throw new ParseException("REMOVE annotation cannot be modified", -1);
        }

        // Rights depend on the viewer id and admin flag given to the constructor.
        if (this.annotationItem != null && !this.annotationItem.isCanEdit(viewerUserId, isUserAdmin)) {
            throw new AccessControlException("You do not have permission to edit this annotation: " + this.annotationItem.getLabel());
        }
    }

    /**
     * Modifies the annotation with the given parameters.
     * @throws java.text.ParseException
     * @throws AccessControlException
     */
    public void modifyAnnotation() throws ParseException, AccessControlException {
        // Runs outside the try block, so its exceptions reach the caller without being wrapped.
        this.applyValidation();
        Exception e = null;
        try {
            // With no annotation item, nothing is changed and no error is raised.
            if (annotationItem != null) {
                //if status is remove don't do anything!
                if (annotationItem.getStatus() != jiAnnotationItem.STATUS_DELETED) {

                    // Get existing parameters from the JavaScript info string
                    String strParams2 = jiAnnotationParser.getJavascriptInfoString(annotationItem, parent, isUserAdmin, this.annotationEncoding);

                    // Turning the delimiter into CRLF lets convertToLines split the string, so
                    // "COLOR = 255|WIDTH = 2" with delimiter "|" becomes two lines.
                    String newLinesInAllParams = jiUtilSimple.strReplace(strParameters, delimiter, "\r\n");
                    String newLinesInAllParams2 = jiUtilSimple.strReplace(strParams2, delimiter, "\r\n");

                    String[] parameters = jiUtilSimple.convertToLines(newLinesInAllParams);
                    String[] parameters2 = jiUtilSimple.convertToLines(newLinesInAllParams2);

                    // The type cannot be changed, so any new line whose upper-cased text starts
                    // with TYPE is rejected.
                    boolean bExists = isTypeIn(parameters);

                    boolean needsUpdating = false;

                    if (bExists) {
                        throw new ParseException("Annotation Type cannot be modified", -1);
                    }

                    // Keys here are case-sensitive and HashMap order is not kept, so only the type
                    // line has a fixed position in the output.
                    Map<String, String> allParams = new HashMap();
                    int customPropCount = 0;

                    //get all attrs
                    // 1. add new attributes
                    for (int i = 0; i < parameters.length; i++) {
                        // Only custom properties return true. Two CUSTOMPROPERTY lines become
                        // CUSTOMPROPERTY0 and CUSTOMPROPERTY1 instead of overwriting each other.
                        if (handleNewLine(customPropCount, parameters[i], allParams)) {
                            customPropCount++;
                            needsUpdating = true;
                        }
                    }

                    // 2. Second, js string
                    for (int i = 0; i < parameters2.length; i++) {
                        // Runs after the new lines so that keys the caller supplied keep their new
                        // values. needsUpdating tells it to drop old custom properties when new
                        // ones were given.
                        handleOldLine(parameters2[i], needsUpdating, allParams, strParameters);
                    }

                    //get parameters
                    String[] parameterLines = new String[allParams.size() + 1];
                    int index = 0;
                    parameterLines[index] = strType;
                    index++;

                
                    //create parameters
                    Iterator it = allParams.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry) it.next();
                        //create the param
                        parameterLines[index] = genNewParam((String) pairs.getKey(), (String) pairs.getValue());
                        index++;
                    }

                    //create the annotation template.
                    generateAnnotItem(parameterLines);
                    String strErr = parent.getAnnotationParseError();
                    if (strErr != null) {
                        throw new Exception("generateAnnotItem");
                    }

                    // Only after the trial parse succeeds are the same lines parsed into the
                    // existing item.
                    modifyAnnotItem(parameterLines);
                    strErr = parent.getAnnotationParseError();
                    if (strErr != null) {
                        throw new Exception("modifyAnnotItem");
                    }

                }
            }
        } catch (Exception ex) {
            // The parser's error text, if any, is appended to the message.
            String info = parent.getAnnotationParseError();
            if (info == null) {
                info = "";
            } else {
                info = " Added Info - " + info;
            }

            jiLogManager.handleException(parent.getParentId(), ex);
            // Every failure in the try block, including the type check, becomes a ParseException
            // with the original exception as its cause.
            e = new ParseException(PARSE_ERROR_MESSAGE + info + ": " + ex.toString(), -1);
            e.initCause(ex);
            throw (ParseException) e;
        }
    }

    

    // Checks whether the "TYPE" parameter is in parameter array
    private boolean isTypeIn(final String[] parameters) {
        // Returns true at the first match; an empty array gives false.
        boolean bTypeExists = false;
        for (String param : parameters) {
            bTypeExists = param.toUpperCase().startsWith("TYPE");
            if (bTypeExists) {
                break;
            }
        }
        return bTypeExists;
    }

    // Modifies the annotation item object with parameter lines
    private void modifyAnnotItem(final String[] parameterLines) throws Exception {

        // Parses the lines into the existing annotation item
        new jiAnnotationParser(parent.getParentId(), parent.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM),
                viewerUserId, isUserAdmin, parent,null, null).parseAnnotationLines(parent, statusListener, parameterLines,
                false, isAllTextRubberband, false, this.annotationItem);

        // The modified time is set to now, but the modifier id already stored on the item is kept.
        annotationItem.setModifiedDate(jiTimeUtil.getNow(), annotationItem.getModifiedId());

        // Annotations with status 2 keep it; all others are marked with status 1
        if (annotationItem.getStatus() != jiAnnotationItem.STATUS_NEW) {
            annotationItem.setStatus(jiAnnotationItem.STATUS_CHANGED);
        }
    }

    // Generate the annotation item
    private ji.annotate.api.jiAnnotationItem generateAnnotItem(final String sLines[]) throws Exception {
        // The first item parsed from the lines is the result. It gets the viewer as modifier and
        // takes the page and burn settings of the existing annotation.
        ji.annotate.api.jiAnnotationItem tempItem = new jiAnnotationParser(parent.getParentId(), parent.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM),
                viewerUserId, isUserAdmin, parent,null, null).parseAnnotationLines(parent, statusListener, sLines,
                false, isAllTextRubberband, false, null).getAnnotationAt(0);

        tempItem.setModifiedDate(jiTimeUtil.getNow(), viewerUserId);
        // Copy page size, page number and burn state from the existing annotation
        tempItem.setPageSizeOnly(this.annotationItem.getPageSize(),this.annotationItem.getPageNumber(1));
        tempItem.setBurnable(this.annotationItem.getBurnable());
        tempItem.setBurn(this.annotationItem.getBurn());
        tempItem.setBurnt(this.annotationItem.getBurnt());
        return tempItem;
    }

    // Add new parameter to parameter array
    private boolean handleNewLine(int customPropCount , final String newParam, Map<String, String> allParams) {
        String[] valuePairs;
        boolean rc = false;
        valuePairs = jiUtilSimple.getValuePairs(newParam);

        // The type is skipped; custom properties are renamed with a counter
        // to provide unique entries in the map.
        if (valuePairs != null && !valuePairs[0].toLowerCase().equals("type")) {
            // The key test ignores case, but the suffix keeps the key's spelling, so
            // customProperty with a count of 1 becomes customProperty1.
            if( valuePairs[0].toLowerCase().startsWith("customproperty") ) {
                valuePairs[0] = valuePairs[0] + customPropCount;
                rc = true;
            }
            // For any other key, a later duplicate replaces the earlier value.
            allParams.put(valuePairs[0], valuePairs[1]);
        }
        
        return rc;
    }

    //break existing parameter and add parameter to array if it isn't already there.
    private void handleOldLine(final String parameter, final boolean preserveCustomProp, Map<String, String> allParams, String userParams) {
        // old line has = sign, then pump other parameters
        if (parameter.contains("=")) {
            // An old value is kept only when parseParameter finds nothing for its key in the
            // caller's string, so supplied values win.
            String[] valuePairs = jiUtilSimple.getValuePairs(parameter);
            if (valuePairs != null) {
                // When new custom properties were supplied, custom properties
                // from the JavaScript string are left out.
                if( preserveCustomProp ) {
                    // When new custom properties were given, every old custom property is dropped,
                    // not just those with matching names.
                    if (!valuePairs[0].toLowerCase().startsWith("customproperty") &&
                        jiUtilSimple.isEmpty( jiUtilSimple.parseParameter(valuePairs[0], delimiter, userParams) )) {
                        allParams.put(valuePairs[0], valuePairs[1]);
                    }
                } else if (jiUtilSimple.isEmpty( jiUtilSimple.parseParameter(valuePairs[0], delimiter, userParams) )) {
                        allParams.put(valuePairs[0], valuePairs[1]);
                }
            }
        } else {
            // A line without '=' is treated as the type line; if there are several, the last one
            // wins.
            strType = parameter;
        }
    }

    private String genNewParam( final String key , final String pair2) {
        // Numbered custom property keys are written back as CUSTOMPROPERTY.
        String pair1 = key;
        if( key.toLowerCase().startsWith("customproperty")) {
            pair1 = "CUSTOMPROPERTY";
        }

        // ("customproperty2", "red") gives "CUSTOMPROPERTY = red"; ("COLOR", "255") gives "COLOR =
        // 255".
        return pair1 + " = " + pair2;
    }

}
