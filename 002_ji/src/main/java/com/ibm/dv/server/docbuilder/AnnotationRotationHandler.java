/*
 * Rotates the annotations of one page by the given Rotation so they stay aligned with the rotated
 * page. transformAnnotation walks the whole annotation list, finishes parsing each item on the
 * requested page and hands it to a method chosen by its type code. Those methods edit the item in
 * place, so the same list object is returned. Each one reads the page size the item was drawn
 * against, builds one AffineTransform from it, moves the shape's points through that transform,
 * and then stores the new geometry and the page size, with width and height swapped for RIGHT and
 * LEFT.
 */
package com.ibm.dv.server.docbuilder;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.awt.jiPolygon;
import ji.streamer.servlet.jiPageInfo;
import ji.util.Rotation;
import ji.util.TransformUtil;

public class AnnotationRotationHandler {
  public jiAnnotations transformAnnotation(jiAnnotations annotations, Rotation rotation,
      jiAnnotationParseHelper annotationParseHelper, jiPageInfo pinfo, int pageNum, ImageStampSizeResolver imageSizeResolver) throws Exception {
    jiAnnotationItem item = null;
    int lastType = -1;

    for (int i = 0; i < annotations.size(); i++) {
      item = annotations.getAnnotationAt(i);
      // Only items whose page number equals pageNum are parsed and rotated; all other items stay
      // as they are in the returned list.
      if (item.getPageNumber(pinfo.getPageNumber()) == pageNum) {
        lastType = item.getType();
        // Parsing is finished before the switch, so each rotate method reads the item's geometry
        // after finishParse has run.
        item.finishParse(annotationParseHelper, null, pageNum, annotationParseHelper.getUserId());

        // dispatch on the annotation type code
        switch (lastType) {
        case jiAnnotationItem.RECTANGLE:
        case jiAnnotationItem.REDACT:
        case jiAnnotationItem.HIGHLIGHT:
          rotateRectangle(item, rotation, pinfo, pageNum);
          break;
        case jiAnnotationItem.OVAL:
          rotateOval(item, rotation, pinfo, pageNum);
          break;
        case jiAnnotationItem.POLYGON:
        case jiAnnotationItem.OPEN_POLYGON:
        case jiAnnotationItem.FREEHAND:
        case jiAnnotationItem.REDACTPOLY:
        case jiAnnotationItem.HIGHLIGHTPOLY:
          rotatePolygon(item, rotation, pinfo, pageNum);
          break;
        case jiAnnotationItem.LINE:
        case jiAnnotationItem.ARROW:
          rotateLine(item, rotation, pinfo, pageNum);
          break;
        case jiAnnotationItem.TEXT:
          rotateText(item, rotation, pinfo, pageNum);
          break;
        // Notes are rotated through their polygon points, the same way as polygon shapes.
        case jiAnnotationItem.NOTE:
          rotatePolygon(item, rotation, pinfo, pageNum);
          break;
        case jiAnnotationItem.STAMP:
          rotateStamp(item, rotation, pinfo, pageNum, imageSizeResolver);
          break;
        // Type codes not listed above are left untouched.
        default:
          break;
        }
      }
    }
    return annotations;
  }

