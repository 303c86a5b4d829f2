/*
 * Keeps the state for starting, repeating and ending annotation drawing on a jiDocument's inner
 * document. A caller first records the command id with startAnnotationId and then calls
 * handleAnnotationControl. That method compares the id, the defaults and the resource with the
 * last start, and either starts a new annotation or treats the press as a toggle off. A start runs
 * startAnnotationAction at once or on a worker thread held in startAThread. startAnnotationAction
 * resolves colors and fonts, saves them in the last* fields and asks the document to start.
 * reStartAnnotation replays the saved values, and endAnnotation clears them.
 */
package ji.document;

import java.awt.Color;
import java.awt.Point;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationItemDefaults;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.font.jiFontListItem;
import ji.font.jiFontUtils;
import ji.font.jiFontUtilsBase;
import ji.util.jiActionParameterLookup;
import ji.util.jiConfig;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiDocAnnotation {

    // List of all commands that start an annotation type
    public final static String annotationTypeCmds[] =
        {
            "annarrow",
            "annline",
            "anntext",
            "anntext2",
            "annnote",
            "annhighlight",
            "annhyperlink",
            "annhighlightpoly",
            "annrectangle",
            "annsquare",
            "annredact",
            "annredactpoly",
            "annpoly",
            "annpolyopen",
            "annoval",
            "anncircle",
            "annfreehand",
            "annstamp",
            "annruler",
            "annangle"
         };
    /**
     * Command id recorded by startAnnotationId. It is compared with lastStartingAnnotationId to
     * tell a repeated press of the same command from a new one, and it is used to look up the
     * annotation type name for default colors.
     */
    String startingAnnotationId = ""; 

    /**
     * Set to null by releaseResources; the start, end and restart paths dereference it, so they
     * cannot run after release.
     */
    jiDocument image = null;
    /**
     * Used as the id for configuration checks, logging and thread creation.
     */
    String parentId = null;
    /**
     * Worker started by startAnnotation or reStartAnnotation; waitForLastAThread polls it before a
     * new worker replaces it.
     */
    jiThread startAThread = null;

    // last values for re-running annotation start
    int lastAnnType = -1;
    Color lastAnnColor = null;
    Color lastAnnFillColor = null;
    Point lastAnnPoint = null;
    int lastFontRotation = 0;
    jiFontListItem lastFontType = null;
    int lastFontSize = -1;
    /**
     * Holds the object returned by getCopy rather than the caller's defaults object.
     */
    jiAnnotationItemDefaults lastAnnDefaults = null;
    String lastAnnResource = null;
    String lastpwMod = null;
    String lastpwSec = null;
    String lastpwText = null;
    String lastStartingAnnotationId = ""; // id of the annotation command last started

    public jiDocAnnotation (jiDocument image, String id) {    	
    	this.image = image;
    	parentId = id;
    }
    
    public final void releaseResources() {
    	image = null;
    }

    final public void endAnnotation() {
        endAnnotation(true);
    }

    /**
     * Always clears the saved start values, so reStartAnnotation does nothing afterwards. The
     * document's own annotation is ended only when endDocument is true and the document exists,
     * and exceptions are logged, not thrown.
     */
    final public void endAnnotation(boolean endDocument) {
        try {
            clearLastValues();
            if (endDocument) {
                if (image.document != null) {
                    image.document.endAnnotation();
                }
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex); 
        }
    }

    private final void clearLastValues() {
        lastAnnType = -1;
        lastAnnResource = null;
        lastAnnColor = null;
        lastAnnFillColor = null;
        lastAnnPoint = null;
        lastFontRotation = 0;
        lastFontType = null;
        lastFontSize = -1;
        lastpwMod = null;
        lastpwSec = null;
        lastpwText = null;
        lastAnnDefaults = null;
        lastStartingAnnotationId = "";
    }

    /**
     * Only records the command id for the next handleAnnotationControl call and always returns
     * null. It must be called before that call, or the repeat check compares an old id.
     */
    final public Point startAnnotationId (String startingCmd, Point startPoint) {
        startingAnnotationId = startingCmd;
        return null;
    }


    /**
     * Starts the annotation immediately, with no font settings and no resource.
     */
    final public void handleAnnotationControl (
        int annType, Color color, Color fillColor,
                           Point point,
                           int buttonFlags,
        String pwMod, String pwSec, String pwText,
        jiAnnotationItemDefaults defaults) {
        
        // Fixed choices: runNow is true, rotation is 0, the font and size are left for
        // startAnnotationAction to pick, there is no resource, and emptyResourceOk is false.
        handleAnnotationControl(annType, color, fillColor,
          point, true, buttonFlags,
        0, null, -1, 
        pwMod, pwSec, pwText, defaults, null, false);    
    }
    /**
     * Example: pressing "annline" after a clear compares it with an empty last id, so any annType
     * of 0 or more forces a start and the id is saved. Pressing it again with equal defaults and
     * no resource leaves the flag false, so the saved values are cleared and sustain is turned
     * off. A third press starts again.
     */
    final public void handleAnnotationControl (
        int annType, Color color, Color fillColor,
                           Point point, boolean runNow, 
                           int buttonFlags, 
                           int fontRotation,
        jiFontListItem fontType, int fontSize,
        String pwMod, String pwSec, String pwText,
        jiAnnotationItemDefaults defaults, String annResource,
        boolean emptyResourceOk) {

        // Waits before reading or changing the document's annotation state.
        image.document.waitUntilNotBusy();

        boolean forceAnnotRestart = false;

        // When emptyResourceOk is true, the else branch resets the flag to false, which also
        // cancels a restart asked for by differing defaults.
        if (startingAnnotationId.equals(lastStartingAnnotationId)) {
            // same annotation command as the last one started
            forceAnnotRestart = false;

            // force an annot restart whenever there is a difference in last defaults
            if (defaultsDiffer(lastAnnDefaults, defaults)) {
                 forceAnnotRestart = true;
            }
            if ((lastAnnResource != null) &&
                !lastAnnResource.equals(annResource) &&
                !emptyResourceOk) {
                // have changed resource
                forceAnnotRestart = true;
            } else if (emptyResourceOk) {
            	forceAnnotRestart = false;
            }
        } else {
            // A different command starts any type from 0 up; -1 never starts.
            if (annType > -1) {
                forceAnnotRestart = true;
            }
        }
        // Type 0 skips this step, so it starts without ending the current annotation or applying
        // the defaults. endAnnotation also resets lastStartingAnnotationId, which is why that
        // field is set again only after this point.
        if (annType > 0) {
        	// end the current annotation and apply the new defaults
            endAnnotation();
            image.document.waitUntilNotBusy();
            image.document.setItemDefaults(defaults);
        }

        if (forceAnnotRestart) {
        	// Sustain is decided before the start, from the same button flags.
        	processSustain(annType, buttonFlags);
            lastStartingAnnotationId = startingAnnotationId;

            startAnnotation(annType, color, fillColor,
                        point, runNow, fontRotation, 
            fontType, fontSize, pwMod, pwSec, 
            pwText, defaults, annResource, buttonFlags, emptyResourceOk);

        } else {
            // Clearing also empties lastStartingAnnotationId, so the next press of the same
            // command counts as new and starts again.
            clearLastValues();
            image.document.setSustainAnnotation(false);
        } // end if annot button same as last one pressed or forceAnnotRestart
    } // end handleAnnotationControl

    /**
     * With ALLOW_STICKY_ANNOTATIONS_NO_RIGHT_MOUSE off, this only ever turns sustain on and
     * otherwise leaves the earlier setting in place. With it on, sustain is set explicitly either
     * way.
     */
    private void processSustain(int annType, int buttonFlags) {

        boolean sustainAnnotation = true;

        if (jiConfig.isSet(
              jiConfig.STICKY_AND_SELECTION_ANNOTATION_INTERACTION,
              parentId)) {
            // annotation type 15 is not sustained with this setting
            sustainAnnotation = (annType != jiAnnotationItem.SELECT);
        }

        if (sustainAnnotation) {
            if (!jiConfig.isSet(
                  jiConfig.ALLOW_STICKY_ANNOTATIONS_NO_RIGHT_MOUSE,
                  parentId)) {
                // Example: buttonFlags 12 has both bit 8 and bit 4 set, so sustain turns on only
                // if the right-button setting is on, whatever the sticky setting.
                if ((((buttonFlags & 8) > 0)
                  || ((buttonFlags & 4) > 0)
                  || image.isSet(jiConfig.ANNOTATIONS_STICKY)) &&
                  jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS,
                  parentId)) {
                    image.document.setSustainAnnotation(true);
                }
            } else {
                boolean sustain = false;
                // Cases are tried in order. Example: buttonFlags 0x10 without sticky matches no
                // case, because 0x10 has neither bit 8 nor bit 4 and is not 0, so sustain is set
                // false.
                if (((buttonFlags & 0x10) > 0) &&
                    (image.isSet(jiConfig.ANNOTATIONS_STICKY))) {
                    sustain = true;
                } else if (((buttonFlags & 8) > 0) ||
                             ((buttonFlags & 4) > 0)) {
                    sustain =
                      jiConfig.isSet(jiConfig.MOUSE_RIGHT_BUTTON_ON_BUTTONS,
                                     parentId);
                } else if ((buttonFlags == 0) &&
                             (image.isSet(jiConfig.ANNOTATIONS_STICKY))) {
                    sustain = true;
                }
                image.document.setSustainAnnotation(sustain);
            }
        }
    }

    /**
     * Treats two nulls as equal and one null as different; otherwise the result comes from the
     * defaults class's equals.
     */
    private boolean defaultsDiffer(jiAnnotationItemDefaults last, 
        jiAnnotationItemDefaults current) {
        boolean ret = false;
        if ((last == null) && (current != null)) {
            ret = true;
        } else if ((current == null) && (last != null)) {
            ret = true;
        } else if ((current == null) && (last == null)) {
            ret = false;
        } else {
            // both defaults are non null, compare contents
            ret = !(current.equals(last));
        }
        return ret;
    }

    final private void startAnnotation(
        int annType, Color color, Color fillColor,
                         Point point, boolean runNow,
                                 int fontRotation,
      jiFontListItem fontType, int fontSize, String pwMod, String pwSec, String pwText,
      jiAnnotationItemDefaults defaults, String annResource,
      int buttonFlags, boolean emptyResourceOk)
  {        
      // Nothing starts while the document is open in a new window, and the saved values are left
      // unchanged.
      if(!image.docOpenInNewWindow()) {
    	  if (runNow) {
    		  startAnnotationAction(annType, color, fillColor, point, 
    				  fontRotation, fontType, fontSize, pwMod, pwSec, 
    				  pwText, defaults, annResource, buttonFlags, emptyResourceOk);
    	  } else {
    		  // The wait is bounded, so a previous worker may still be running when the new one
    		  // starts.
    		  waitForLastAThread();
    		  // The worker carries no button flags: jiAnnThread.run passes 0 and emptyResourceOk
    		  // false.
    		  startAThread = jiThreadFactory.createAndStart(parentId,
                      new jiAnnThread(annType, color, fillColor, point, 
                    		  fontRotation, fontType, fontSize, pwMod, pwSec, 
                    		  pwText, defaults, annResource));        		  
    	  }
      }
  }
  
    /**
     * Does nothing until a start has saved values since the last clear. The saved font type and
     * size are the values passed in, not the resolved ones, so a null font or a -1 size is
     * resolved again. Errors are printed rather than logged.
     */
    public final void reStartAnnotation () {
        try {
            if (lastAnnType >= 0) {
                waitForLastAThread();
                image.document.setItemDefaults(lastAnnDefaults);
                // start the annotation again in its own thread
                startAThread = jiThreadFactory.createAndStart(parentId,
                        new jiAnnThread(lastAnnType, lastAnnColor, 
                        		lastAnnFillColor, lastAnnPoint, 
                        		lastFontRotation, lastFontType, lastFontSize, 
                        		lastpwMod, lastpwSec, lastpwText, 
                        		lastAnnDefaults, lastAnnResource));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Polls at most 3000 times, calling jiBaseUtil.sleep each time. It returns when the worker
     * ends or the count runs out, whichever comes first.
     */
    public final void waitForLastAThread () {
        try {
            if (startAThread != null) {
	  	  		// allow some time for previous annot to start
	  	  		int loopcount = 30*100;
	  	  		while ((loopcount > 0) && startAThread.isAlive()) {
	  	            jiBaseUtil.sleep(10, 5, parentId);
	  	            loopcount--;
	  	  		}
            }
        } catch (Exception ex) {
            jiLogManager.handleException(parentId, ex);
        }
    }
 
    /**
     * Snapshot of one start request so it can run on a worker thread.
     */
    class jiAnnThread implements Runnable {
      int annType = -1;
      Color color = null;
      Color fillColor = null;
      Point point = null;
      int fontRotation = 0;
      jiFontListItem fontType = null;
      int fontSize = -1;
      String pwMod = null;
      String pwSec = null;
      String pwText = null;
      jiAnnotationItemDefaults annDefaults = null;
      String annResource = null;

      public jiAnnThread(int annType, Color color, Color fillColor,
                              Point point, int fontRotation,
                     jiFontListItem fontType, int fontSize, String pwMod,
        String pwSec, String pwText, jiAnnotationItemDefaults annDefaults,
        String annResource) {
          this.annType = annType;
          this.color = color;
          this.fillColor = fillColor;
          this.point = point;
          this.fontRotation = fontRotation;
          this.fontType = fontType;
          this.fontSize = fontSize;
          this.pwMod = pwMod;
          this.pwSec = pwSec;
          this.pwText = pwText;
          this.annDefaults = annDefaults;
          this.annResource = annResource;
      }

      @Override
      public void run() {
          try {
              startAnnotationAction(annType, color, fillColor,
                              point, fontRotation,
                     fontType, fontSize, pwMod,
        pwSec, pwText, annDefaults,
        annResource, 0, false); 
          } catch (Exception ex) {
              jiLogManager.handleException(parentId, ex);
          } finally {
              // Cleared in finally so that, even after a failed start, later calls to
              // waitForLastAThread return at once.
              startAThread = null;
          }
      }
    }
    

    /**
     * Success or failure is handled here rather than returned. ret stays false when the document
     * is missing, opened in a new window, not editable for annotations or not an annotation
     * editor, and that leads to the failure path at the end.
     */
    final private void startAnnotationAction (
        int annType, Color color, Color fillColor,
                         Point point, 
                                 int fontRotation,
      jiFontListItem fontType, int fontSize, String pwMod, String pwSec, String pwText,
      jiAnnotationItemDefaults defaults, String annResource,
      int buttonFlags, boolean emptyResourceOk)
  {        
      boolean ret = false;
      
      if ((image.document != null) && (!image.docOpenInNewWindow()) && image.isAnnotateEditAllowed()
          && image.document.isAnnotationEditor()) {
            image.setDocMagnifierNoPrefs(false);
            
            // Looks through color lookup list for anything that matches the annotation we are starting and changes the color for that
	      	boolean doneLineColor = false;
	      	boolean doneFillColor = false;
	      	
      		// Color precedence: colors set in defaults win, then a resource-name match, then the
      		// annotation type name. Each later source fills only a color not yet chosen.
      		if (defaults != null) {
   				if (defaults.color != null) {
   					color = defaults.color;
   					doneLineColor = true;
   				}   			
   				if (defaults.fillColor != null) {
   					fillColor = defaults.fillColor;
   					doneFillColor = true;
   				}   			
      		}
	      	if (annResource != null) {	      	
		      	if (!doneLineColor && (image.annotationDefaultLineColors != null)) {
					Iterator<Map.Entry<String, Color>> iterator = image.annotationDefaultLineColors.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Color> entry = iterator.next();
						String key = entry.getKey();
						// Example: the resource "Approved_Stamp" matches the key "stamp", since
						// both are lower-cased and the key only has to appear inside the resource.
						// The first matching entry in the map's iteration order wins and ends the
						// search, even when its value is null.
						if (annResource.toLowerCase().indexOf(key.toLowerCase()) >= 0) {
							color = entry.getValue();
							if (color != null) {
								if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ANNOTATION_LIMITED_COLORS)) {
									color = jiUtil.getLimitedColor(color);
								}
							}
					      	doneLineColor = true;
							break;
						}
					}
		      	}
		     
		      	if (!doneFillColor && (image.annotationDefaultFillColors != null)) {
					Iterator<Map.Entry<String, Color>> iteratorFill = image.annotationDefaultFillColors.entrySet().iterator();
					while (iteratorFill.hasNext()) {
						Map.Entry<String, Color> entry = iteratorFill.next();
						String key = entry.getKey();
						if (annResource.toLowerCase().indexOf(key.toLowerCase()) >= 0) {
							fillColor = entry.getValue();
							if (fillColor != null) {
								if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ANNOTATION_LIMITED_COLORS)) {
									fillColor = jiUtil.getLimitedColor(fillColor);
								}
							}
					      	doneFillColor = true;
							break;
						}
					}
		       	}
	      	}
	     
            // Looks through color lookup list for the type of annotation we are starting and changes the color for that
	        String typeOfAnnotation = jiActionParameterLookup.lookupAnnotTypeNameFromCmdName(startingAnnotationId, parentId, false);
	        if (typeOfAnnotation == null) {
	        	typeOfAnnotation = jiAnnotationItem.getJavascriptAnnotationTypeName(annType);
	        }	     
	      	if (typeOfAnnotation != null) {
		      	// Locale.ENGLISH keeps the lower-cased key the same under any default locale.
		      	String annType2lc = typeOfAnnotation.toLowerCase(Locale.ENGLISH);
	
		        // Here the type name must equal a key exactly, a null value keeps the current
		        // color, and no limited-color mapping is applied.
		        if (!doneLineColor && (image.annotationDefaultLineColors != null)) {
		      		Color newColor = image.annotationDefaultLineColors.get(annType2lc);
		      		if (newColor != null) {
		      			color = newColor;
		      		}
		        }
	
		        if (!doneFillColor && (image.annotationDefaultFillColors != null)) {
		      		Color newColor = image.annotationDefaultFillColors.get(annType2lc);
		      		if (newColor != null) {
		      			fillColor = newColor;
		      		}
		        }
	      	} 

            // use the start font and size when none were passed in
            jiFontListItem lastfontType = fontType; 
            if (lastfontType == null) {
                lastfontType = 
                    jiFontUtils.
                        getStartFont(
                            image.isText(), image.isFileNET());
            } 
            int lastfontSize = fontSize;
            if (lastfontSize == -1) {
            	lastfontSize = 
                    jiFontUtilsBase.getStartFontSize(image.isText(),
                                                     image.isFileNET());
            }
            // Writes the resolved colors back into the caller's defaults object. Its font and
            // height, when set, replace the resolved font and size.
            if (defaults != null) {
                // defaults override the values passed in
                defaults.color = color;
                defaults.fillColor = fillColor;
                if (defaults.fontType != null) {
                    lastfontType = defaults.fontType;
                }
                if (defaults.fontHeight != -1) {
                    lastfontSize = defaults.fontHeight;
                }
            }

            // The values are saved before the start, so a failed start is cleared by endAnnotation
            // below. lastAnnDefaults changes only when defaults is non-null.
            lastAnnType = annType;
            lastAnnResource = annResource;
            lastAnnPoint = point;
            lastFontRotation = fontRotation;
            lastFontType = fontType;
            lastFontSize = fontSize;
            lastpwMod = pwMod;
            lastpwSec = pwSec;
            lastpwText = pwText;
            lastAnnColor = color;
            lastAnnFillColor = fillColor;
            if (defaults != null) {
                lastAnnDefaults = defaults.getCopy();
            }
            // A stamp with no resource ends here as a success, with the saved values cleared and
            // nothing started. Only stamps pass fontRotation; the other types pass 0.
            if (annType == jiAnnotationItem.STAMP) {
                if (annResource == null) {
                    clearLastValues();
                    ret = true; // start just returns
                } else {
                    ret =
                            image.document.startAnnotation (
                              annType, color, 
                              fillColor, 
                              annResource,
                              lastfontType,
                              lastfontSize,
                              fontRotation,
                              pwMod, pwSec, pwText,
                                defaults);
                }
            } else if (annType == jiAnnotationItem.REDACT) {
                // A redaction never passes its resource, and without emptyResourceOk a null
                // resource still starts it.
                if (emptyResourceOk && (annResource == null)) {
                    // nothing to start without a resource
                    ret = true;
                    clearLastValues();
                } else {
                    // When restore is kept, the copy is made once and then reused while
                    // annotationCopy is set; stamps skip this step.
                    if (image.isMaintainRestore()) {
                        // create copy of file in case stuck with exit
                        if (image.annotationCopy == null) {
                            image.initAnnotCopy();
                        }
                    }                           
                    ret =
                            image.document.startAnnotation (
                              annType, color, 
                              fillColor, 
                              null,
                              lastfontType,
                              lastfontSize,
                              0, 
                              pwMod, pwSec, pwText,
                                defaults);
                }
            } else {
                if (image.isMaintainRestore()) {
                    // create copy of file in case stuck with exit
                    if (image.annotationCopy == null) {
                        image.initAnnotCopy();
                    }
                }
                ret =
                  image.document.startAnnotation (
                    annType, color, 
                    fillColor, 
                    annResource,
                    lastfontType,
                    lastfontSize,
                    0, 
                    pwMod, pwSec, pwText,
                      defaults);
            }
      }
        
      // Any failure, including failed preconditions, clears the saved state and ends the
      // document's annotation, then redraws.
      if (!ret) {
          if (jiLogManager.isTrace(
                jiLogManager.TraceParameter.TRACE_ANNOT)) {
              jiLogManager.logText(parentId, "Failure starting "+annType); 
          }
          endAnnotation(); // must remove current state if failed
          image.showDrawAnnotation();
      }
    }
    
    /**
     * Always returns false.
     */
    public final boolean isSaveBurnModeSetToBurn () {
    	return false;    	
    }
    
    /**
     * Returns an empty string after any clear.
     */
    public String getAnnotationId() {  
    	return lastStartingAnnotationId;
    }
    


}
