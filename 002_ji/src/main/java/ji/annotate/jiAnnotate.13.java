package ji.annotate;
import java.util.List;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.image.jiImageHeader;
import ji.net.jiNetCache;
import ji.secure.jiItemPermission;
import ji.secure.jiItemSecurity;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;

@SuppressWarnings("unused")
public class jiAnnotate
{
	private final boolean userAdmin;
	private int rotation;
	private boolean invert;
	private int drawingAnnotation = -1;
	private int drawingPoint = -1;
	private boolean dragging;
	private boolean moving;
	private boolean drawingFreeHand;
	private int dragCount;
	private final String parentId;
	private final int fnSystem;

	boolean noteHasFocus;
	private jiPoint annotationStartingPoint;


    private static String annotationEncoding;
	/**
	* This method is responsible for drawing a move of an annotation. The movement
	* returned by this method is provided by the user by either clicking the mouse
	* or dragging the mouse. The rotation, width and height of the pixel space (the page),
	* and x,y location of the annotation mouse movement is used to determine the
	* points where the move of the annotation should occur.
	* @param header jiImageHeader - defines various aspect of the page
	* @param rotation int - the current page rotation
	* @param x int - the x position of the mouse on the page
	* @param y int - the y position of the mouse on the page
	* @param jiAnnotationItem item - the annotation being moved
	* @param document jiDocument - the document of the annotation
	* @param statusListener jiStatusListener - receives status messages
	* @return boolean - true || false
	*/
	public boolean drawAnnotationMove(jiImageHeader header, int rotation,
			int x, int y, jiAnnotationItem item,
			jiDocument document, jiStatusListener statusListener)
	{
		if (isBusy())
			return false;

		// free hand drawing works with the unadjusted position
		int rawX = x;
		int rawY = y;
		x = adjustedX (header, x, rotation);
		y = adjustedY (header, y, rotation);

		// dragging is cleared on every move. drawAnnotationDrag sets it back only after this call
		// returns.
		dragging = false;

		if (drawingPoint < 0)
		{
			return false;
		}
		// The delta check runs on the adjusted coordinates, after the rotation mapping.
		if (!isDeltaOK (x, y))
			return false;

		jiRectangle bnds = null;
		jiPoint p = null;

		moving = true;

		switch (item.getDrawType ())
		{
			default:
				return false;

			case 1 :
				if (drawingPoint == 0)
				{
					item.setRectangle (x, y, 1, 1);
					item.setOriginalX (x);
					item.setOriginalY (y);
				}
				else
				{
					bnds = item.getRectangle();
					switch (this.rotation)
					{
						default :
							if (y < item.getOriginalY())
							{
								bnds.height = item.getOriginalY() - y; 
								bnds.y = y;
							}
							else
								bnds.height = y - item.getOriginalY();
							if (x < item.getOriginalX())
							{
								bnds.width = item.getOriginalX() - x; 
								bnds.x = x;
							}
							else
								bnds.width = x - item.getOriginalX();
							// A zero-sized rectangle is widened to 1 so that the annotation keeps
							// a visible, selectable size.
							if (bnds.width == 0)
								bnds.width = 1; 
							if (bnds.height == 0)
								bnds.height = 1; 
							item.setRectangle(bnds.x, bnds.y, bnds.width, bnds.height);
							break;
					}
				}
				return true;

			case 2 :
				if (drawingPoint == 0)
				{
					item.setXY (x, y);
					item.setRadiusWH (1, 1);
				}
				else
				{
					p = item.getXY();
					// The mouse distance from the centre is used as the radius. A zero is raised
					// to 1 so the ellipse never collapses.
					long diameterX = Math.abs (x - p.x);
					long diameterY = Math.abs (y - p.y);
					if (diameterX == 0)
						diameterX = 1;
					if (diameterY == 0)
						diameterY = 1;
					// A radius that would reach past the left or top edge is cut to the distance
					// to pixel 1. For example, centre x 5 and mouse x 20 give 15, which is cut to
					// 4. These clamps run after the minimum of 1 is applied, so a centre sitting
					// on pixel 0 or 1 can still end up with a radius of 0 or less.
					if (p.x - diameterX < 1)
						diameterX = p.x - 1;
					// The ellipse is clamped so that it stays inside the page with a one-pixel
					// margin. For example, with renderWidth 100, centre x 90 and mouse x 120,
					// diameterX is first 30 and is then cut to 100 - 90 - 1 = 9.
					if (p.x + diameterX >= header.renderWidth)
						diameterX = header.renderWidth - p.x - 1;
					if (p.y - diameterY < 1)
						diameterY = p.y - 1;
					if (p.y + diameterY >= header.renderHeight)
						diameterY = header.renderHeight - p.y - 1;
					item.setRadiusWH (diameterX, diameterY);
				}
				return true;

			case 3:
			case 6:
				// Free-hand drawing uses the unrotated mouse position and gets both the passed
				// rotation and the stored one, so it can do its own mapping.
				if (drawingFreeHand)
				{
					return drawFreeHandPoint(header, rotation, rawX, rawY, item,
							this.rotation, invert, document, statusListener);
				}
				else
				if (drawingPoint == 0)
				{
					jiPolygon poly = item.getPolygon();
					int count = poly.getNumPoints();
					if (count > 0)
					{
						int[] xPoints = poly.getXPoints ();
						int[] yPoints = poly.getYPoints ();
						xPoints[0] = x;
						yPoints[0] = y;
						item.setNewPolygon (new jiPolygon (xPoints, yPoints, count));
					}
				}
				else
				if (drawingPoint > 0)
				{
					jiPolygon poly = item.getPolygon();
					int count = poly.getNumPoints();
					if (count > 0)
					{
						int[] xPoints = poly.getXPoints ();
						int[] yPoints = poly.getYPoints ();
						// drawingPoint is used directly as an index into the point arrays, so it
						// must be smaller than the polygon's point count.
						xPoints[drawingPoint] = x;
						yPoints[drawingPoint] = y;
						item.setNewPolygon (new jiPolygon (xPoints, yPoints, count));
						// The angle tooltip is only refreshed once the polygon has exactly three
						// points, that is, the vertex and two arms.
						if ((item.isAngle()) && (count == 3))
							item.setAngleToolTip(item.getAngleValue());
					}
				}
				return true;

			case 4:
			case 5:
				// The first point sets both ends to the same position. Later calls move only the
				// XY end, and XY2 stays fixed as the anchor.
				if (drawingPoint == 0)
				{
					item.setXY (x, y);
					item.setXY2 (x, y);
				}
				else
				{
					item.setXY (x, y);
				}
				if (item.isRuler())
					item.setRulerToolTip(item.getRulerValue());
				return true;

			

			case 7:
				if (item.isAllowTextRubberband())
				{
					p = item.getXY();
					
					// Width and height are taken before the corner is moved. For example, a corner
					// at (50,50) with the mouse at (30,70) gives width 20 and height 20. The
					// rectangle then becomes (30,50,20,20).
					long width = Math.abs(x-p.x);		// set up in case we need to draw down/to the right
					long height = Math.abs(y-p.y);
					// With this setting, width and height are measured from the point where
					// drawing began, not from the current corner. annotationStartingPoint must
					// therefore be set before a text rubberband starts, or the next line fails.
					if(jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) && (item.getType() == 7 )){
						jiPoint start = annotationStartingPoint;	// get the starting x/y so I can compare with current x/y
						width = Math.abs(x-start.x);
						height = Math.abs(y-start.y);
						
						// Which corner follows the cursor depends on both the document's stored
						// rotation and the current view rotation. The combination decides which
						// screen direction counts as "up/left" in page space. Any rotation pair
						// not listed leaves the corner where it is.
						if(document.getFullPageFullImageRotation() == 0)
						{
							if (x < start.x)
							{
								p.x = x; //if trying to draw up and/or to the left follow cursor
							}
							if (y < start.y)
							{
								p.y = y;
							}
						}
						else if(document.getFullPageFullImageRotation() == 90)
						{
							if(rotation == 0 || rotation == 1)
							{
								if (x < start.x)
								{
									p.x = x;
								}
								if (y > start.y)
								{
									p.y = y;
								}
							}
							else if(rotation == 2 || rotation == 3)
							{
								if (x < start.x)
								{
									p.x = x;
								}
								if (y < start.y)
								{
									p.y = y;
								}
							}
						}
						else if(document.getFullPageFullImageRotation() == 180)
						{
							if(rotation == 0)
							{
								if (x > start.x)
								{
									p.x = x;
								}
								if (y > start.y)
								{
									p.y = y;
								}
							}
							else if(rotation == 1)
							{
								if (x < start.x)
								{
									p.x = x;
								}
								if (y > start.y)
								{
									p.y = y;
								}
							}
							else if(rotation == 2 || rotation == 3)
							{
								if (x < start.x)
								{
									p.x = x;
								}
								if (y < start.y)
								{
									p.y = y;
								}
							}
						}
						else if(document.getFullPageFullImageRotation() == 270)
						{
							if(rotation == 0 || rotation == 2)
							{
								if (x > start.x)
								{
									p.x = x;
								}
								if (y < start.y)
								{
									p.y = y;
								}
							}
							else if(rotation == 1 || rotation == 3)
							{
								if (x < start.x)
								{
									p.x = x;
								}
								if (y < start.y)
								{
									p.y = y;
								}
							}
						}
					}
					else
					{
						if (x < p.x)
							p.x = x; //if trying to draw up and/or to the left follow cursor
						if (y < p.y)
							p.y = y;
					}

					item.setTextRectangle (new jiRectangle (p.x, p.y, width, height));
					return true;
				}
				break;
		}
		return false;
	}


	/**
	* This method is responsible for drawing a drag of an annotation. The action
	* returned by this method is provided by the user while dragging the mouse.
	* The rotation, width and height of the pixel space (the page), and x,y
	* location of the annotation drag is used to determine the points where the
	* move of the annotation should occur.
	* @param header jiImageHeader - defines various aspect of the page
	* @param rotation int - the current page rotation
	* @param int x - the x position of the drag
	* @param int y - the y position of the drag
	* @param jiAnnotationItem item - the annotation being dragged
	* @param document jiDocument - the document of the annotation
	* @param statusListener jiStatusListener - receives status messages
	* @return boolean - true || false
	*/
	public boolean drawAnnotationDrag (jiImageHeader header, int rotation, int x, int y, jiAnnotationItem item,
			jiDocument document, jiStatusListener statusListener)
	{
		if (isBusy())
			return false;
		
		if (drawingAnnotation < 0)
		{
			return false;
		}
		
		// dragCount counts consecutive drag calls and restarts whenever the previous call was not
		// part of a drag.
		if (!dragging)
			dragCount = 0;
		moving = false;
		boolean b = drawAnnotationMove (header, rotation, x, y, item, document, statusListener);
		dragCount++;
		// This must be set after the call, because drawAnnotationMove always clears dragging
		// first. Any later plain move call clears it again, so the next drag restarts dragCount at
		// 0.
		dragging = true;
		return b;
	}

	/**
	 * This method extracts an annotaion's id.
	 * @param item
	 * @return long
	 */
	public long getId(jiAnnotationItem item)
	{
		return item.getId();
	}

	/**
	 * This method extracts an annotation's reference polygon.
	 * @param item
	 * @return jiPolygon
	 */
	public jiPolygon getRefPoly(jiAnnotationItem item)
	{
		return item.getReferencePoly();
	}


	/**
	 * This method extracts an annotaion's bounding box.
	 * @param item
	 * @return jiRectangle
	 */
	public jiRectangle getBoundingBox(jiAnnotationItem item)
	{
		return item.getBoundingBox();
	}

	/**
	 * This method clears selected text of an annotation.
	 * return true if the selection were cleared.
	 * @param item
	 * @return boolean
	 */
	public boolean clearSelectedArea (jiAnnotationItem item)
	{
		return item.clearSelectedArea();
	}


	/**
	 * Calls endChar on text (type 7) annotations.
	 * @param item
	 */
	private void setMaxBarPos (jiAnnotationItem item)
	{
		// Only text annotations (type 7) have a text bar to end, so other types are ignored.
		if( item.getType () == 7 )
			item.endChar(false);
	}

	public final boolean isSaveable(jiAnnotationItem item)
	{
		return item.isSaveable();
	}

	/**
	 * This method sets the reference polygon of an annotation.
	 * @param item
	 * @param poly
	 */
	public void setReferencePoly(jiAnnotationItem item, jiPolygon poly)
	{
		item.setReferencePoly(poly);
	}

	/**
	 * This method extracts the reference width for this annotation
	 * @param item
	 * @return
	 */
	public double getReferenceSizeW(jiAnnotationItem item)
	{
		return item.getReferenceSizeW();
	}

	/**
	 * This method extracts the reference height for this annotation
	 * @param item
	 * @return
	 */
	public double getReferenceSizeH(jiAnnotationItem item)
	{
		return item.getReferenceSizeH();
	}

	/**
	 * Sets the reference width for this annotation
	 * @param item
	 * @param size
	 */
	public void setReferenceSizeW(jiAnnotationItem item, double size)
	{
		item.setReferenceSizeW(size);
	}

	/**
	 * Sets the reference height for this annotation
	 * @param item
	 * @param size
	 */
	public void setReferenceSizeH(jiAnnotationItem item, double size)
	{
		item.setReferenceSizeH(size);
	}
	// P8 Security Dialog-----------------

	// tracks whether a security dialog is currently open
	private boolean dialogVisible = false;
	public boolean isDialogVisible()
	{
		return dialogVisible;
	}

	/*
	 * Users and groups list used by the FileNET security dialog.
	 */
	protected jiFNSecurityUsers fnUserList;

	private final void releaseFNSecurityList() 
	{
		try
        {
	        if (fnUserList != null)
	        {
		        // The list's resources are released before the reference is dropped. Errors are
		        // logged, and the reference then stays set.
		        fnUserList.releaseResources();
		        	fnUserList = null;
	        }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
    }

	/**
	 * Loads the FileNET security users and groups list if it is not loaded yet.
	 * @param parent
	 * @param document
	 * @param statusListener
	 * @param configFile
	 * @return true if the list is loaded
	 */
	protected final boolean getFileNetUsersAndGroups(jiNetCache parent, jiDocument document,
			jiStatusListener statusListener, String configFile)
	{
		boolean bUsersGroupsLoaded = false;
		 try
		 {
			if (fnUserList == null)
			{
				fnUserList = new jiFNSecurityUsers(configFile);
			}
			 
			bUsersGroupsLoaded = fnUserList.isLoaded();
			// A list that exists but is not loaded is replaced by a fresh instance before loading.
			// A failed load releases it, leaving fnUserList null, so the next call tries again
			// from scratch.
			if (!bUsersGroupsLoaded)
			{
				fnUserList = new jiFNSecurityUsers(configFile);
				bUsersGroupsLoaded = fnUserList.load(document, statusListener, parent, annotationEncoding );
										
					  if(!fnUserList.isLoaded() || !bUsersGroupsLoaded)
					  {
						  releaseFNSecurityList();
					  }

			  }
		 }
	        catch (Exception e)
	        {
	            jiLogManager.handleException(configFile, e);
	            releaseFNSecurityList();
	        }
		// This returns false when loading throws, because the flag is only set by isLoaded or
		// load.
		return bUsersGroupsLoaded;
	}


	/**
	 * @param itemSecurity
	 * @return filenet system xml stored in an annotation object
	 */
	@SuppressWarnings("unchecked")
	private String getFilenetCeSecurityXML(jiItemSecurity itemSecurity)
	{
		String filenetCeSecurityXML = null;
		if (itemSecurity !=null)
		{	
			List<jiItemPermission> securityPermissions = itemSecurity.getSecurityPermissionsByPermissionType(0);
			if (securityPermissions!=null)
			{
				// More than one type 0 permission counts as ambiguous. In that case null is
				// returned, just as when there is none, and the count is only logged when tracing
				// is on.
				if (securityPermissions.size() > 1)
				{
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
					{
						jiLogManager.logText(parentId, "There are "+securityPermissions.size()+ " securityXML present. There should be just one");
					}
				}
				else if (securityPermissions.size() > 0)
				{
					String security = securityPermissions.get(0).name;
					if (security!=null)
					{
						filenetCeSecurityXML = security;
					}
				}
			}
		}			
		return filenetCeSecurityXML;
	}

	@SuppressWarnings("unchecked")
	private String getSecurityXML(jiItemSecurity itemSecurity)
	{
		String filenetCeSecurityXML = null;
		if (itemSecurity !=null)
		{	
			// The custom dialog keeps its data as the single permission of type 1, separate from
			// the type 0 FileNET CE entry.
			List<jiItemPermission> securityPermissions = itemSecurity.getSecurityPermissionsByPermissionType(1);
			if (securityPermissions!=null)
			{
				if (securityPermissions.size() > 1)
				{
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
					{
						jiLogManager.logText(parentId, "There are "+securityPermissions.size()+ " securityXML present. There should be just one");
					}
				}
				else if (securityPermissions.size() > 0)
				{
					String security = securityPermissions.get(0).name;
					if (security!=null)
					{
						filenetCeSecurityXML = security;
					}
				}
			}
		}			
		return filenetCeSecurityXML;
	}
	/**
	 * Edits the security of an annotation, using the FileNET, the default or
	 * the custom security dialog.
	 * @param item
	 * @param parent
	 * @param doc
	 * @param statusListener
	 * @param jobFile
	 * @return true if the security was changed
	 */
	public boolean editSecurity (jiAnnotationItem item, jiNetCache parent, jiDocument doc,
			jiStatusListener statusListener, String jobFile )
	{
		// FileNET documents bypass the password check and route to the CE or the CS/IS dialog,
		// depending on the system.
		if (doc.isFileNET())
		{
			if (jiUtil.isFilenetCESystem(fnSystem,jobFile))
			{
				return editFileNetCeSecurity(item, doc, jobFile);
			}
			else
			{
				return editFilenetCS_ISSecurity(item, parent, doc, statusListener, jobFile);
			}
		}
		boolean s = true;
		String pwOnSecurity;

		jiItemSecurity security = item.getItemSecurity();
        pwOnSecurity = security.getPasswordOnSecurity();
		// The password checked is the first non-empty one of: on-security, then modify, then
		// on-text (text annotations only). Administrators skip the lookup and are never blocked.
		if (jiUtil.isEmpty (pwOnSecurity) && !userAdmin)
			pwOnSecurity = security.getPasswordModify ();
		if (jiUtil.isEmpty (pwOnSecurity) && !userAdmin)
			if (item.getType() == 7)
				pwOnSecurity = security.getPasswordOnText();
		// Editing is refused only when a password exists, the security itself is protected, the
		// item is not a template, and the password is not yet known for this job file.
		if (!jiUtil.isEmpty (pwOnSecurity) && !userAdmin 
				&& security.isModifySecurity() 
				&& !item.isTemplate() && !jiUtil.isPasswordOK (pwOnSecurity, jobFile))
			s = false;
		if (s)
		{
			String securityDialogClassName = doc.getDocumentConfig().getStr(jiDocumentConfig.SECURITY_DIALOG_CLASS);
			// With no custom dialog class configured, the built-in dialog is used. Its result
			// counts only when the item reports its security as changed.
			if (jiUtil.isEmpty(securityDialogClassName))
			{
				showSecurityDialog (item, parent, doc, statusListener, jobFile, null);
				if (item.isItemSecurityChanged())
				{
					// remember the new passwords
					security = item.getItemSecurity();
					pwOnSecurity = security.getPasswordModify ();
					jiUtil.addPassword (pwOnSecurity, jobFile);
					pwOnSecurity = security.getPasswordOnSecurity ();
					jiUtil.addPassword (pwOnSecurity, jobFile);
					pwOnSecurity = security.getPasswordOnText ();
					jiUtil.addPassword (pwOnSecurity, jobFile);
					fireAnnotationUpdated (item);
					return true;
				}
			}
			else
			{
				return showCustomSecurityDialog(item, parent, doc, statusListener, jobFile);
			}
		}
		return false;
	}

	/*
	 * Security editing for FileNET systems other than CE
	 */
	private boolean editFilenetCS_ISSecurity(jiAnnotationItem item, jiNetCache parent, jiDocument doc, jiStatusListener l, String jobFile)
	{
		boolean retds = false;

		boolean isUsersAndGroupsLoaded = false;
        // Only system 0 loads FileNET users and groups. Every other system is treated as already
        // loaded.
        if (fnSystem == 0)
        {
        	isUsersAndGroupsLoaded = getFileNetUsersAndGroups(parent, doc, l, jobFile);
        }
        else
        {
        	isUsersAndGroupsLoaded = true;
        }
        
    	// When fnSystem is 0, the dialog needs a loaded user list. When fnSystem is 1, no list is
    	// needed. For any other value with no list, nothing is shown and false is returned.
    	if (fnUserList != null || fnSystem == 1)
        {
            if (isUsersAndGroupsLoaded)
            {
            	showSecurityDialog (item, parent, doc, l, jobFile, fnUserList);
            	if (item.isItemSecurityChanged())
                {
            		fireAnnotationUpdated(item);
            		retds = true;
        		}
            }
        }
        return retds;
	}
	
	/**
	 * @param annot
	 * @param doc
	 * @param jiJobFile
	 */
	private boolean editFileNetCeSecurity(jiAnnotationItem annot, jiDocument doc, String jiJobFile)
	{
	    boolean modified = false;
	    if (annot == null || doc == null)
        {
            // Both the item and the document are dereferenced below, so null is rejected up front.
            throw new IllegalArgumentException("Item or parent is null");
        }
	    			    
	    try
		{
		    String filenetCeSecurityXML = getFilenetCeSecurityXML(annot.getItemSecurity());

		    
		    ji.annotate.api.jiFNCeSecWrapper pSecurityDialog = jiUtil.getCeSecurityWrapper(jiJobFile, doc);
            if (pSecurityDialog != null)
			{
			
        		String securityURL 		= doc.getDocumentConfig().getStr(jiDocumentConfig.FN_SEC_URL);
        		String documentGuid 	= annot.getDocId();
        		String annotationGuid 	= annot.getFnAnnotatedId();
        		String xmlAfterEdit 	= null;
				// With no stored XML, the dialog starts from the annotation's FileNET id, so that
				// id is required. With stored XML, the existing XML is passed in instead.
				if (filenetCeSecurityXML==null)
				{
					if (annotationGuid==null)
					{
            			throw new IllegalArgumentException("fn_AnnotatedId paramater not set");						
					}
                    if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
                    {
                        jiLogManager.logText(jiJobFile, "Calling P8 Security dialog for annotation (no previous xml) - docID="+documentGuid +
                        " annotationID="+annotationGuid + " requestURL="+securityURL+" show:true");
                    }
					xmlAfterEdit = pSecurityDialog.editSecurity(documentGuid, annotationGuid, securityURL, true) ;
		    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
		    		{
		    			jiLogManager.logText(jiJobFile,"XML returned from security dialog:"+xmlAfterEdit);
		    		}
				}
				else
				{
                    if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
                    {
                        jiLogManager.logText(jiJobFile,"Calling P8 Security dialog for annotation (existing xml) - docID="+
                            documentGuid + " annotationID="+annotationGuid +
                            " requestURL="+securityURL+" xml:"+filenetCeSecurityXML);
                    }
					// an xml already exists for this annotation. Open annotation editor with xml
		    		xmlAfterEdit = pSecurityDialog.editSecurity(documentGuid, annotationGuid, securityURL, filenetCeSecurityXML);
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
					{
						jiLogManager.logText(jiJobFile,"XML returned from security dialog:"+xmlAfterEdit);
					}
				}					
				// A null result leaves the permissions untouched and counts as no change.
				// Otherwise the single type 0 permission is replaced, removing the old entry
				// before adding the new one.
				if (xmlAfterEdit != null)
				{
					if (filenetCeSecurityXML != null)
					{
						jiItemPermission oldPermission = new jiItemPermission(filenetCeSecurityXML, 0, 0);
						annot.getItemSecurity().removeSecurityPermission(oldPermission);
					}
					jiItemPermission newPermission = new jiItemPermission(xmlAfterEdit, 0, 0);
					annot.getItemSecurity().addSecurityPermission(newPermission);
					modified = true;
				}
				
				try
				{
					// A failure while releasing the wrapper is only logged and does not undo a
					// change already applied.
					pSecurityDialog.releaseResources();
					pSecurityDialog = null;
				}
				catch (Exception ee)
				{
		    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
		    		{
		    			jiLogManager.logText(jiJobFile,"Failed during call to clean up Ce Security library" );
		    		}
				}
			}				
		} 
		catch (Exception e)
		{
			e.printStackTrace();
    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
    		{
    			jiLogManager.logText(jiJobFile,"Failed during call to Filenet Ce Security library" );
    		}
		}
		return modified;
	}

	
	private void showSecurityDialog(jiAnnotationItem annot, jiNetCache parent, jiDocument doc, jiStatusListener l, 
        String jobFile, jiFNSecurityUsers security)
	{		
	}
	
	/**
	 * Shows our custom (extensible) security dialog via wrapper
	 * @param annot
	 * @param parent
	 * @param doc
	 * @param l
	 * @param jobFile
	 * @return
	 */
	private boolean showCustomSecurityDialog(jiAnnotationItem annot, jiNetCache parent, jiDocument doc, jiStatusListener l, 
	    String jobFile)
	{
		boolean retds = false;
		
	    if (annot == null || doc == null)
    	{
            throw new IllegalArgumentException("Item or parent is null");
        }		
	    			    
	    try
		{
	    	String customSecurityXML = this.getSecurityXML(annot.getItemSecurity());

		
		    jiSecurityDialogWrapper pSecurityDialog = getSecurityWrapper(jobFile, doc);
            if (pSecurityDialog != null)
			{
				String customSecurityURL = doc.getStr(jiDocumentConfig.ANNOTATION_SECURITY_DIALOG_DATA_STRING);

        		// The page URL of the annotation's page stands in as the document id, and the
        		// label as the annotation id.
        		String docID = doc.getPageURL0Based(annot.getPageNumber(-1));
        		String annotationGuid 	= annot.getLabel();
        		String xmlAfterEdit 	= null;
				if (customSecurityXML==null)
				{          
                    if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
                    {
                        jiLogManager.logText(jobFile, "Calling Custom Security dialog for annotation (no previous text) - docID="+docID +
                        " annotationID="+annotationGuid + " requestURL="+customSecurityURL+" show:true");
                    }
					xmlAfterEdit = pSecurityDialog.editSecurity(docID, annotationGuid, customSecurityURL, true) ;
		    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
		    		{
		    			jiLogManager.logText(jobFile,"XML returned from security dialog:"+xmlAfterEdit);
		    		}
				}
				else
				{
                    if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
                    {
                        jiLogManager.logText(jobFile,"Calling P8 Security dialog for annotation (existing xml) - docID="+
                            docID + " annotationID="+annotationGuid +
                            " requestURL="+customSecurityURL+" xml:"+customSecurityXML);
                    }
					// an xml already exists for this annotation. Open annotation editor with xml
		    		xmlAfterEdit = pSecurityDialog.editSecurity(docID, annotationGuid, customSecurityURL, customSecurityXML);
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
					{
						jiLogManager.logText(jobFile,"Text returned from security dialog:"+xmlAfterEdit);
					}
				}

				// The custom dialog counts as changed only when it returns text that differs from
				// the stored text. Returning identical text leaves the permissions and the result
				// unchanged.
				retds = xmlAfterEdit != null;
				if (retds && customSecurityXML!=null)
					retds = !xmlAfterEdit.equals(customSecurityXML);
				if (retds)
				{
					if (customSecurityXML != null)
					{
						jiItemPermission oldPermission = new jiItemPermission(customSecurityXML, 1, 0);
						annot.getItemSecurity().removeSecurityPermission(oldPermission);
					}
					jiItemPermission newPermission = new jiItemPermission(xmlAfterEdit, 1, 0);
					annot.getItemSecurity().addSecurityPermission(newPermission);
				}
				
				try
				{
					pSecurityDialog.releaseResources();
					pSecurityDialog = null;
				}
				catch (Exception ee)
				{
		    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
		    		{
		    			jiLogManager.logText(jobFile,"Failed during call to clean up Custom Security library" );
		    		}
				}
			}
			
									
		} 
		catch (Exception e)
		{
			e.printStackTrace();
    		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT))
    		{
    			jiLogManager.logText(jobFile,"Failed during call to Custom Security library" );
    		}
		}
		return retds;
	}

	private final void cancelSecurityDialog()
	{
	}

	/**
	* hasFocus - whether a note has the focus
	* @return boolean
	*/
   public final boolean hasFocus ()
   {
	   return noteHasFocus;
   }

}//___________________________________________________________ END_OF_CLASS