  /**
   * Rotate image stamp annotations. The tricky part is that the image stamp can resize to actual image size
   */
  private jiAnnotationItem rotateStamp(jiAnnotationItem item, Rotation rotation, jiPageInfo pinfo,
      int pageNum, ImageStampSizeResolver imageSizeResolver) throws Exception {
    // The flagged getRectangle(true) is used here and in rotateRectangle, while rotateText calls
    // getRectangle() without it.
    Rectangle originalRect = item.getRectangle(true).getRect();
    Point[] pt;
    Dimension pageSize = this.getPageSizeDimension(item, pinfo);
    int theight = (int) pageSize.getHeight();
    int twidth = (int) pageSize.getWidth();
    
    // If the annotation is being rotated but the width and height were not
    // updated on the client for the autoresize, then we are resolving the size
    // on the server here.
    if ((originalRect.getWidth() == 0) && (originalRect.getHeight() == 0)) {
      Rectangle calculatedRect = imageSizeResolver.getImageSize(item);
      originalRect = calculatedRect;
    }

    // The page height is passed before the width, and the transform is built from the size before
    // rotation; the same transform moves all four corners.
    AffineTransform affineTransform = TransformUtil.getTransform(theight, twidth, 1, 1, rotation);
    pt = this.transformRectangle((int) originalRect.getX(),
        (int) originalRect.getY(), (int) originalRect.getWidth(),
        (int) originalRect.getHeight(), affineTransform);
    // now calculate rotation
    int anno_rotation = rotation.getDegrees() + item.getRotation();
    if (anno_rotation >= 360)
      anno_rotation = anno_rotation - 360 * (anno_rotation / 360);

    // For a rotation other than RIGHT, HALF or LEFT the rectangle and page size stay as they were,
    // but setRotation below still stores anno_rotation.
    switch (rotation) {
    // Corners from transformRectangle are indexed 0 top-left, 1 top-right, 2 bottom-left, 3
    // bottom-right of the original box. For RIGHT, the transformed pt[2] becomes the new origin,
    // and the new width and height are the distances pt[2]-pt[0] across and pt[0]-pt[1] down.
    case RIGHT:
      item.setRectangle((long) pt[2].getX(), (long) pt[2].getY(),
          Math.abs((long) (pt[2].getX() - pt[0].getX())),
          Math.abs((long) (pt[0].getY() - pt[1].getY())));
      // Dimension takes width first, so passing theight first makes the old height the new width,
      // matching a page turned on its side.
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    case HALF:
      item.setRectangle((long) pt[3].getX(), (long) pt[3].getY(),
          Math.abs((long) (pt[3].getX() - pt[2].getX())),
          Math.abs((long) (pt[3].getY() - pt[1].getY())));
      // A half turn keeps the page's orientation, so width and height are stored unswapped.
      item.setPageSizeOnly(new Dimension(twidth, theight), pageNum);
      break;
    case LEFT:

      item.setRectangle((long) pt[1].getX(), (long) pt[1].getY(),
          Math.abs((long) (pt[1].getX() - pt[3].getX())),
          Math.abs((long) (pt[1].getY() - pt[0].getY())));

      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    }
    // The stamp's rotation is accumulated onto its existing angle, unlike rotateText, which sets a
    // fixed angle.
    item.setRotation(anno_rotation);
    return item;
  }

  /**
   * Uses the same corner choice per rotation as rotateStamp, but with no size resolution and no
   * change to the item's rotation. This path handles rectangles, redactions and highlights.
   */
  private jiAnnotationItem rotateRectangle(jiAnnotationItem item, Rotation rotation, jiPageInfo pinfo,
      int pageNum) {
    Rectangle originalRect = item.getRectangle(true).getRect();
    Point[] pt;
    Dimension pageSize = this.getPageSizeDimension(item, pinfo);
    int theight = (int) pageSize.getHeight();
    int twidth = (int) pageSize.getWidth();

    AffineTransform affineTransform = TransformUtil.getTransform(theight, twidth, 1, 1, rotation);
    pt = this.transformRectangle((int) originalRect.getX(), (int) originalRect.getY(),
        (int) originalRect.getWidth(), (int) originalRect.getHeight(), affineTransform);

    switch (rotation) {
    case RIGHT:
      item.setRectangle((long) pt[2].getX(), (long) pt[2].getY(), Math.abs((long) (pt[2].getX() - pt[0].getX())),
          Math.abs((long) (pt[0].getY() - pt[1].getY())));
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    case HALF:
      item.setRectangle((long) pt[3].getX(), (long) pt[3].getY(), Math.abs((long) (pt[3].getX() - pt[2].getX())),
          Math.abs((long) (pt[3].getY() - pt[1].getY())));
      item.setPageSizeOnly(new Dimension(twidth, theight), pageNum);
      break;
    case LEFT:

      item.setRectangle((long) pt[1].getX(), (long) pt[1].getY(), Math.abs((long) (pt[1].getX() - pt[3].getX())),
          Math.abs((long) (pt[1].getY() - pt[0].getY())));
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    default:
      break;
    }
    return item;
  }

