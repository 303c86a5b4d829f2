package ji.image;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.image.ColorModel;
import java.util.Map;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationItemDefaults;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.net.jiNetCache;
import ji.render.jiImage;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

/**
 * <p>
 * This class has the methods to display an image and its annotations.
 * </p>
 */
public class jiImageHandler  extends jiPanel
  implements AdjustmentListener,jiStatusListener,ActionListener,jiDispatchListener,jiJavaScriptFirer,ji.image.api.jiImageHandler,ImageGetter {
  private jiCacheFile fileCache;
  private final jiFileFactory fileFactory = jiFileFactory.get();
  private jiImageHeader            imageHeader;
  /**
   * The display bounds of the image in the display area.
   */
  protected final Rectangle                         displayBounds         = new Rectangle();

  private int                      page;

  protected final jiRectangle lastRenderedBounds = new jiRectangle();

  private boolean                  checkingThumbUpdate;

  private boolean                  forceRenderFileCaching;

  private boolean                  allowAnnotRedraw = true;

  public boolean                   keepImageData;

  /**
   * Visible part of the image. Used for drawing annotations.
   */
  protected Rectangle              visRect;
  private final ImageWrapper tempImage = new ImageWrapper();
  private String                   filename;
  private boolean                  printOrCopyVisibleArea;
  private boolean                  setCopyPositions;
  private final jiDocument                         parent;
  private boolean                  printing;
  private jiRectangle              printArea     = new jiRectangle(0L,0L,0L,0L);

  private jiNetCache               netCache;

  private int                      numPages;

  private boolean                  thumbnail;

  private int annHighlightType;

  private jiAnnotationItemDefaults annDefaults;
  private final boolean            tempWorker;

  private boolean                  redrawingAnnot;

  private boolean                  printVisibleOnly;

  protected boolean                closing;

  protected jiAnnotate             annotationProcessor;
  private jiAnnotations            annotations;
  private jiAnnotations            annCopy;
  private boolean                  copyingImage;

  private boolean                  clipCopy;
  private boolean separateThumbnails;
  private boolean useAnnotationCopy;

  private jiRamLineInts intLines;

  jiRamLineInts tempIntLines;
  jiRamLineBytes tempByteLines;
  private Rectangle copyingArea;

  private boolean redrawAborted;
  private jiRectangle redrawAbortedRect;

  private boolean pageError;

  private boolean hasReorderedNoteIdsOnMultiPageImages;

  /**
   * Redraws the annotations.
   */
  private void reDrawAnnotations(final jiRectangle display_bounds, final long org_selected_annotation) {
    boolean resourcesUsed = false;
    // redrawingAnnot stops a second redraw from starting while one is under way.
    if (display_bounds != null && // make sure we're not drawing with it
        !redrawingAnnot) {
      try {
        keepImageData = true;
        // When redraws are blocked, the bounds are stored so the redraw can be repeated later. The
        // return still runs the finally block, which clears keepImageData.
        if (!allowAnnotRedraw) {
          redrawAborted = true;
          redrawAbortedRect = new jiRectangle(display_bounds);
          return;
        }
        redrawingAnnot = true;
        if (!closing) {
          waitForRendering(); // we don't want to redraw when there's still a render going on
          // This is a snapshot of the bounds, so drawImageArea gets its own object rather than the
          // caller's.
          final jiRectangle orgDdisplay_bounds = new jiRectangle(display_bounds);
          // A non-negative value selects a single annotation, which is looked up by its id as a
          // string. A negative value repaints the region from the working render instead.
          if (display_bounds != null && org_selected_annotation >= 0) {
            jiAnnotationItem current_annotation = (jiAnnotationItem)getAnnotations().getAnnotation(
                "" + org_selected_annotation);
            if (current_annotation != null) {
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)
                  || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
                jiLogManager.logText(this.parentId, "about to draw annot: " + tempImage.getPageRender());
              }
              drawAnnotation(tempImage.getPageRender(), current_annotation, true, true, false,
                  false, false, 0);
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)
                  || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
                jiLogManager.logText(this.parentId, "drawn annot: " + tempImage.getPageRender());
              }
              final Graphics g = getDrawZoneGraphics();
              resourcesUsed = true;
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)
                  || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
                jiLogManager.logText(this.parentId, "DIA1: " + tempImage.getPageRender());
              }
              drawImageArea(g, orgDdisplay_bounds.getRect(), false);
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)
                  || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
                jiLogManager.logText(this.parentId, "DIA2: " + tempImage.getPageRender());
              }
              tempImage.setTempImage(tempImage.getPageRender(), forceRenderFileCaching);
            }
          } else if (org_selected_annotation < 0) {
            Rectangle workdownrect = display_bounds.getRect();
            Rectangle subOrgPos = display_bounds.getRect();
            workdownrect.x -= visRect.x;
            workdownrect.y -= visRect.y;
            subOrgPos.x -= visRect.x;
            subOrgPos.y -= visRect.y;
            // This is set before drawing, so the finally block releases the temporary line buffers
            // even if drawing throws.
            resourcesUsed = true;
            drawImageArea(getDrawZoneGraphics(),display_bounds.getRect(),false);
            subOrgPos.x = Math.max(subOrgPos.x, 0);
            subOrgPos.y = Math.max(subOrgPos.y, 0);
            if (tempImage.getPageRender() != null) {
              // Existing int lines are preferred. Failing that, lines are built from in-memory
              // ints with the image's rotation and flip, and failing that, from palette bytes.
              jiRamLineInts pser_int = tempImage.workingRender.getImage().getIntLines();
              if (pser_int == null) {
                int[] ints = tempImage.workingRender.getImage().getInts();
                if (ints != null) {
                  pser_int = new jiRamLineInts(tempImage.workingRender.getHeight(),
                      tempImage.workingRender.getWidth(),
                      jiUtil.getLineBytesTrigger(printing,clipCopy,tempWorker,parentId),
                      parentId, printing, imageHeader.pixelDepth, forceRenderFileCaching);
                  pser_int.setParameters(getFullImageRotation(),getFullImageFlip(),1.0,1.0,0,0);
                  pser_int.setLinesInts(0,ints,tempImage.workingRender.getWidth(),
                      tempImage.workingRender.getHeight());
                }
              }
              if (pser_int == null) {
                byte[] bytes = tempImage.workingRender.getImage().getBytes();
                if (bytes != null) {
                  final int width = tempImage.workingRender.getWidth();
                  final int height = tempImage.workingRender.getHeight();
                  // Byte images are widened to 24-bit ints with no rotation or flip applied,
                  // unlike the int path above.
                  pser_int = new jiRamLineInts(height, width, jiUtil.getLineBytesTrigger(printing,clipCopy,tempWorker,parentId), parentId, printing, 24, forceRenderFileCaching);
                  pser_int.setParameters(0,0,1.0,1.0,0,0);
                  int[] lineBuffer = new int[width];
                  int y = 0;

                  ColorModel colorModel = tempImage.workingRender.getImage().getColorModel();
                  // The 256-entry palette is looked up once, so each pixel costs only an array
                  // read. This assumes the colour model accepts every index from 0 to 255.
                  int[] colours = new int[256];
                  for (int index = 0; index < 256; index++)
                      colours[index] = colorModel.getRGB(index);

                  for (y = 0; y < height; y++) {
                      int lineStart = y * width;
                      for (int x = 0; x < width; x++)
                          lineBuffer[x] = -16777216 | colours[bytes[lineStart + x] & 0xff];
                      pser_int.setLineInts(y, lineBuffer);
                  }

                }
              }
              if (pser_int != null) {
                // min_x and min_y are never positive. When the page render origin is at or past 0,
                // the offset is shifted back one more pixel.
                final int min_x = Math.min(tempImage.getPageRender().getRect().x,0);
                final int min_y = Math.min(tempImage.getPageRender().getRect().y,0);
                int offset_y = -tempImage.workingRender.getY()+min_y;
                if (min_y >= 0) {
                  offset_y--;
                }
                int offset_x = -tempImage.workingRender.getX()+min_x;
                if (min_x >= 0) {
                  offset_x--;
                }

                // When the page render holds its pixels in memory, the lines are drawn directly.
                // Otherwise they are streamed through files.
                if (tempImage.getPageRender().getInts() != null) {
                  if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
                    jiLogManager.logText(parentId, thumbnail + ": WR1 "+tempImage.workingRender+": "+tempImage.workingRender.getWidth()+", "+tempImage.workingRender.getHeight());
                  }
                  tempImage.getPageRender().setForceFileCaching(forceRenderFileCaching);
                  tempImage.getPageRender().drawImage(pser_int,offset_x,offset_y, tempImage.workingRender.getWidth(),tempImage.workingRender.getHeight(),false,false,false);
                } else { // copy the lines through a temporary file instead of holding the whole image in memory
                  String filename = pser_int.getFilename();
                  int[] lineBuffer = new int[tempImage.workingRender.getWidth()];
                  jiRamLineInts renderLines = tempImage.getPageRender().getIntLines();
                  if (renderLines != null) {
                    jiFile file = fileFactory.createInstance(filename,false,false,0,false,parentId);
                    renderLines.setParameters(0,0,1.0,1.0,0,0);
                    renderLines.setPixelDepth(24);

                    // The copy width is clamped to what fits in the page render past offset_x and
                    // to the size of the line buffer.
                    int xi = Math.min(tempImage.workingRender.getWidth(),tempImage.getPageRender().getWidth()-offset_x);
                    xi = Math.min(xi,lineBuffer.length);

                    String tempFilename = fileCache.getTempFilenameUncrypted("oia");
                    jiFile tempJpg = fileFactory.createInstance(tempFilename,true,true,100*1024,false,this.parentId);
                    int[] lengths = new int[tempImage.workingRender.getHeight()];
                    int maxLength = 0;
                    // Each source row is read in order from the file behind pser_int and merged
                    // into the render's own line at offset_x. The merged line is then written out
                    // at its full length, and the widest length becomes the stride for reading the
                    // rows back.
                    for (int y = 0; y < tempImage.workingRender.getHeight(); y++) {
                      file.read(lineBuffer, 0, tempImage.workingRender.getWidth());
                      int[] lineInts = renderLines.getLineInts(y + offset_y);
                      lengths[y] = lineInts.length;
                      if (lineInts.length > maxLength) {
                        maxLength = lineInts.length;
                      }
                      System.arraycopy(lineBuffer, 0, lineInts, offset_x, Math.min(lineInts.length-offset_x, xi));
                      tempJpg.write(lineInts, 0, lengths[y]);
                    }

                    tempJpg.close();
                    jiFile frameFile = fileFactory.createInstance(tempFilename,false,false,0,false, parentId);

                    // write the lines back in blocks of whole rows
                    int rowCount = Math.min(Math.max(25600/maxLength, 1), tempImage.workingRender.getHeight());
                    int y = 0;
                    // This buffer is sized once for the first block. Later blocks only get
                    // smaller, so it stays large enough.
                    int[] frameArray = new int[maxLength*rowCount];
                    while (y < tempImage.workingRender.getHeight()) {
                      int yPos = y+offset_y;
                      frameFile.read(frameArray, 0, maxLength*rowCount);
                      renderLines.setLinesInts(yPos,frameArray,maxLength,rowCount);
                      y += rowCount;
                      // The last block shrinks to the rows that remain. For example, with a height
                      // of 60 and 25 rows per block, blocks start at 0 and 25, and the final block
                      // at 50 holds 10 rows.
                      if (y+rowCount > tempImage.workingRender.getHeight()) {
                        rowCount = tempImage.workingRender.getHeight() - y;
                      }
                    }

                    frameFile.close();
                    file.close();

                    // A temp file that cannot be deleted is only logged, so the redraw still
                    // finishes.
                    try {
                      jiFileUtils.delete(tempFilename,parentId);
                    } catch (Exception e) {
                      jiLogManager.handleException(parentId, e);
                    }
                  }
                }
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
                  jiLogManager.logText(parentId, "creating image from forceRender 1");
                }
                tempImage.setTempImage(tempImage.getPageRender(), forceRenderFileCaching);
              }
            }

          } else {
            drawAnnotations(tempImage.getPageRender());

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
              jiLogManager.logText(parentId, "creating image from forceRender 2");
            }
            tempImage.setTempImage(tempImage.getPageRender(), forceRenderFileCaching);
            final Graphics g = getDrawZoneGraphics();

            paintComponentNow(g);
          }
        }
      } catch (final Exception e) {
        jiLogManager.handleException(parentId, e);
        jiLogManager.logText(parentId, "e=" + e);
      } finally {
        keepImageData = false;
        redrawingAnnot = false;
        try {
          // The temporary line buffers are released only when this call used them, and each
          // reference is cleared after release.
          if (resourcesUsed) {
            if (tempByteLines != null) {
              tempByteLines.releaseResources(8);
              tempByteLines = null;
            }
            if (tempIntLines != null) {
              tempIntLines.releaseResources();
              tempIntLines = null;
            }
          }
        } catch (final Exception e) {
          jiLogManager.handleException(parentId, e);
        }
      }
    }
  }

  @Override
  public void setPageError(final boolean b) {
    pageError = b;
  }

  @Override
  public boolean isPageError() {
    return pageError;
  }

  private void drawAnnotations(final jiImage image) throws Exception {
    drawAnnotations(image,null,null);
  }

  /**
   * Draws the annotations.
   *
   * @param p_Image    The rendered image to draw the annotations on.
   * @param p_Region   The region to draw, or null to use the visible area.
   * @param p_BackMask Colour information passed on to the annotation processor.
   */
  private void drawAnnotations(final jiImage p_Image,final Rectangle p_Region,final ColorInfo p_BackMask) throws Exception {
    initAnnotationProcessor();
    annotationProcessor.setClipCopy(clipCopy);
    getDisplayParameters();

    final int currentImageRotation              = getFullImageRotation();
    final int current_image_orientation         = getFullImageFlip();

    final jiRectangle perspectiveImageDimensions;
    // At 90 or 270 degrees the rendered width and height swap.
    if (currentImageRotation == 90 || currentImageRotation == 270) {
      perspectiveImageDimensions = new jiRectangle(0L,0L,lastRenderedBounds.height,lastRenderedBounds.width);
    } else {
      perspectiveImageDimensions = new jiRectangle(0L,0L,lastRenderedBounds.width,lastRenderedBounds.height);
    }
    // decide how we are scaling up the item
    double scale_factor = displayBounds.width / (double)imageHeader.renderWidth;
    if (currentImageRotation == 90 || currentImageRotation == 270) {
      scale_factor = displayBounds.width / (double)imageHeader.renderHeight;
    }

    getAnnotationParams();

    final jiAnnotations currentAnnotations = getAnnotations();
    
    jiAnnotationParser.finishParse(currentAnnotations, getPage(), this, parent);

    // Note ids are renumbered at most once per handler. The flag is set even when the conditions
    // do not apply.
    if (!hasReorderedNoteIdsOnMultiPageImages) {
      if (imageHeader.multiPageImage && parent.isFileNETZOrderEnabled()
          && jiUtil
          .isFilenetCESystem(
              parent.getInt(jiDocumentConfig.FILENET_SYSTEM), parentId)) {
        final boolean reusePageNotes = jiDocumentConfig.isSet(parentId,
            jiDocumentConfig.FILENET_NOTEID_ZORDER_FIX);
        if (reusePageNotes) {
          // With page note reuse, numbering restarts from 1 for the whole document.
          jiUtil.setCurrentNoteId(this.parentId, 1);
        }
        int noteIdFixRunningCount = 0;
        // The running count keeps ids unique across pages. With reuse, a page 1 with 3 drawable
        // notes gets ids 1 to 3, and a page 2 with 2 notes gets 4 and 5. Without reuse, each id is
        // the original z-order plus the count of drawable notes on earlier pages.
        for (int fixNoteIdPageNumber = 1; fixNoteIdPageNumber <= numPages; fixNoteIdPageNumber++) {
          int pageNoteIdReuseCount = 0;
          int drawableCount = 0;
          for (final Map.Entry current : currentAnnotations
              .getAnnotationsFilenetZOrder(fixNoteIdPageNumber, this.parentId).entrySet()) {
            final ji.annotate.api.jiAnnotationItem curAnn = (ji.annotate.api.jiAnnotationItem) current.getValue();
            if (!curAnn.isDrawableType()) {
              continue;
            }

            int noteId = curAnn.getOriginalZOrder();
            if (reusePageNotes) {
              pageNoteIdReuseCount++;
              noteId = pageNoteIdReuseCount;
            }
            noteId = noteId + noteIdFixRunningCount;
            curAnn.setNoteId(Integer.toString(noteId));
            // The current note id is only ever raised, to the highest id assigned.
            if (noteId > jiUtil.getCurrentNoteId(this.parentId)) {
              jiUtil.setCurrentNoteId(this.parentId, noteId);
            }
            drawableCount++;
          }
          if (reusePageNotes) {
            noteIdFixRunningCount += pageNoteIdReuseCount;
          } else {
            noteIdFixRunningCount += drawableCount;
          }
        }
      }
      hasReorderedNoteIdsOnMultiPageImages = true;
    }
    final jiAnnotations annotations_to_use;
    if(useAnnotationCopy){
      // The copy is made lazily, once. Its positions are set on creation, or whenever
      // setCopyPositions is set again.
      if(annCopy==null) {
        annCopy = (jiAnnotations)currentAnnotations.getCopy(parent);
        setCopyPositions = true;
      }
      annotations_to_use = annCopy;
      if (setCopyPositions) {
        setAnnotationPositions(annotations_to_use);
        setCopyPositions = false;
      }
    } else {
      annotations_to_use = currentAnnotations;
    }

    final jiImageHandler updater;
    // When printing, the processor gets no handler to call back into.
    if (isPrinting())
        updater = null;
    else
        updater = this;

    jiRectangle tmp = new jiRectangle(visRect);
    if(printing && printVisibleOnly){
      tmp = new jiRectangle(printArea);
      // min(displayBounds.x, 0) is the scrolled-off part in display pixels. It is converted to
      // image units and taken relative to the area origin. For example, x -200, scale 0.5 and area
      // x 100 give -400 - 100 = -500.
      final long x_pos = (long)(Math.min(displayBounds.x,0)/scale_factor) - printArea.x;
      final long y_pos = (long)(Math.min(displayBounds.y,0)/scale_factor) - printArea.y;
      annotationProcessor.setPrintOrCopyVisible(true,new jiRectangle(x_pos,y_pos,printArea.width,printArea.height),printOrCopyVisibleArea);
    } else if(copyingImage && copyingArea != null){
      tmp = new jiRectangle(copyingArea);
      final long x_pos = (long)(Math.min(displayBounds.x,0)/scale_factor) - copyingArea.x;
      final long y_pos = (long)(Math.min(displayBounds.y,0)/scale_factor) - copyingArea.y;
      annotationProcessor.setPrintOrCopyVisible(true,new jiRectangle(x_pos,y_pos,copyingArea.width,copyingArea.height),printOrCopyVisibleArea);
    } else {
      annotationProcessor.setPrintOrCopyVisible(false,null,printOrCopyVisibleArea);
    }

    jiDimension annotRenderSize = getAnnotRenderSize();
    // An explicit region overrides both the size and the area to draw.
    if (p_Region != null) {
        annotRenderSize = new jiDimension(p_Region.getSize());
        tmp = new jiRectangle(p_Region);
    }
    // On a page error, annotations are drawn only if the configuration asks for it.
    if (jiConfig.isSet(jiConfig.DISPLAY_ANNOTATIONS_WHEN_ERROR, parentId)
        || !this.isPageError()) {
      annotationProcessor.drawAnnotations(imageHeader,
          p_Image, // the rendered image
          annotations_to_use, // the annotations being drawn to the image
          getScaleFactor(),
          currentImageRotation,
          current_image_orientation,
          isInvert(),
          getFadePercent(),
          printing, // whether printing or not
          parent, // the document
          tmp, // the region of the image to draw
          annotRenderSize, // the size to draw the annotations for
          false,
          false,
          true,
          true,
          page,
          updater,
          netCache,
          forceRenderFileCaching,
          p_BackMask,
          parent.isEnhance(),
          parent.getEnhanceState()
          );
    }
  }

  protected jiDimension getAnnotRenderSize() {
    return new jiDimension(this.getSize());
  }

  private final void checkAnnotationThumbUpdate() {
    // The flag stops re-entry while a thumbnail update is firing. It is cleared in finally, even
    // on failure.
    if (!checkingThumbUpdate) {
      try {
        checkingThumbUpdate = true;
        if (!isThumbnail()) {
          if (annotationProcessor != null && annotationProcessor.anyItemWasUpdated()) {
            // The update flag is cleared before the thumbnail refresh. A thumbnail is refreshed
            // only when thumbnails are kept separately.
            annotationProcessor.clearItemWasUpdated();
            if (separateThumbnails) {
              updateThumb(getPage());
            }
          }
        }
      }catch (final Exception e) {
        jiLogManager.handleException(this.parentId, e);
      }finally {
        checkingThumbUpdate = false;
      }
    }
  }

  private final void updateThumb(final int page) {
    if (!thumbnail) {
      int thumbPage = page;
      // pages -2 and -3 are reported as -1
      if (page == -2 || page == -3) {
        thumbPage = -1;
      }
      fireDisplayUpdate(new jiDisplayEvent(this, 28,
          thumbPage));
    }
  }

  @Override
  public final void setItemDefaults(final jiAnnotationItemDefaults item) {
    annDefaults = item;
  }

  @Override
  public final jiAnnotationItemDefaults getItemDefaults() {
    return annDefaults;
  }

  @Override
  public final void setHighlightType(final int type) {
    this.annHighlightType = type;
  }

  @Override
  public final int getHighlightType() {
    return this.annHighlightType;
  }

  @Override
  public final void clearAnnotationHistories() {
    // Histories are cleared only in the annotation editor. Failures are logged, not thrown.
    if (isAnnotationEditor()) {
      try {
        final jiAnnotations annotations = this.getAnnotations();
        if (annotations != null) {
          annotations.clearHistories();
        }
      } catch (final Exception e) {
        jiLogManager.handleException(this.parentId, e);
      }
    }
  }
}
