package ji.image;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import ji.annotate.jiAnnotate;
import ji.document.jiDocument;
import ji.filter.output.ImageGetter;
import ji.io.jiCacheObjectInterface;
import ji.io.jiFileRead;
import ji.util.jiConfig;
import ji.util.jiUtilSimple;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel implements AdjustmentListener,
        jiStatusListener, ActionListener, jiDispatchListener,
        jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {

  private int scale = 2;
  private static jiCacheObjectInterface<String, String> documents;

  private boolean jsEnabled = true;

  // Overrides the view, scale and following settings.
  private jiViewState states;
  private jiFileRead ras;
  private jiImageHeader imageHeader;
  private double zoom = 1;
  private int page;
  private boolean checkLastPageCache = true;
  private boolean allowHeaderTagsRotation = true;
  private boolean allowHeaderTagsFlip = true;
  private boolean absoluteScroll;
  private boolean doClipAreaCopy;
  private boolean doClipTextAreaCopy;
  private boolean doClipTextLinesCopy;
  private boolean oldZoomArea;
  private String filename;
  private boolean keepScrollPercent;
  private Object globalCurrentPage;
  private boolean registered;
  private final jiDocument parent;
  // Identifying the page(s) displayed
  private Object[] currentPages;
  private Object fullFilename;
  private int numPages;
  private int brightness = -1;
  private int contrast = -1;
  private int luminance = -1;
  // The Annotation process manager.
  protected jiAnnotate annotationProcessor;
  private final Map<Integer, jiTransformation> pageTransformations = new ConcurrentHashMap<>();

  private boolean reuseSetPageParameters;

  private final void processStates(final int page) {
    // With no states, or with view 5 or 6, nothing is applied and the scale stays as it was.
    if (states == null ||
            states.view == 5 ||
            states.view == 6) return;
    try {

      // Kept so that a display update fires only when the states actually change the scale.
      final int saveScale = scale;
      if (states.scale > 0) {
        scale = states.scale;
      }

      if (states.flip >= 0) {
        setUserFlip(states.flip);
      }

      // User rotation and flip must be set before the page transformation is built, because it is
      // filled from getUserRotation and getUserFlip.
      if (states.rotation != -1) {
        setUserRotation(jiUtilSimple.normalizeRotation(states.rotation));
      }

      // A negative state value keeps the current setting. The same holds for contrast and
      // luminance.
      if (states.brightness >= 0) {
        brightness = states.brightness;
      }
      if (states.contrast >= 0) {
        contrast = states.contrast;
      }
      if (states.luminance >= 0) {
        luminance = states.luminance;
      }

      final boolean invert = states.invert;

      initPageTransformation(page);
      final jiTransformation pt = getPageTransformation(page);

      if (pt != null) {
        setPageTransformationRotation(page, getUserRotation(page));
        setPageTransformationFlip(page, getUserFlip(page));
        pt.invert = invert;

        pt.brightness = brightness;
        pt.contrast = contrast;
        pt.luminance = luminance;
      }

      // The zoom from the states is taken only for scale 3.
      if (states.scale == 3) {
        zoom = states.zoom;
      }

      if (states.xPercent != 0 || states.yPercent != 0 || absoluteScroll || parent.isAbsoluteXYStates()) {
        keepScrollPercent = true;
      }

      if (saveScale != scale) {
        fireDisplayUpdate(new jiDisplayEvent(this, 39, page));
      }

    } catch (final Exception e) {
      // Failures are printed and not rethrown, so settings applied before the failure stay in
      // effect.
      e.printStackTrace();
    }
  }

  private final void useHeaderTags(final boolean first) {
    /*
     * Applies rotation and flip from the image header tags,
     * unless a page transformation already exists for the page.
     */
    try {
      int use = 1;
      // The first call only fills state rotation and flip that are still -1 from the header, and
      // never touches a page.
      if (first) {
        if (states != null && imageHeader != null) {

          // Header rotation is used only with integrated user transforms and no annotation
          // rotation offset. A missing rotation counts as 0.
          if (states.rotation == -1 && jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)
                  && imageHeader.annotationRotationOffset == null) {
            states.rotation = imageHeader.rotation == null ? 0 : imageHeader.rotation.getDegrees();
          }

          if (states.flip == -1) {
            states.flip = imageHeader.flip;
          }
        }
        return;
      } else if (page == 0) {
        return;
      }
      final int index = getPage0base(page);
      if (parent.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS)) {
        if (allowHeaderTagsRotation) {
          if (imageHeader != null) {
            // An existing transformation for the page wins over the header tags. Once use is 0,
            // the flip below is skipped too.
            if (this.pageTransformations.get(index) != null) {
              use = 0;
            }
            if (use == 1 && imageHeader.annotationRotationOffset == null) {
              setRotation(imageHeader.rotation == null ? 0 : imageHeader.rotation.getDegrees(), false);
            }
          }
          allowHeaderTagsRotation = true;
        }

        if (allowHeaderTagsFlip) {
          if (imageHeader != null) {
            if (this.pageTransformations.get(index) != null) {
              use = 0;
            }

            if (use == 1) {
              setFlip(imageHeader.flip, false);
            }
          }
          allowHeaderTagsFlip = true;
        }
      }
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public final void saved(final String fileName,
                          final int page) {
    final StringBuilder sb = new StringBuilder();
    // The message reads like "saved: page 2 of 5".
    sb.append("saved: page ").append(page).append(" of ").append(this.getNumPages());
    fireJSEvent(6, sb.toString());
  }

  @Override
  public final void setJSEnabled(final boolean enable) {
    jsEnabled = enable;
  }

  /**
   * <pre>
   * Set image rendered width and height.   Set according to account of x and y resolution from header
   * </pre>
   */
  private final void setRenderSize() {
    // Stretches the axis with the lower resolution so the render keeps physical proportions, while
    // the higher-resolution axis keeps its pixel size. For 1000x500 pixels at 200 x-dpi and 100
    // y-dpi, the height becomes 500*200/100 = 1000, giving 1000x1000.
    try {
      final double calculatedWidth;
      final double calculatedHeight;
      if (imageHeader.getXResolution() > imageHeader.getYResolution()) {
        calculatedWidth = getImageWidth();
        calculatedHeight = getImageHeight() * imageHeader.getXResolution()
                / imageHeader.getYResolution();
      } else if (imageHeader.getXResolution() == imageHeader.getYResolution()) {
        calculatedWidth = getImageWidth();
        calculatedHeight = getImageHeight();
      } else {
        calculatedWidth = getImageWidth() * imageHeader.getYResolution()
                / imageHeader.getXResolution();
        calculatedHeight = getImageHeight();
      }
      // Rounded, not truncated, so 999.6 renders as 1000.
      imageHeader.renderWidth = (int) Math.round(calculatedWidth);
      imageHeader.renderHeight = (int) Math.round(calculatedHeight);
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public final Dimension getRenderedPageSize() {
    return new Dimension((int) getImageWidth(), (int) getImageHeight());
  }

  /**
   * <pre>
   * Track usage by document name
   * </pre>
   */
  @Override
  public final void registerDocument(final String documentName) {
    try {
      if (documentName != null) {
        // The flag limits each handler to one usage count in the shared static cache, whatever
        // name later calls pass.
        if (!registered) {
          documents.increaseObjectUsageAddingIfNeeded(documentName, documentName);
          registered = true;
        }
      }
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public final boolean documentInUse(final String documentName) {
    boolean allowed = false;
    try {
      // Any failure reading the usage reports the document as not in use.
      if (documents.getObjectUsage(documentName) > 0) {
        allowed = true;
      }
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    return allowed;
  }

  @Override
  public final void unregisterDocument(final String documentName) {
    try {
      if (documentName != null) {

        // Only a handler that registered decreases the count, and it does so at most once per
        // registration.
        if (registered) {
          // decreaseObjectUsage called with remove as true here.
          documents.decreaseObjectUsage(documentName, true);
          registered = false;
        }
      }
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public void setPageParameters(final Map<Integer, jiTransformation> pageTransformations) {
    try {
      clearTransforms();
      // A null map keeps the stored entries, and only clearTransforms runs.
      if (pageTransformations != null) {
        this.pageTransformations.clear();
        for (Map.Entry<Integer, jiTransformation> entry : pageTransformations.entrySet()) {
          // Each value is copied so that later changes to the caller's objects do not reach this
          // handler. A null value fails here, is logged, and leaves a partial map.
          this.pageTransformations.put(entry.getKey(), entry.getValue().getCopy());
        }
      }
      getPageTransformations();
      setIPHints();

    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  @Override
  public final void reuseSetPageParameters() {
    reuseSetPageParameters = true;
  }

  @Override
  public final Map<Integer, jiTransformation> getPageParameters() {
    // Returns the live map, so changes made by callers alter the stored transformations.
    return pageTransformations;
  }

  /*
   * Returns the page's rotation, falling back to the full image
   * rotation when the page has none.
   */
  @Override
  public final int getRotationTransformation(final int page) {
    int rotation = getPageTransformationRotation(page, true);
    // -1 means the page has no rotation of its own. getFlipTransformation uses the same rule.
    if (rotation == -1) {
      rotation = getFullImageRotation();
    }
    return rotation;
  }

  @Override
  public final int getFlipTransformation(final int page) {
    int flip = getPageTransformationFlip(page);
    if (flip == -1) {
      flip = getFullImageFlip();
    }
    return flip;
  }

  @Override
  public Object getCurrentPageObject() {
    if (globalCurrentPage == null) {
      return filename;
    }
    return globalCurrentPage;

  }

  @Override
  public String[] getPageObjects() {
    // Any failure outside the per-page loop returns null instead of an array. For example, zero
    // pages makes pages[0] out of range.
    try {
      final int numPages = getNumPages();
      final String[] pages = new String[numPages];
      if (numPages > 1) {
        if (currentPages != null) {
          // When the first stored page is null, the array is returned with every entry null.
          if (currentPages[0] != null) {
            // A failing entry is logged and left null, and the remaining entries are still filled.
            // This includes currentPages being shorter than numPages.
            for (int x = 0; x < numPages; x++) {
              try {
                pages[x] = currentPages[x].toString();
              } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
              }
            }
          }
        } else {
          pages[0] = fullFilename.toString();
        }
      } else {
        if (globalCurrentPage == null) {
          pages[0] = filename.toString();
        } else {
          pages[0] = globalCurrentPage.toString();
        }
      }

      return pages;
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public jiFileRead getCurrentOpenFilename() {
    return ras;
  }

  @Override
  public String getMimeType() {
    if (imageHeader != null) {
      return imageHeader.mimeType;
    }
    // "Empty" is returned while no header is loaded.
    return "Empty";
  }

  @Override
  public void setClipCopyTextArea(final boolean tpClipCopy) {
    // Enabling takes effect only when the parent allows clip library options. The current area
    // action state is saved in oldZoomArea.
    if (tpClipCopy) {
      if (parent.isClipLibraryOptions()) {
        doClipTextAreaCopy = true;
        oldZoomArea = isAreaAction(1);
      } else {
        doClipTextAreaCopy = false;
      }
    } else {
      doClipTextAreaCopy = false;
    }
  }

  @Override
  public void setClipCopyTextLines(final boolean tpClipCopy) {
    if (tpClipCopy) {
      if (parent.isClipLibraryOptions()) {
        doClipTextLinesCopy = true;
        oldZoomArea = isAreaAction(1);
      } else {
        doClipTextLinesCopy = false;
      }
    } else {
      doClipTextLinesCopy = false;
    }
  }

  @Override
  public void setClipCopyArea(final boolean tpClipCopy) {
    if (tpClipCopy) {
      if (parent.isClipLibraryOptions()) {
        doClipAreaCopy = true;
        oldZoomArea = isAreaAction(1);
      } else {
        doClipAreaCopy = false;
      }
    } else {
      doClipAreaCopy = false;
    }
  }

  private final void clearSelectionList() {
    try {
      if (annotationProcessor != null) {
        annotationProcessor.clearSelectItems();
      }
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }

  /*
   * Set whether the last page is checked against the cache first.
   */
  @Override
  public final void setCheckLastpPageCached(final boolean check) {
    checkLastPageCache = check;
  }

}