  /**
   * Both endpoints go through the transform and keep their order, so the start point stays the
   * start point and no corner needs to be chosen.
   */
  private jiAnnotationItem rotateLine(jiAnnotationItem item, Rotation rotation, jiPageInfo pinfo, int pageNum) {
    int[] xVal = new int[2];
    int[] yVal = new int[2];
    Point[] pt;
    xVal[0] = (int) item.getX();
    yVal[0] = (int) item.getY();
    xVal[1] = (int) item.getX2();
    yVal[1] = (int) item.getY2();

    Dimension pageSize = this.getPageSizeDimension(item, pinfo);
    int theight = (int) pageSize.getHeight();
    int twidth = (int) pageSize.getWidth();

    // The transform is built from the double page size; the int copies are used only for the
    // swapped page size below.
    AffineTransform affineTransform = TransformUtil.getTransform(pageSize.getHeight(), pageSize.getWidth(), 1, 1,
        rotation);
    pt = this.transformLine(xVal[0], yVal[0], xVal[1], yVal[1], affineTransform);
    item.setXY((long) pt[0].getX(), (long) pt[0].getY());
    item.setXY2((long) pt[1].getX(), (long) pt[1].getY());
    switch (rotation) {
    case RIGHT:
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    case HALF:
      item.setPageSizeOnly(new Dimension(twidth, theight), pageNum);
      break;
    case LEFT:
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    default:
      break;
    }
    return item;
  }

  /**
   * The radii are treated as a width-by-height box at (x, y). The box's transformed corners give
   * the new radii, using the same corner pairs as rectangles. The new position, however, is the
   * transformed (x, y) itself, not the corner chosen for rectangles.
   */
  private jiAnnotationItem rotateOval(jiAnnotationItem item, Rotation rotation, jiPageInfo pinfo,
      int pageNum) {
    int x = (int) item.getX();
    int y = (int) item.getY();
    int h = (int) item.getRadiusH();
    int w = (int) item.getRadiusW();

    Dimension pageSize = this.getPageSizeDimension(item, pinfo);
    int theight = (int) pageSize.getHeight();
    int twidth = (int) pageSize.getWidth();

    Point[] pt;
    Point[] ptXY;

    AffineTransform affineTransform = TransformUtil.getTransform(theight, twidth, 1, 1, rotation);
    pt = this.transformRectangle(x, y, w, h, affineTransform);
    ptXY = this.transformOval(x, y, affineTransform);

    item.setXY((long) ptXY[0].getX(), (long) ptXY[0].getY());
    switch (rotation) {
    case RIGHT:
      item.setRadiusWH(Math.abs((long) (pt[2].getX() - pt[0].getX())), Math.abs((long) (pt[0].getY() - pt[1].getY())));
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    case HALF:
      item.setRadiusWH(Math.abs((long) (pt[3].getX() - pt[2].getX())), Math.abs((long) (pt[3].getY() - pt[1].getY())));
      item.setPageSizeOnly(new Dimension(twidth, theight), pageNum);
      break;
    case LEFT:

      item.setRadiusWH(Math.abs((long) (pt[1].getX() - pt[3].getX())), Math.abs((long) (pt[1].getY() - pt[0].getY())));
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    default:
      break;
    }
    return item;
  }

  /**
   * The transform is built from the size read at the top, before the switch below stores the
   * swapped page size.
   */
  private jiAnnotationItem rotatePolygon(jiAnnotationItem item, Rotation rotation, jiPageInfo pinfo,
      int pageNum) {
    Dimension pageSize = this.getPageSizeDimension(item, pinfo);
    int theight = (int) pageSize.getHeight();
    int twidth = (int) pageSize.getWidth();

    jiPolygon p;
    AffineTransform affineTransform = TransformUtil.getTransform(theight, twidth, 1, 1, rotation);
    switch (rotation) {
    case RIGHT:
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    case HALF:
      item.setPageSizeOnly(new Dimension(twidth, theight), pageNum);
      break;
    case LEFT:
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    default:
      break;
    }
    // Every vertex goes through the same transform, and the vertex count and order are kept.
    p = this.transformPolygon(item.getPolygon().getXPoints(), item.getPolygon().getYPoints(), affineTransform);
    item.setPoly(p);
    return item;
  }

