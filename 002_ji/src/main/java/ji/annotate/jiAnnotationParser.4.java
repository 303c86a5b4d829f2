package ji.annotate;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import ji.annotate.api.jiAnnotationItem;
import ji.annotate.api.jiAnnotations;
import ji.annotate.api.jiFNCeSecWrapper;
import ji.awt.jiPolygon;
import ji.awt.jiStringTokenizer;
import ji.document.jiDocumentConfig;
import ji.secure.jiItemPermission;
import ji.secure.jiItemSecurity;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;
import valritor.util.jiBaseUtil;

/**
 * Parses annotation text into annotation objects.
 */
public class jiAnnotationParser {

	private String aError = null;
	private final String parentId;		
	private int lastIndexChecked = 0;
	private final Map<String, jiSubstitution> subs;
	private String strFoundLine = null;

	/**
	 *  Initialise permissions for a newly created annotation security object.
	 *
	 * @param anno the new annotation
	 * @param is the security object to fill
	 * @param aph parse helper supplying the parent id and document configuration
	 * @return the passed security object
	 */
	public static jiItemSecurity setDefaultFilenetSecurity(jiAnnotationItem anno, jiItemSecurity is, jiAnnotationParseHelper aph){
		final String parentId = aph.getParentId();
		final int fnSystem = aph.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM);

		// First initialise common permission and settings

