package ji.image;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import ji.annotate.jiAnnotations;
import ji.document.jiDocument;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.util.jiConfig;
import ji.util.jiSystemInfoUtil;
import ji.util.jiUtil;
import ji.util.jiUtilSimple;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

	/**
	 *  A class for handling pages of an image.
	 */
	public class jiImageHandler
                   extends jiPanel
                   implements AdjustmentListener, jiStatusListener, ActionListener,
                              jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler,
                              ImageGetter {

		/**
		 * The cursor fields are static, so the saved cursor and the restore switch are shared by
		 * every handler instance.
		 */
		private static final Cursor cursorBusy = new Cursor(Cursor.WAIT_CURSOR);
		private static final Cursor cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);
		private static Cursor oldCursor;
		private static Cursor restoredCursor;
		private static boolean restoreCursorEnabled  = true;
		private jiFilter fileFilter;
		private jiImageHeader imageHeader;
		private int page;
		private int flip;
		private boolean allowAnnotRedraw = true;
		private boolean clearImageArea = true;
		private boolean allowHeaderTagsRotation = true;

		private boolean clearStatesEnabled = true;

		/* jiStatusListeners */
		private Set<jiStatusListener> jiStatusListeners;
		private boolean setScrollValue = true;
		private boolean addScrollAllowed = true;
		private final jiDocument parent;
		private boolean showStatusEnabled = true;
		private int numPages;
		private boolean thumbnail;
		private boolean annotImageOverlay;
		private boolean usingDefaultCursor;

		/**
		 *  the current transform, edited by updateTransform before it is applied
		 * @see #updateTransform
		 */
		private jiTransform currentTransform = new jiTransform();
		private final List<jiTransform> appliedTransforms = new ArrayList<>();
		/**
		 * -1 until getPageTransformations or useSettingsDefault assigns a level;
		 * useSettingsDefault uses 256.
		 */
		private int brightness = -1;
		private int contrast = -1;
		private int luminance = -1;
		/**
		 * Keyed by 1-based page number; an entry is created on first write and is never replaced
		 * afterwards.
		 */
		private final Map<Integer, jiTransformation> pageTransformations = new ConcurrentHashMap<>();
		private boolean copyingImage;
		private boolean copyStatusEnabled = true;
		private final jiDrawZone drawZone;
		private jiStatusListener docListener;
		private boolean maintainHighlight;
		private boolean grayscale;
		private Color imageBackColor = Color.WHITE;
		private Color imageForeColor = Color.BLACK;
		private boolean printTransformed;
		private Color overrideImageForeColor;
		private Color[] overrideImageForeColors;
		private boolean updatingPageCount;

		/**
		 *  Describes one transformation step applied to the image.
		 */
		private class jiTransform {
			int type = 0;
			int rotation = 0;
			int relativeRotation = 0;
			int flip = 0;
			boolean invert = false;
			int width = 0;
			int height = 0;
			boolean setToDefaults = true;

			public jiTransform() {
			}

			/**
			 * setToDefaults is not copied, so every copy keeps its initial value of true.
			 */
			public jiTransform(jiTransform transform) {
				type = transform.type;
				rotation = transform.rotation;
				flip = transform.flip;
				invert = transform.invert;
				width = transform.width;
				height = transform.height;
				relativeRotation = transform.relativeRotation;
			}
		}

		/**
		 * The draw zone cursor is saved only while no cursor is already saved, so nested busy
		 * requests keep the first saved cursor. Does nothing on macOS.
		 */
		private final void showBusyCursor() {
			if (!jiSystemInfoUtil.isMacOS(parentId)) {
				if (restoredCursor == null) {
					restoredCursor = this.drawZone.getCursor();
					setCursor(cursorBusy);
					oldCursor = null;
				}
			}
		}

		/**
		 * Does nothing while restoreCursorEnabled is off; the saved cursor stays until a later
		 * call can apply it.
		 */
		private final void restoreCursor() {
			if (!jiSystemInfoUtil.isMacOS(parentId)) {
				if (restoreCursorEnabled && restoredCursor != null) {
					setCursor(restoredCursor);
					restoredCursor = null;
				}
			}
		}

		/**
		 * Does not clear restoredCursor, so a later restoreCursor still reapplies the cursor saved
		 * by showBusyCursor.
		 */
		private final void showDefaultCursor() {
			if (restoredCursor == null || !usingDefaultCursor) {
				setCursor(cursorDefault);
				oldCursor = null;
			}
		}

		public final void setStatus(jiStatusEvent statusEvent) {
			setStatus(statusEvent, docListener);
		}
		/**
		 *  Initiates actions dependent on image states.
		 *
		 * @param  statusEvent The new status value
		 */
		private final void setStatus(jiStatusEvent statusEvent, jiStatusListener listener) {
			// Events arriving with relay agent 0 are marked with agent 1 before handling.
			if (statusEvent.getRelayAgentId() == 0) {
				statusEvent.setRelayAgentId(1);
			}
			// Each event is handled at most once per handler, so an event relayed back here is
			// dropped.
			if (statusEvent.isConsumed(this)) {
				return;
			} else {
				statusEvent.consume(this);
			}
			try {
				// While an image is being copied, id 4 goes only to the document listener and
				// never to the status listeners.
				if ((statusEvent.getId() == 4) && copyingImage) {
					if (listener != null && copyStatusEnabled) {
						setDocListenerStatus(listener,new jiStatusEvent(this, 4, statusEvent.getText()));
					}
				} else if (statusEvent.getId() == 11) {
					// Ids 11 and 15 show the busy cursor, and 15 also disables the panel; 12 and
					// 16 undo this in the same pairing.
					showBusyCursor();
				} else if (statusEvent.getId() == 15) {
					showBusyCursor();
					setEnabled(false);
				} else if (statusEvent.getId() == 12) {
					showDefaultCursor();
				} else if (statusEvent.getId() == 16) {
					showDefaultCursor();
					setEnabled(true);
				} else if (statusEvent.getId() != 9 && statusEvent.getId() != 14
						&& statusEvent.getId() != 10 && statusEvent.getId() != 13
						&& statusEvent.getId() != 19 && statusEvent.getId() != 20) {
					if (showStatusEnabled || statusEvent.isAlwaysDisplay()) {
						// Empty text becomes a single space when no page is current or the page
						// count is 0. Id 4 keeps its text.
						if (statusEvent.getId() != 4
								&& jiUtil.isEmpty(statusEvent.getText())
								&& (getPage() == 0 || getNumPages() == 0)) {
							statusEvent.setText(" ");
						}
						// For thumbnails, id 4 goes to the document listener instead of the
						// registered status listeners.
						if (statusEvent.getId() == 4 && thumbnail
								&& (showStatusEnabled || statusEvent.isAlwaysDisplay())) {
							if (listener != null) {
								setDocListenerStatus(listener,statusEvent);
							}
						} else {
							fireStatusChanged(statusEvent);
						}
					}
				} else if (listener != null) {
					// the remaining event ids are relayed to the document listener
					setDocListenerStatus(listener,statusEvent);
				}
			} catch (Exception e) {
					jiLogManager.handleException(parentId, e);
			}
		}

		/**
		 * A set flag answers first. Otherwise, in single-file mode, a filter's delayed page-count
		 * provider decides. A filter without such a provider gives false and the header is not
		 * consulted. The header is used only when there is no filter.
		 */
		public boolean isUpdatingPageCount() {
		    if (updatingPageCount) {
		        return true;
		    }
            if (parent != null && !parent.isMultipleFilesMode()) {
                if (fileFilter != null) {
                    if (fileFilter.getDelayedPageCountProvider() != null) {
                        return fileFilter.getDelayedPageCountProvider().lastPageFound() == false;
                    }
                } else if (imageHeader != null) {
                    if (imageHeader.lastPageFound == false) {
                        return true;
                    }
                }
            }
            return false;
		}

		/**
		 *  Abolishes an jiStatusListener.
		 *
		 * @param  jiStatusListener   an jiStatusListener to remove
		 */
		public final void removejiStatusListener(jiStatusListener jiStatusListener) {
			if ((jiStatusListeners != null) && (jiStatusListeners.contains(jiStatusListener))) {
				jiStatusListeners.remove(jiStatusListener);
			}
		}

		/**
		 *  Registers an jiStatusListener.
		 *
		 * @param  jiStatusListener   an jiStatusListener to add
		 */
		public final void addjiStatusListener(jiStatusListener jiStatusListener) {
			if (jiStatusListeners == null) {
				jiStatusListeners = new HashSet<jiStatusListener>(2);
			}
			if (!jiStatusListeners.contains(jiStatusListener)) {
				jiStatusListeners.add(jiStatusListener);
			}
		}

		/**
		 *  Fires an jiStatusEvent to registered listeners.
		 *
		 * @param  jiStatusEvent jiStatusEvent
		 */
		protected final void fireStatusChanged(jiStatusEvent jiStatusEvent) {
			// The set is iterated directly, so a listener must not add or remove listeners from
			// within statusChanged.
			if (jiStatusListeners != null) {
				for (jiStatusListener listener : jiStatusListeners) {
					listener.statusChanged(jiStatusEvent);
				}
			}
		}

		/**
		 * Turns the image state flag grayscale on or off.
		 * @param  b  boolean
		 */
		public final void setImageGrayscale(boolean b) {
			try {
				// Acts only when the value changes. The color setters below have no such check and
				// rerun the reset even for an equal color.
				if (grayscale != b) {
					grayscale = b;
					abort();
					if (imageHeader != null) {
						if (imageHeader.imageIsTransparent) {
							clearIfTransparent();
						} else {
							clearIfSmall();
						}
					}
					resetImage();
					flushTempImage();
				}
			} catch (Exception e) {
					jiLogManager.handleException(parentId, e);
			}
		}

		/**
		 * @return whether the jiImageHandler is currently rendering a gray scale image
		 */
		public boolean isImageGrayscale() {
			return grayscale;
		}

		/**
		 * @return Returns the imageBackColor.
		 */
		public final Color getImageBackColor() {
			return imageBackColor;
		}

		/**
		 * @param color The imageBackColor to set.
		 */
		public final void setImageBackColor(Color color) {
			try {
				if (color != null) {
					imageBackColor = color;
					abort();
					if (imageHeader != null) {
						if (imageHeader.imageIsTransparent) {
							clearIfTransparent();
						} else {
							clearIfSmall();
						}
					}
					resetImage();
					flushTempImage();
				}
			} catch (Exception e) {
					jiLogManager.handleException(parentId, e);
			}
		}



		/**
		 * @return Returns the imageForeColor.
		 */
		public final Color getImageForeColor() {
			return imageForeColor;
		}

		/**
		 * The single color and the per-page array exclude each other; setting one clears the
		 * other. Null is ignored, so neither can be cleared here.
		 */
		public final void setOverrideImageForeColor(Color color) {
			if (color != null) {
				overrideImageForeColors = null;
				overrideImageForeColor = color;
			}
		}

		public Color getOverrideImageForeColor() {
			return overrideImageForeColor;
		}

		public final void setOverrideImageForeColors(Color[] colorsPerPage) {
			if (colorsPerPage != null) {
				overrideImageForeColor = null;
				overrideImageForeColors = colorsPerPage;
			}
		}

		public Color[] getOverrideImageForeColors() {
			return overrideImageForeColors;
		}

		/**
		 * A single override color wins over the per-page array, which is indexed by 1-based page.
		 * A page below 1 throws inside the try, which logs and falls back to imageForeColor. A
		 * null array entry also falls back.
		 */
		public final Color getImageForeColorForThisImage() {
			try {
				if (overrideImageForeColor != null) {
					return overrideImageForeColor;
				}
				if (overrideImageForeColors != null
						&& page <= overrideImageForeColors.length
						&& overrideImageForeColors[page - 1] != null) {
					return overrideImageForeColors[page - 1];
				}
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
			return imageForeColor;
		}
		/**
		 * @param color The imageForeColor to set.
		 */
		public final void setImageForeColor(Color color) {
			try {
				if (color != null) {
					imageForeColor = color;
					abort();
					if (imageHeader != null) {
						if (imageHeader.imageIsTransparent) {
							clearIfTransparent();
						} else {
							clearIfSmall();
						}
					}
					resetImage();
					flushTempImage();
				}
			} catch (Exception e) {
					jiLogManager.handleException(parentId, e);
			}
		}

		public final void setImageOverlay(boolean b) {

			annotImageOverlay=b;
		}

        /**
         * The index is 0-based. A null array, or an index outside the array, counts as selected.
         */
        private final boolean isPageSelected(boolean[] selectedPages, int page) {
            try {
                if (selectedPages == null) {
                    return true;
                }
                if (selectedPages.length <= page || page <= -1) {
                    return true;
                }
                return selectedPages[page];
            } catch (Exception e) {
                return true;
            }
        }

        /**
         * Sets all pages to the rotation specified.
         * @param rot The rotate factor, in degrees.
         */
        public final void setRotationAll(final int rot, boolean repaint, boolean[] selectedPages) {
            setRotationAll(rot, repaint, selectedPages, false);
        }

        /**
         * Sets all pages to the rotation specified.
         * @param rot The rotate factor, in degrees.
         * @param relative if true rotation value will be added to current value, otherwise rotation will be overriden
         */
        private final void setRotationAll(int rot, boolean repaint, boolean[] selectedPages, boolean relative) {
            // The current page goes through setRotation, which redraws and stores its
            // transformation. Other pages only get their stored rotation updated.
            int pageZeroBase = getPage0base(page);
            if (page > 0 && isPageSelected(selectedPages, pageZeroBase)) {
                int newRot = rot;
                if (relative) {
                    newRot += getUserRotation(getPage());
                }
                setRotation(newRot, repaint);
            }
            try {
                if (pageTransformations != null) {
                    int n = getNumPages();
                    for (int i = 1; i <= n; i++) {
                        if (isPageSelected(selectedPages, getPage0base(i)) && i != page) {
                            int pageRot = getPageTransformationRotation(i, true);
                            // -1 means the page has no stored rotation, so the document default is
                            // the base.
                            if (pageRot == -1) {
                                pageRot = parent.getDefaultTransformation().rotation;
                            }

                            int newRot = rot;
                            if (relative) {
                                // Relative rotations of other pages are normalized here; the
                                // current page's sum is normalized inside setRotation.
                                newRot = pageRot + rot;
                                newRot = jiUtilSimple.normalizeRotation(newRot);
                            }

                            setPageTransformationRotation(i, newRot);
                        }
                    }
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }

        public final void setFlipAll(boolean repaint, final int flipMode, boolean[] selectedPages, final boolean relative) {
            try {
                // Stored values for all selected pages are computed before setFlip runs on the
                // current page, so they derive from the state before that call.
                applyTransformToAllPages(new ApplyTransform() {

                    @Override
                    public void apply(jiTransformation transformation) {
                        int newFlip = transformation.flip;
                        if (relative) {
                            newFlip = getUpdatedFlip(flipMode);
                        } else {
                            newFlip = flip;
                        }
                        transformation.flip = newFlip;
                    }}, selectedPages);

                int pageZeroBase = getPage0base(page);
                if (page > 0 && isPageSelected(selectedPages, pageZeroBase)) {
                    int newFlip = flipMode;
                    if (relative) {
                        newFlip = getUpdatedFlip(flipMode);
                    }
                    setFlip(newFlip, repaint);
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }

        /**
         * Flip is a two-bit mask, and flipMode selects the bit to toggle in the current page's
         * user flip. The bit test reads the flip field. Example: flipMode 2 with flip 1 and user
         * flip 1 gives 1|2 = 3. With flip 3 and user flip 3 it gives 3&1 = 1. Other modes return
         * 0.
         */
        private int getUpdatedFlip(int flipMode) {
            int newFlip = 0;
            if (flipMode == 2) {

                if ((flip & 2) > 0) {
                    newFlip = getUserFlip(getPage()) & 1;
                } else {
                    newFlip = getUserFlip(getPage()) | 2;
                }

            } else if (flipMode == 1) {
                if ((flip & 1) > 0) {
                    newFlip = getUserFlip(getPage()) & 2;
                } else {
                    newFlip = getUserFlip(getPage()) | 1;
                }
            }
            return newFlip;
        }

        public final void setFlipVerticallyAll(boolean repaint, boolean[] selectedPages) {
            // With integrated user transforms, bit 2 of the current flip is toggled, and the
            // result replaces the flip of every selected page rather than toggling each page's own
            // value.
            if (parent.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS)) {
                int flip = getFlip();
                int applyFlip;

                if ((flip & 2) > 0) {
                    applyFlip = flip & 1;
                } else {
                    applyFlip = flip | 2;
                }

                setFlip(applyFlip, repaint);

                applyTransformToAllPages(new ApplyTransform() {

                    @Override
                    public void apply(jiTransformation transformation) {
                        transformation.flip = applyFlip;
                    }}, selectedPages);
            } else {

                setFlipAll(repaint, 2, selectedPages, true);
            }
        }

        /**
         * Same as the vertical case, but toggling bit 1.
         */
        public final void setFlipHorizontallyAll(boolean repaint, boolean[] selectedPages) {
            if (parent.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS)) {
                int flip = getFlip();
                int applyFlip;

                if ((flip & 1) > 0) {
                    applyFlip = flip & 2;
                } else {
                    applyFlip = flip | 1;
                }

                setFlip(applyFlip, repaint);

                applyTransformToAllPages(new ApplyTransform() {

                    @Override
                    public void apply(jiTransformation transformation) {
                        transformation.flip = applyFlip;
                    }}, selectedPages);
            } else {

                setFlipAll(repaint, 1, selectedPages, true);
            }
        }

        /**
         * Pages are 1-based here. A selected page without a stored transformation first gets one
         * seeded from the document default, so the action always sees an entry.
         */
        private void applyTransformToAllPages(ApplyTransform action, boolean[] selectedPages) {
            int n = getNumPages();
            for (int i = 1; i <= n; ++i) {
                if (selectedPages == null || isPageSelected(selectedPages, getPage0base(i))) {
                    initPageTransformation(i);
                    jiTransformation transformation = pageTransformations.get(i);
                    if (transformation != null) {
                        action.apply(transformation);
                    }
                }
            }
        }

        private interface ApplyTransform {
            public void apply(jiTransformation transformation);
        }

        /**
         * Toggles the inversion of the current page and applies it to the selected pages.
         * @param repaint boolean
         * @param selectedPages the pages to apply the inversion to
         */
        public final void setInvertAll(boolean repaint, boolean[] selectedPages) {
            // The current page's inversion is toggled, and that one absolute value is written to
            // all selected pages.
            final boolean b = !isInvert();

            setInvert(b, repaint);


            int currentFlipMode = flip;

            applyTransformToAllPages(new ApplyTransform() {

                @Override
                public void apply(jiTransformation transformation) {
                    transformation.invert = b;
                }}, selectedPages);
        }

        /**
         * Sets the rotation of a particular page of a multiple image format.
         * @param rotation The rotate factor, in degrees.
         * @param page The page number to set.
         * @param repaint boolean
         */
        public final void setRotationForPage(int rotation, int page, boolean repaint) {
             // Only for the current page does the rotation also go through setRotation and redraw.
             if (page == this.page) {
                try {
                    setRotation(rotation, repaint);
                } catch (Exception e) {
                        jiLogManager.handleException(parentId, e);
                }
            }

            try {
                 // Only normalized multiples of 90 are stored; any other value leaves the stored
                 // rotation unchanged. The fall-through into default does nothing.
                 int normalizedRotation = jiUtilSimple.normalizeRotation(rotation);

                 switch (normalizedRotation) {
	                 case 0:
	                 case 90:
	                 case 180:
	                 case 270:
                     case 360:
                         setPageTransformationRotation(page, normalizedRotation);
	                 default:
                 }
             } catch (Exception e) {
                    e.printStackTrace();
            }
        }

        /**
         * @return whether the page rotation annotation has been modified
         */
        public final boolean isFilenetPageRotationAnnotationsUpdated() {
            jiAnnotations a = getAnnotations();
            if (a != null) {
                return a.isPageRotationItemUpdated(parent);
            }
            return false;
        }

        /**
         * @return whether any annotations have been modified
         */
        public final boolean isAnnotationsUpdated() {
            jiAnnotations a = getAnnotations();
            if (a != null) {
                return a.isItemsUpdated(parent);
            }
            return false;
        }


        /**
         * @return whether any annotations lie outside the page bounds
         */
        public final boolean hasAnnotationsOutOfBounds() {
            jiAnnotations a = getAnnotations();
            if (a != null) {
                return a.hasOutOfBoundsAnnotations();
            }
            return false;
        }



		/**
		 * Sets the forward rotation of the image.
		 * @param rot The rotate factor, in degrees.
		 * @param repaint boolean
		 */
		public final void setRotation(int rot, boolean repaint) {
			try {

				clearAnnotationsCopy();


				// Annotation redraw stays off until the finally block below, even when an
				// exception is thrown.
				allowAnnotRedraw = false;
				allowHeaderTagsRotation = false;
				int normalizedRotation = jiUtilSimple.normalizeRotation(rot);
				int oldRotation = getUserRotation(getPage());
				// Nothing happens when the normalized rotation equals the current one.
				if (oldRotation != normalizedRotation) {
					if (maintainHighlight) {
						clearAreaHighlight();
					}
					saveAnnotation(false, false);
					// Read again after saveAnnotation, so updateTransform gets the rotation in
					// effect after saving.
					oldRotation = getUserRotation(getPage());

					getCenterPoint();

					abortRender();
					if (imageHeader != null && imageHeader.imageIsTransparent) {
						clearIfTransparent();
					}
					resetImage();
					try {
						/*
						 *  turn off scroll position adding
						 */
						addScrollAllowed = false;
						// Scroll position adding is off for these steps and is turned back on in
						// the finally block, even on failure.
						setUserRotation(normalizedRotation);
						updateTransform(1, 0, 0, oldRotation, getFullImageFlip(), isInvert(), null);
						setDisplayBounds(false);
						setScrollValue = true;
						setScrollPositions();
					} finally {
						/*
						 *  reset scroll adding to allowed
						 */
						addScrollAllowed = true;
					}
					initCurrentPageTransformation();
					setPageTransformationRotation(page, normalizedRotation);
					// While generating or printing, recentering, the status update and the repaint
					// are skipped, but the scroll bounds are still checked.
					if (!isGenerating() && !isPrinting()) {
						clearImageArea = true;
						recenterDocument();
						showPageStatus(parent.getPageProposedOrViewing());
						resetImage();
						checkScrollBounds();
						if (repaint) {
							repaint();
						}
					} else {
						checkScrollBounds();
					}
				}
			} catch (java.lang.Exception e) {
					jiLogManager.handleException(parentId, e);
			} finally {
				allowAnnotRedraw = true;
			}
		}


		private final void clearTransforms() {
			try {
				appliedTransforms.clear();
				currentTransform = new jiTransform();
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}

		/**
		 * Page numbers of 0 or less are ignored. An existing entry is never overwritten, so edits
		 * made to it survive.
		 */
		private void initPageTransformation(int page) {
			if (page > 0 && !pageTransformations.containsKey(page)) {
				pageTransformations.put(page, parent.getDefaultTransformation().getCopy());
			}
		}

        /**
		 *  Applies the stored transformation of the current page, or the defaults if there is none.
		 *
		 * @return whether there were pre-existing transformation values
		 */
		protected boolean getPageTransformations() {
		    boolean pageTransformed = false;
			// With clear states disabled, nothing is applied and true is returned as if the values
			// already existed.
			if (clearStatesEnabled) {
				// For printing without user settings, the levels are reset to defaults while the
				// user rotation and flip stay unchanged, and false is returned.
				if (isPrinting() && !parent.isPrintWithUserSettings() && !printTransformed
						&& !parent.isPrintingVisible()) {
					useSettingsDefault(false);
				} else {
					boolean useGlobalDefault = true;
				    jiTransformation pageTransformation = getCurrentPageTransformation();
				    if (pageTransformation != null) {
				        // -1 means no stored value, so the user rotation or flip is left as it is.
				        int rotation = (page == -1) ? -1 : getPageTransformationRotation(page, false);
	                    if (page > 0 && rotation > -1) {
	                        setUserRotation(rotation);
	                    }

				        int flip = (page == -1) ? -1 : getPageTransformationFlip(page);
	                    if (page > 0 && flip > -1) {
	                        setUserFlip(flip);
	                    }

                        // Levels are clamped at 0, so an unset -1 becomes 0.
                        brightness = Math.max(pageTransformation.brightness, 0);
                        contrast = Math.max(pageTransformation.contrast, 0);
                        luminance = Math.max(pageTransformation.luminance, 0);
                        useGlobalDefault = false;
                        pageTransformed = true;
				    }

					if (useGlobalDefault) {
	                    jiTransformation defaultTransformation = parent.getDefaultTransformation();

	                    // Default rotation and flip are applied only with integrated user
	                    // transforms; the levels are always taken from the default.
	                    if (parent.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS)) {
	                        setUserRotation(defaultTransformation.rotation);
	                        setUserFlip(Math.max(defaultTransformation.flip, 0));
	                    }
						brightness = Math.max(defaultTransformation.brightness, 0);
						contrast = Math.max(defaultTransformation.contrast, 0);
						luminance = Math.max(defaultTransformation.luminance, 0);
					}
				}
				return pageTransformed;
			}
			return true;
		}

		private boolean isSettingsDefault() {
			// Side effect: this reapplies the page's stored or default settings before comparing.
			getPageTransformations();
			boolean result = true;
			if (getUserRotation(getPage()) != 0) {
				result = false;
			}
			if (getUserFlip(getPage()) != 0) {
                result = false;
            }
			if (isInvert()) {
				result = false;
			}
			// 256 is the level that useSettingsDefault assigns.
			if (brightness != 256) {
				result = false;
			}
			if (contrast != 256) {
				result = false;
			}
			if (luminance != 256) {
				result = false;
			}
			return result;
		}

		private void useSettingsDefault() {
			useSettingsDefault(true);
		}

		/**
		 * With false, the user rotation and flip are kept and only the levels are reset.
		 */
		private void useSettingsDefault(boolean resetUserSettings) {
			if (resetUserSettings) {
    			setUserRotation(0);
    			setUserFlip(0);
			}
			brightness = 256;
			contrast = 256;
			luminance = 256;
		}

		private final void updateTransform(int actionId, int shrinkBy_imageIds, int imageWidthPixels, int
				countRotations, int flipMode, boolean invertEnabled, Rectangle shape) {
			// Does nothing when no image header is loaded.
			if (imageHeader != null) {
				try {
					// The first call after clearTransforms seeds the current transform from the
					// arguments.
					if (currentTransform.setToDefaults) {
						currentTransform.rotation = countRotations;
						currentTransform.flip = flipMode;
						currentTransform.invert = invertEnabled;
						currentTransform.setToDefaults = false;
					}
					// A snapshot of the state before this change is pushed first, so
					// appliedTransforms holds the prior states in order.
					appliedTransforms.add(new jiTransform(currentTransform));
					currentTransform.type = actionId;
					int newRotation = getUserRotation(parent.getPage());
					currentTransform.rotation = newRotation;
					// The relative rotation is the signed step from the old rotation to the new
					// one, wrapped at 0. Example: 0 to 270 gives -90, 270 to 0 gives 90, and 90 to
					// 180 gives 90.
					if (newRotation > countRotations) {
						if (newRotation > 180 && countRotations == 0) {
							currentTransform.relativeRotation = newRotation - 360;
						} else {
							currentTransform.relativeRotation = newRotation - countRotations;
						}
					} else {
						if (countRotations > 180 && newRotation == 0) {
							currentTransform.relativeRotation = 360 - countRotations;

						} else {
							currentTransform.relativeRotation = newRotation - countRotations;
						}
					}
					currentTransform.flip = getUserFlip(parent.getPage());
					currentTransform.invert = !invertEnabled;
					currentTransform.width = shrinkBy_imageIds;

					currentTransform.height = imageWidthPixels;

					fireDisplayUpdate(new jiDisplayEvent(this,
							14,
							page));
					fireJSEvent(1,
							getTransformDescription(currentTransform));
					sendTransformation();
				} catch (Exception e) {
					jiLogManager.handleException(parentId, e);
				}
			}
		}

		public final int getFlip() {
			return getUserFlip(getPage());
		}





}