  private jiAnnotationItem rotateText(jiAnnotationItem item, Rotation rotation, jiPageInfo pinfo,
      int pageNum) {
    ((ji.annotate.jiAnnotationItem) item).setAllowAutoResize(false);
    ((ji.annotate.jiAnnotationItem) item).setAutoResize(false);
    Rectangle originalRect;
    originalRect = item.getRectangle().getRect();
    Point[] pt;
    Dimension pageSize = this.getPageSizeDimension(item, pinfo);
    int theight = (int) pageSize.getHeight();
    int twidth = (int) pageSize.getWidth();

    AffineTransform affineTransform = TransformUtil.getTransform(pageSize.getHeight(), pageSize.getWidth(), 1, 1,
        rotation);
    pt = this.transformRectangle((int) originalRect.getX(), (int) originalRect.getY(),
        (int) originalRect.getWidth(), (int) originalRect.getHeight(), affineTransform);

    // Each case sets a fixed angle of 90, 180 or 270 that overwrites any earlier rotation, rather
    // than adding to it as rotateStamp does.
    switch (rotation) {
    case RIGHT:
      item.setRotation(90);
      item.setRectangle((long) pt[2].getX(), (long) pt[2].getY(),
          Math.abs((long) (pt[2].getX() - pt[0].getX())),
          Math.abs((long) (pt[0].getY() - pt[1].getY())));
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    case HALF:
      item.setRotation(180);
      item.setRectangle((long) pt[3].getX(), (long) pt[3].getY(),
          Math.abs((long) (pt[3].getX() - pt[2].getX())),
          Math.abs((long) (pt[3].getY() - pt[1].getY())));
      item.setPageSizeOnly(new Dimension(twidth, theight), pageNum);
      break;
    case LEFT:
      item.setRotation(270);
      item.setRectangle((long) pt[1].getX(), (long) pt[1].getY(),
          Math.abs((long) (pt[1].getX() - pt[3].getX())),
          Math.abs((long) (pt[1].getY() - pt[0].getY())));
      item.setPageSizeOnly(new Dimension(theight, twidth), pageNum);
      break;
    default:
      break;
    }

    return item;
  }

  /**
   * Returns the corners as top-left, top-right, bottom-left, bottom-right (indices 0 to 3), the
   * order the rotate methods rely on when picking the new origin. For example, x=10, y=20, w=30,
   * h=5 gives (10,20), (40,20), (10,25), (40,25) before the transform. The points are transformed
   * in place, and because they are Point they keep integer coordinates rounded from the
   * transform's double results.
   */
  private Point[] transformRectangle(int x, int y, int w, int h, AffineTransform affineTransform) {
    Point[] pt = new Point[4];
    pt[0] = new Point(x, y);
    pt[1] = new Point((x + w), y);
    pt[2] = new Point(x, (y + h));
    pt[3] = new Point((x + w), (y + h));
    affineTransform.transform(pt, 0, pt, 0, 4);
    return pt;
  }

  /**
   * Same in-place, integer-rounded transform as transformRectangle, applied to just the two
   * endpoints.
   */
  private Point[] transformLine(int x, int y, int x2, int y2, AffineTransform affineTransform) {
    Point[] pt = new Point[2];
    pt[0] = new Point(x, y);
    pt[1] = new Point((x2), y2);
    affineTransform.transform(pt, 0, pt, 0, 2);
    return pt;
  }

  /**
   * Transforms only the single anchor point; the caller derives the size separately from a
   * transformed box.
   */
  private Point[] transformOval(int x, int y, AffineTransform affineTransform) {
    Point[] pt = new Point[1];
    pt[0] = new Point(x, y);
    affineTransform.transform(pt, 0, pt, 0, 1);
    return pt;
  }

  /**
   * y must have at least x.length entries; any further entries in y are ignored. Coordinates are
   * already rounded to integers by Point, so the casts below do not change them.
   */
  private jiPolygon transformPolygon(int[] x, int[] y, AffineTransform affineTransform) {
    Point[] pt = new Point[x.length];
    int[] xNew = new int[x.length];
    int[] yNew = new int[x.length];
    for (int i = 0; i < x.length; i++) {
      pt[i] = new Point(x[i], y[i]);
    }
    affineTransform.transform(pt, 0, pt, 0, x.length);
    for (int i = 0; i < pt.length; i++) {
      xNew[i] = (int) (pt[i].getX());
      yNew[i] = (int) (pt[i].getY());
    }
    return (new jiPolygon(xNew, yNew, xNew.length));
  }

  /**
   * Prefers the page size stored on the item and falls back to the page info when it is null.
   * Width and height always come from the same source because both test the same null. The result
   * is (width, height), while callers pass height first to getTransform.
   */
  private Dimension getPageSizeDimension(jiAnnotationItem item, jiPageInfo pinfo) {
    Dimension pageSize = item.getPageSize();
    int theight = (pageSize != null) ? (int) pageSize.getHeight() : pinfo.getHeight();
    int twidth = (pageSize != null) ? (int) pageSize.getWidth() : pinfo.getWidth();
    return new Dimension(twidth, theight);
  }

}