		if (fnSystem == 0){
			jiItemPermission access = new jiItemPermission(jiItemPermission.fnDefaultRead, jiItemPermission.fnDefaultReadType,
					0, 2);
			jiItemPermission write = new jiItemPermission(jiItemPermission.fnDefaultWrite, jiItemPermission.fnDefaultWriteType,
					1, 2);
			jiItemPermission append = new jiItemPermission(jiItemPermission.fnDefaultAppend, jiItemPermission.fnDefaultAppendType,
					2, 2);
			is.addSecurityPermission(access);
			is.addSecurityPermission(write);
			is.addSecurityPermission(append);

			final jiItemPermission fnClientApps = new jiItemPermission(jiItemPermission.fnDefaultClientPermission, 2,
					99, 0);
			is.addSecurityPermission(fnClientApps);
			is.initialiseFNClientPermissions(fnClientApps.name);
		}else{

			// Filenet CE system
			//
			if (jiUtilSimple.isFilenetCESystem(fnSystem, parentId)){
				is.initialiseFNClientPermissions(true, jiItemPermission.fnDefaultEditSecurity, jiItemPermission.fnDefaultDelete);
				// get default security from filenet
				final jiFNCeSecWrapper f5SecWrapper = aph.getCeSecurityWrapper();
				if (f5SecWrapper != null){
					// Get security information from FN for the new annotation

					final String docID = anno.getDocId();
					final String fnSecurityRequestURL = aph.getDocumentConfig().getStr(jiDocumentConfig.FN_SEC_URL);

					String sXML = null;
					if (fnSecurityRequestURL != null){
						try{
							if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
								jiLogManager.logText(parentId, "Calling P8 Security dialog for new annotation - docID=" + docID
										+ " annotationID=null requestURL=" + fnSecurityRequestURL + " show:false");
							}

							// Asks the CE security library for defaults without showing the
							// dialog; a null annotation id marks the annotation as new.
							sXML = f5SecWrapper.editSecurity(docID, null, fnSecurityRequestURL, false);

							if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
								jiLogManager.logText(parentId, "XML returned from security dialog:" + sXML);
							}
						}catch (Exception e){
							if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {

								jiLogManager.logText(parentId, "Failed during call to Filenet Ce Security library: " + e.getMessage());
							}
							jiLogManager.handleException(parentId, e);
						}
					}else{
						if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
							jiLogManager.logText(parentId, "Not initialising annotation security, no fnSecURL parameter specified");
						}
					}
					// Initialise security from value returned from FN
					if (sXML != null) {
						// The XML returned from CE is stored as a permission on the annotation's
						// own security object, not on the passed one.
						final jiItemPermission fnClientApps = new jiItemPermission(sXML, 0, 0);
						anno.getItemSecurity().addSecurityPermission(fnClientApps);
					}
					// free resources
					try{
						f5SecWrapper.releaseResources();
					}catch (Exception e){
						if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
							jiLogManager.logText(parentId, "Failed during call to clean up Ce Security library");
						}
					}
				}
			}else{
				// FN CS system
				final jiItemPermission[] applicationSecurity = jiUtilSimple.getFnCsPermssionDelaults();
				if (applicationSecurity != null){
					for (int i=0;i< applicationSecurity.length;i++){
						// Each CS default is marked with state 2 before being added, and a blank
						// permission id falls back to the permission name.
						applicationSecurity[i].state = 2;
						if (jiUtilSimple.isEmpty(applicationSecurity[i].permissionId)){
							applicationSecurity[i].permissionId = applicationSecurity[i].name;
						}
						is.addSecurityPermission(applicationSecurity[i]);
					}
				}
			}
		}

		// Following permission should be on all annotations to indicate new annotation
		final jiItemPermission fnClientApps = new jiItemPermission(jiItemPermission.fnDefaultClientPermission, 2
				, 99, 0);

		is.addSecurityPermission(fnClientApps);

		// Create application level object and set visibility according to client
		// permissions
		//
		is.initialiseFNClientPermissions(fnClientApps.name);
		return is;
	}


	private static boolean isAnnotationType(String str, int iTemplateCode){
		return isAnnotationType(str, getAnnotationSaveTypeName(iTemplateCode));
	}

	/**
	 * Check to see if passed string ([notetype]) corresponds to passed
	 * annotation type name - where type name is stripped of leading and trailing
	 * square brackets.
	 * @param incomingType - [type] format from text read in
	 * @param typeToCheck - type name without brackets
	 * @return true for a match false otherwise
	 */
	private static boolean isAnnotationType(String incomingType, String typeToCheck){
		final int iLen = incomingType.length();
		int i = 1;

		// Length check first: a match needs exactly the type name plus one character for each
		// bracket, so "[text]" only matches "text" when the lengths are 6 and 4.
		if (iLen != (typeToCheck.length()+2)){
			return false;
		}

		if (incomingType.charAt(0) != '['){
			return false;
		}

		int z=0;
		// Compares the type name character by character against the text between the brackets,
		// starting at index 1 of the incoming string.
		while (z<typeToCheck.length()){
			if (incomingType.charAt(i) != typeToCheck.charAt(z)){
				return false;
			}
			++i;
			++z;
		}
		// The closing bracket is checked last; the length test above guarantees index iLen-1 lies
		// just past the compared name.
		if (incomingType.charAt(iLen-1) != ']'){
			return false;
		}

		return true;
	}

	/**
	 * This method will allocate note ids to drawable annotations based on their zOrder attribute
	 * @param anos
	 * @param docId
	 */

	private static void reorderFilenetZOrder(jiAnnotations anos, String docId){

		// Get total annotation count
		final int totalAnnos = anos.getCount();
		// Pages are numbered from 1, so -1 means no annotations and the page loop below does not
		// run.
		int pageCount = -1;
		// Get last page number
		for (int i = 0 ; i < totalAnnos ; i++){
			final jiAnnotationItem curr = anos.getAnnotationAt(i);
			final int currPageNumber =  curr.getPageNumber(0);
			pageCount = (pageCount < currPageNumber)? currPageNumber:pageCount;
		}

		int lastNoteId = -1;

		boolean reAllocateZOrder = jiDocumentConfig.isSet(docId,jiDocumentConfig.FILENET_NOTEID_ZORDER_FIX);

		// Reset note-id counter here..
		if (reAllocateZOrder){
			// The per-document note id counter restarts at 1 before ids are reassigned.
			jiUtilSimple.setCurrentNoteId(docId, 1);
		}

		for (int i = 1;i <= pageCount;i++){

			// Gets the annotations and their page numbers in their zOrder sequence ..
			final Map<Integer, jiAnnotationItem> originalZOrder = anos.getAnnotationsFilenetZOrder(i, docId);

			final Iterator<Entry<Integer, jiAnnotationItem>> itOriginalZOrder = originalZOrder.entrySet().iterator();

			// for each page assign new note ids
			while (itOriginalZOrder.hasNext()){
				final Map.Entry<Integer,jiAnnotationItem> pairs = itOriginalZOrder.next();
				final jiAnnotationItem nego = pairs.getValue();
				if (nego.isDrawableType()){
					final int originalZ = nego.getOriginalZOrder();
					int newZ = originalZ;

					if (reAllocateZOrder){
						// No originalZ, get global note id > 0 and increment to produce 
						// sequential list of note ids
						if (originalZ == -1){
							if (lastNoteId == -1){
								lastNoteId = 1;
							}
						}else{
							// Set note id from highest listed original note id
							if (originalZ > lastNoteId){
								lastNoteId = originalZ;
							}
						}

						// Without reallocation, or if lastNoteId is still not positive, the
						// original z-order is kept as the note id.
						if (lastNoteId > 0){
							newZ = lastNoteId;
							lastNoteId++;
						}
					}
					// Always set note id
					nego.setNoteId(""+newZ);

					// The document counter only moves upward, keeping it at least as high as every
					// note id assigned.
					if (jiUtilSimple.getCurrentNoteId(docId) < newZ){
						jiUtilSimple.setCurrentNoteId(docId, newZ);
					}
				}
			}
		}
	}

	/**
	 * This method will set the display tool tip on the annotation.
	 * The tool tip may come from a substitution, custom tool tip, decode from hex or untranslated standard tool tip.
	 * <type> will be substituted for the localized annotation type name.
	 */


	public static void setFNToolTip(jiAnnotationItem anno, String toolTip, jiAnnotationParseHelper aph, String sOpTag){
		final String parentId = aph.getParentId();
		// Outside FileNet the tooltip is used as given, with no placeholder substitution.
		if (!aph.getDocumentConfig().isSet(jiDocumentConfig.FILENET)){
			anno.setToolTip(toolTip);
		}else{	
			// A "<type>" placeholder takes priority and is replaced by the localized annotation
			// type name.
			if (toolTip.indexOf("<type>") > -1){
				anno.setToolTip(jiUtilSimple.strReplace(toolTip, "<type>", getLocalizedBaseAnnotationType(anno.getType(), parentId)));
			}else if (aph.isAllowXML() && sOpTag != null){
				// With XML allowed and an operation tag present, the tooltip text is hex-decoded
				// before use as a custom tooltip.
				anno.setCustomToolTip(jiUtilSimple.decodeHex(toolTip,4));
			}else{
				anno.setCustomToolTip(toolTip);
			}			
		}
	}

	/**
	 * Method which pulls in line points from passed in string data
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return The resultant line defined by the points
	 */
	private final jiPolygon getAnnotLinePointParams(String[] sParamNames, String[] sParamValues, int iStart, boolean bSafeMode,int iIntSubstitutionLevel) {
		jiPolygon result = new jiPolygon();

		if (bSafeMode){
			// In safe mode a fixed diagonal line is returned instead of reading coordinates.
			result.addPoint(0, 0);
			result.addPoint(10000, 10000);
		}else{
			String sP1 = null, sP2 = null, sP3 = null, sP4 = null;
			sP1 = getAParam("x1", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			sP2 = getAParam("y1", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			sP3 = getAParam("x2", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			sP4 = getAParam("y2", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);

			result.addPoint(getIntParam(sP1, "x1", iIntSubstitutionLevel), getIntParam(sP2, "y1", iIntSubstitutionLevel));
			result.addPoint(getIntParam(sP3, "x2", iIntSubstitutionLevel), getIntParam(sP4, "y2", iIntSubstitutionLevel));

		}
		return result;
	}

	/**
	 * Method which pulls in rectangle dimensions from passed in string data
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return The resultant rectangle
	 */
	private final Rectangle getAnnotParams(String[] sParamNames, String[] sParamValues, int iStart, boolean bSafeMode,int iIntSubstitutionLevel, boolean zeroPos) {
		Rectangle result;

		if (bSafeMode){
			result = new Rectangle(0,0,10000,10000);
		}else{

			result = new Rectangle();

			final String x = getAParam("x", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			result.x = getIntParam(x, "x", iIntSubstitutionLevel);

			final String y = getAParam("y", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			result.y = getIntParam(y, "y", iIntSubstitutionLevel);

			final String w = getAParam("width", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			// A width expression is only accepted when zeroPos is set and x is 0, so an
			// image-sized width is allowed only for a rectangle anchored at the left edge.
			result.width = getIntParam(w, "width", iIntSubstitutionLevel, zeroPos && result.x == 0);

			final String h = getAParam("height", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			// Same rule for height: only accepted as an expression when zeroPos is set and y is 0.
			result.height = getIntParam(h, "height", iIntSubstitutionLevel, zeroPos && result.y == 0);
		}

		return result;
	}

	/**
	 * Method which pulls in points from passed in string data
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return The resultant Point
	 */
	private final Point getAnnotParams(String[] sParamNames, String[] sParamValues, int iStart, boolean bSafeMode,int iIntSubstitutionLevel) {
		Point result;

		if (bSafeMode){
			result = new Point(0,0);
		}else{
			final String x = getAParam("x", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			final int xVal = getIntParam(x, "x", iIntSubstitutionLevel);

			final String y = getAParam("y", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			final int yVal = getIntParam(y, "y", iIntSubstitutionLevel);

			result = new Point(xVal, yVal);
		}

		return result;
	}

	private final List<String> getAnnotPolyLines(String[] sParamNames, String[] sParamValues, int iStart,int iIntSubstitutionLevel) {
		final List<String> result = new ArrayList<String>();
		String sXi = null, sYi = null;
		int iIndex = 1;

		while (true) {
			//
			// Build X and Y parameter names
			sXi = "x" + iIndex;
			sYi = "y" + iIndex;
			//
			// Stop parsing when the X line is missing
			sXi = getFullLine(sXi, sParamNames, sParamValues, iStart + 1, false, false,iIntSubstitutionLevel);
			// Points are read as x1,y1, x2,y2 and so on; a missing X ends the list, and a missing
			// Y after an added X leaves that X unpaired.
			if (jiUtilSimple.isEmpty(sXi))
				break;
			else{
				result.add(sXi);
			}
			//
			// Stop parsing when the Y line is missing
			sYi = getFullLine(sYi, sParamNames, sParamValues, iStart + 1, false, false,iIntSubstitutionLevel);

			if (jiUtilSimple.isEmpty(sYi))
				break;
			else{
				result.add(sYi);
			}

			iIndex++;
		}
		return result;
	}

	private final List<String> getAnnotFPoints(String strCoords) {
		final List<String> result = new ArrayList<String>();

		try {
			final jiStringTokenizer st = new jiStringTokenizer(strCoords, " ");
			// Each point is formatted as x y (example below):
			// 19294.86 15540.22 23050 4384.6037 44503 3923.7759 22283 9296
			if (st.countTokens() > 0) {
				// Tokens alternate X then Y; an odd token count leaves a final X with no Y. For
				// "10 20 30 40" the output is X1 = 10, Y1 = 20, X2 = 30, Y2 = 40.
				boolean bOdd = true;
				int iPointNum = 1;
				while (st.hasMoreTokens()) {
					final String sToken = st.nextToken();
					if (bOdd){
						result.add("X" + iPointNum + " = " + sToken);
					}else{
						result.add("Y" + iPointNum + " = " + sToken);
						iPointNum++;
					}
					bOdd = !bOdd;
				}
			}
		}catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return result;
	}

	/**
	 * Method which pulls in custom properties from passed in string data
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return The custom property values found
	 */
	private final String[] getCustomProperties(String[] sParamNames, String[] sParamValues, int iStart,int iIntSubstitutionLevel) {
		final List<String> customProps = new ArrayList<String>();
		int iCurrStart = iStart;
		while (true) {
			final String strProp = getAParam("customproperty", sParamNames, sParamValues, iCurrStart + 1, false, true,iIntSubstitutionLevel);
			if (jiUtilSimple.isEmpty(strProp)){
				break;
			}
			customProps.add(strProp);
			// Continue searching after the last match so repeated customproperty lines are each
			// collected once instead of the first being found forever.
			iCurrStart = this.lastIndexChecked;
		}
		return customProps.toArray(new String[customProps.size()]);  // Get array of results
	}

	/**
	 * Method which pulls in security objects from passed in string data
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return A copy of the passed security with the filenet CE client app permissions initialised
	 */

	private final jiItemSecurity getFNcePermissions(String[] sParamNames, String[] sParamValues,
			int iStart,int iIntSubstitutionLevel, jiItemSecurity fnDefaultSecurity) {

		// Works on a copy, so the shared default security is not changed by per-annotation
		// permissions.
		final jiItemSecurity is = fnDefaultSecurity.getCopy();

		boolean bFNEdit = false;
		boolean bFNEditSecurity = false;
		boolean bFNDelete = false;
		//
		// Check fnEdit
		String strPerm = getAParam("fnedit", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
		// A missing fnedit means no edit; missing fneditsecurity and fndelete fall back to the
		// FileNet defaults.
		if (strPerm == null){
			bFNEdit = false;
		}else{
			bFNEdit = getBooleanParam(strPerm, "fnedit", iIntSubstitutionLevel);
		}

		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId,"fnedit = " + bFNEdit);
		}

		// Check fnEditSecurity
		strPerm = getAParam("fneditsecurity", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
		if (strPerm == null){
			bFNEditSecurity = jiItemPermission.fnDefaultEditSecurity;
		}else{
			bFNEditSecurity = getBooleanParam(strPerm, "fneditsecurity", iIntSubstitutionLevel);
		}

		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId,"fneditsecurity = " + bFNEditSecurity);
		}
		// Check fnDelete
		strPerm = getAParam("fndelete", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
		if (strPerm == null){
			bFNDelete = jiItemPermission.fnDefaultDelete;
		}else{
			bFNDelete = getBooleanParam(strPerm, "fndelete", iIntSubstitutionLevel);
		}

		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId,"fndelete = " + bFNDelete);
		}

		is.initialiseFNClientPermissions(bFNEdit, bFNEditSecurity, bFNDelete);
		return is;
	}

	/**
	 * Method which pulls in permission objects from passed in string data
	 * @param strPrefix   - prefix of the permission parameter names
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return The permissions read from the data
	 */

	private final jiItemPermission[] getFNcsPermissions(String strPrefix, String[] sParamNames, String[] sParamValues,
			int iStart, int iIntSubstitutionLevel) {

		final List<jiItemPermission> permissions = new ArrayList<jiItemPermission>();
		final String strPermissionId = strPrefix + "permissionid";
		final String strName = strPrefix + "permissionname";
		final String strPermType = strPrefix + "permissiontype";
		final String strPermLevel = strPrefix + "permissionlevel";

		String strId = "";
		String strPermissionName = "";
		String strType = "";
		String strPerm = "";
		int iCount = 0;

		int iCurrStart = iStart;
		while (true) {
			//
			// Get permission id
			strId = getAParam(strPermissionId, sParamNames, sParamValues, iCurrStart + 1, false, true,iIntSubstitutionLevel);
			if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId,strPermissionId + " = " + strId);
			}
			if (jiUtilSimple.isEmpty(strId)){
				break;
			}
			//
			// Get permission name
			strPermissionName = getAParam(strName, sParamNames, sParamValues, iCurrStart + 1, false, true,iIntSubstitutionLevel);
			if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId,strName + " = " + strPermissionName);
			}
			if (jiUtilSimple.isEmpty(strPermissionName)){
				break;
			}
			//
			// Get permission type
			strType = getAParam(strPermType, sParamNames, sParamValues, iCurrStart + 1, false, true,iIntSubstitutionLevel);
			if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId,strPermType + " = " + strType);
			}
			if (jiUtilSimple.isEmpty(strType)){
				break;
			}
			//
			// Get permission level
			strPerm = getAParam(strPermLevel, sParamNames, sParamValues, iCurrStart + 1, false, true,iIntSubstitutionLevel);
			if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId,strPermLevel + " = " + strPerm);
			}
			if (jiUtilSimple.isEmpty(strPerm)){
				break;
			}

			final jiItemPermission is = new jiItemPermission(strPermissionName, strId,
					getFnUserType(strType), strPerm, 0);
			// iCount is never incremented, so every complete permission group is added; the loop
			// ends at the first group missing an id, name, type or level.
			if (iCount == 0){   
				permissions.add(is);
				// Resume after the last matched line so the next permission group is read rather
				// than the same one again.
				iCurrStart = this.lastIndexChecked;
			}else{
				break;
			}
		}
		return permissions.toArray(new jiItemPermission[permissions.size()]);
	}

	/**
	 * Returns the whole line found for the named parameter.
	 * @param strParamName
	 * @param sParamNames
	 * @param sParamValues
	 * @param iStart
	 * @return the found line, or an empty string if the parameter is missing
	 */
	private final String getFullLine(String strParamName, String[] sParamNames, String[] sParamValues, int iStart, boolean bAllowEmpty, boolean bSearchBack, int iIntSubstitutionLevel) {
		final String strResult = getAParam(strParamName, sParamNames, sParamValues, iStart, bAllowEmpty, bSearchBack,iIntSubstitutionLevel);
		// Returns the whole source line stored by getAParam, not just the value, and only when a
		// value was found.
		return (!jiUtilSimple.isEmpty(strResult) ? strFoundLine : "");
	}

	private final jiPolygon getAnnotPoly(String[] sParamNames, String[] sParamValues, int iStart, boolean safeMode, int iIntSubstitutionLevel) 
	{
		final jiPolygon result = new jiPolygon();

		if (!safeMode){
			String sXVal = null, sYVal = null, sXi = null, sYi = null;
			int iIndex = 1;

			while (true) {
				//
				// Build X and Y parameter names
				sXi = "x" + iIndex;
				sYi = "y" + iIndex;
				sXVal = getAParam(sXi, sParamNames, sParamValues, iStart + 1, false, false,iIntSubstitutionLevel);
				sYVal = getAParam(sYi, sParamNames, sParamValues, iStart + 1, false, false,iIntSubstitutionLevel);
				// Stop parsing at the first missing X or Y point
				if (jiUtilSimple.isEmpty(sXVal) || jiUtilSimple.isEmpty(sYVal))
					break;

				result.addPoint(getIntParam(sXVal, sXi, iIntSubstitutionLevel), getIntParam(sYVal, sYi, iIntSubstitutionLevel));

				iIndex++;
			}
		}else{
			// In safe mode a fixed three-point placeholder polygon is returned so callers always
			// get a usable shape.
			result.addPoint(0, 0);
			result.addPoint(1, 1);
			result.addPoint(2, 2);
		}
		return result;
	}

	/**
	 * 	For skipping to the next [] block
	 */
	private int nextAnnot(String[] sParamNames, int offSet){
		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId, "Next annotation...");
		}

		int i = offSet;
		try {
			while (i < sParamNames.length) {
				final String strTest = jiUtilSimple.strTrim(sParamNames[i]);
				// Returns at a null entry; otherwise stops at the next line starting with "[", or
				// at the array length when none remains.
				if (strTest == null)
					return i;
				else if (strTest.startsWith("["))
					break;
				i++;
			}
		}catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return i;
	}

	private final static boolean isValidExpression(String expr){
		expr = jiBaseUtil.toLowerCase(expr);
		return ("<imagewidth>".equals(expr) || "<imageheight>".equals(expr));
	}

	private final int getIntParam(String sParam, String strError,
			int iIntSubstitutionLevel) {
		return getIntParam(sParam,strError,iIntSubstitutionLevel,false);
	}

	private final int getIntParam(String sParam, String strError,
			int iIntSubstitutionLevel, boolean allowNonNumericExpression) {
		int result = 0;
		// Once any parameter has failed, later parses skip work and return 0, so the first error
		// message recorded is the one kept.
		if (aError == null) {
			if (sParam != null) {
				// Do any substitution defined in annots file
				if (iIntSubstitutionLevel > 0 && subs != null) {
					sParam = performSubstitutions(subs,iIntSubstitutionLevel, sParam);
				}
				if (jiUtilSimple.isNumber(sParam)) {
					result = jiUtilSimple.parseInt(sParam, 0);
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, strError.toUpperCase() + " = " + result + " (" + sParam + ")");
					}
				}else if (allowNonNumericExpression && isValidExpression(sParam)){
					// Sentinel meaning the size is an expression such as <imagewidth> or
					// <imageheight>, to be resolved later instead of being a literal pixel value.
					result = -123123; // expression based size
				}else {
					aError = "Invalid " + strError.toUpperCase() + " parameter - numeric required"
					+", found '" + sParam + "'";
				}
			}
		}
		return result;
	}

	private final long getLongParam(String sParam, String strError,
			int iIntSubstitutionLevel) {
		long result = 0;
		if (aError == null) {
			if (sParam != null) {
				// Do any substitution defined in annots file
				if (iIntSubstitutionLevel > 0 && subs != null) {
					sParam = performSubstitutions(subs,iIntSubstitutionLevel, sParam);
				}
				if (jiUtilSimple.isNumber(sParam)) {
					result = jiUtilSimple.parseLong(sParam, 0L);
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, strError.toUpperCase() + " = " + result + " (" + sParam + ")");
					}
				} else {
					aError = "Invalid " + strError.toUpperCase() + " parameter - numeric required"
					+", found '" + sParam + "'";
				}
			}
		}
		return result;
	}

	private final double getDoubleParam(String sParam, String strError,  int iIntSubstitutionLevel) {
		// The default is 1, not 0, so a missing or failed double leaves a neutral factor rather
		// than zeroing the value.
		double result = 1;
		if (aError == null) {
			if (sParam != null) {
				// Do any substitution defined in annots file
				if (iIntSubstitutionLevel > 0 && subs != null) {
					sParam = performSubstitutions(subs,iIntSubstitutionLevel, sParam);
				}
				if (jiUtilSimple.isNumber(sParam)) {
					result = jiUtilSimple.parseDouble(sParam, 1.0);
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, strError.toUpperCase() + " = " + result + " (" + sParam + ")");
					}
				} else {
					aError = "Invalid " + strError.toUpperCase() + " parameter - numeric required";
				}
			}
		}
		return result;
	}

	private final boolean getBooleanParam(String sParam, String strError, int iStartIntSubstitutionLevel) {
		boolean result = false;
		if (aError == null) {
			if (sParam != null) {
				// Do any substitution defined in annots file
				if (iStartIntSubstitutionLevel > 0 && subs != null) {
					sParam = performSubstitutions(subs,iStartIntSubstitutionLevel, sParam);
				}
				if (jiUtilSimple.isNumber(sParam)) {
					final int ires = jiUtilSimple.parseInt(sParam, 0);
					// Any non-zero number counts as true, so "2" or "-1" enable the flag just like
					// "1".
					result = (ires != 0) ? true : false;
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, strError.toUpperCase() + " = " + ires + " (" + sParam + ")");
					}
				} else {
					aError = "Invalid " + strError.toUpperCase() + " parameter - numeric required - 0 or 1";
				}
			}
		}
		return result;
	}

	private final Dimension getDimensionParam(String sParam, String strError, int iStartIntSubstitutionLevel) {
		Dimension result = null;
		if (aError == null && sParam != null) {
			try{
				// Do any substitution defined in annots file
				if (iStartIntSubstitutionLevel > 0 && subs != null) {
					sParam = performSubstitutions(subs,iStartIntSubstitutionLevel, sParam);
				}
				// format should be width,height
				final int iDelim = sParam.indexOf(",");
				if (iDelim >= 0){
					// Each side falls back to 0 when it is not a number, so "abc,480" gives
					// Dimension(0, 480).
					final int width = jiUtilSimple.parseInt(sParam.substring(0,iDelim), 0);
					final int height = jiUtilSimple.parseInt(sParam.substring(iDelim+1), 0);
					result = new Dimension(width,height);
				}
			}catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
		return result;
	}
}
