package ji.annotate;
import java.awt.Graphics;
import ji.awt.jiPoint;
import ji.awt.jiRectangle;
import ji.document.jiDocumentConfig;

/**
 * Holds the document's rotation and flip and the parentId used to read document configuration.
 * scrolledRectangle combines these with an annotation item's own rotation and flip.
 */
public class jiAnnotate {
  /**
   * Document rotation in degrees. Only 0, 90, 180 and 270 select special corner handling in
   * scrolledRectangle.
   */
  private int rotation;
  /**
   * Document flip. The branches in scrolledRectangle test the values 0 to 3.
   */
  private int flip;
  /**
   * Key for the configuration lookup that enables rotated-item handling.
   */
  private final String parentId;

  /**
   * Builds a new rectangle from three points passed through scrolledPoint: p1 gives the origin, p1
   * to p2 the width and p2 to p3 the height. The input rectangle is only read. When the
   * rotated-resize flag is set, items of type 7 with a nonzero rotation pick those points by
   * document rotation, item rotation, item flip and document flip.
   */
  protected final jiRectangle scrolledRectangle(jiRectangle rectangle, 
                                              Graphics g, jiAnnotationItem item) {
    // A fresh rectangle is returned on every call, so callers can change it without touching the
    // input rectangle.
    jiRectangle scrolledRectangle = new jiRectangle();
    jiPoint p1 = null, p2 = null, p3 = null;
    // Stays true unless a branch below chooses its own points. Those branches run only when the
    // flag read for parentId is set, the item type is 7 and the item rotation is nonzero.
    // Otherwise the plain corners are always used.
    boolean scrollNormally = true;
    // Rotated items of type 7 pick their corner points from the document's
    // rotation and flip combined with the item's own rotation and flip
    if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) &&
      item.getType() == 7 && item.getRotation() != 0) {
      switch(rotation) { // Rotation of the document, in degrees
      case 0:
        // The item rotation is compared for exact equality, so a value such as 89.5 matches none
        // of the branches here and the plain corners are used.
        if (item.getRotation() == 90.0) {
          switch(item.getFlip()) { // flip of the annotation item
          case 0:
          case 2:
            if (flip == 0 || flip == 2) {
              // The origin moves one width to the left of the input x. For x = 100, width = 40, y
              // = 20 and height = 30 the points are (60, 20), (100, 20) and (100, 50), giving
              // origin (60, 20), width 40 and height 30 in input coordinates.
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            } else if (flip == 1 || flip == 3) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              // Here the span starts one width right of x and ends two widths right. For x = 100
              // and width = 40, p1 is at 140 and p2 at 180.
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            }
            break;
          default:
            if (flip == 1 || flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            } else if (flip == 0 || flip == 2) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            }
            break;
          }
          // Cleared once the item rotation has matched, whatever the item flip was, so the points
          // from the switch above replace the plain corners.
          scrollNormally = false;
        } else if (item.getRotation() == 180.0) {
          switch(item.getFlip()) {
          case 0:
            if (flip == 0) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == 1) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y, g);
            } else if (flip == 2) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            } else if (flip == 3) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            }
            break;
          case 1:
            if (flip == 0) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            } else if (flip == 1) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            } else if (flip == 2) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            } else if (flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            }
            break;
          case 2:
          case 3:
            // For item flip 2 or 3 the plain corners are chosen whatever the document flip, and
            // scrollNormally is still cleared below.
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          default:
            break;
          }
          scrollNormally = false;
        } else if (item.getRotation() == 270.0) {
          switch(item.getFlip()) {
          case 0:
          case 1:
            if (flip == 2 || flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
              // The 2L makes this argument a long equal to y plus two heights, so the call has to
              // resolve to a scrolledPoint that accepts a long y. With y = 20 and height = 30 this
              // is 80.
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height * 2L, g);
            } else if (flip == 0 || flip == 1) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            }
            break;
          case 2:
          case 3:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            // p3 lies above p2 here. Math.abs below still gives a positive height, so y = 20 and
            // height = 30 yield 30.
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
            break;
          default:
            break;
          }
          scrollNormally = false;
        }
        break;
      // Under this document rotation, scrollNormally is cleared only inside the 90, 180 and 270
      // item-rotation branches. Any other item rotation keeps the plain corners.
      case 90:
        if (item.getRotation() == 90.0) {
          scrollNormally = false;
          switch(item.getFlip()) {
          case 0:
          case 2:
            if (flip == 0 || flip == 2) {
              // p2 lies one width left of p1, so p1 marks the right end of the span. For x = 100
              // and width = 40 the origin x stays 100, and Math.abs below still gives width 40.
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
            } else if (flip == 1 || flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            }
            break;
          case 1:
          case 3:
            if (flip == 0 || flip == 2) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            } else if (flip == 1 || flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                             rectangle.y + rectangle.height, g);
            }
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 180.0) {
          scrollNormally = false;
          switch(item.getFlip()) {
          case 0:
            if (flip == 0) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y, g);
            } else if (flip == 1) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            } else if (flip == 2) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == 3) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            }
            break;
          case 1:
            if (flip == 0) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            } else if (flip == 1) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == 2) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            } else if (flip == 3) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            }
            break;
          case 2:
          case 3:
            if (flip == 0) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            } else if (flip == 1) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
            } else if (flip == 2) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
            } else if (flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            }
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 270) {
          scrollNormally = false;
          switch(item.getFlip()) {
          case 0:
            // Any document flip other than 2 or 3 takes this branch, including values outside 0 to
            // 3, so this item flip always assigns all three points.
            if (flip != 2 && flip != 3) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            } else {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            }
            break;
          case 1:
            if (flip == 1 || flip == 0) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            } else if (flip == 2 || flip == 3) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            }
            break;
          case 2:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          case 3:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          default:
            break;
          }
        }
        break;
      case 180:
        if (item.getRotation() == 90.0) {
          switch(item.getFlip()) {
          case 0:
          case 2:
            if (flip == 0 || flip == 2) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            } else if (flip == 1 || flip == 3) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            }
            break;
          case 1:
          case 3:
            if (flip == 0 || flip == 2) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            } else if (flip == 1 || flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            }
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 270.0) {
          switch(item.getFlip()) {
          case 0:
            if (flip == 0 || flip == 1) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              // p1 sits one height below p2, so the origin y is y + height while the height still
              // comes from p2 and p3. For y = 20 and height = 30 the origin y is 50, and p2 to p3
              // spans 20 to -10.
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == 2 || flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            }
            break;
          case 1:
            if (flip == 2 || flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              // Computed in long as y minus two heights. With y = 20 and height = 30 the point
              // lands at -40, one height above p2 at -10.
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height * 2L, g);
            } else if (flip == 0 || flip == 1) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            }
            break;
          case 2:
          case 3:
            if (flip == 2 || flip == 1) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == 0 || flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            }
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 0) {
          p1 = scrolledPoint(rectangle.x + rectangle.width, 
                             rectangle.y + rectangle.height, g);
          p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
          p3 = scrolledPoint(rectangle.x, rectangle.y, g);
        } else if (item.getRotation() == 180) {
          switch(item.getFlip()) {
          case 0:
            if (flip == 0) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == 1) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == 2) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == 3) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            }
            break;
          case 1:
            if (flip == 0 || flip == 1) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            } else if (flip == 2 || flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            }
            break;
          case 2:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          case 3:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          default:
            break;
          }
        }
        // Unlike the 0 and 90 document rotations, this clears the flag whether or not an
        // item-rotation branch above assigned points.
        scrollNormally = false;
        break;
      case 270:
        // Cleared before the item rotation is examined, so under this document rotation the plain
        // corners are not used for any item rotation.
        scrollNormally = false;
        if (item.getRotation() == 270.0) {
          switch(item.getFlip()) {
          case 0:
            if (flip == 2 || flip == 3) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == 0 || flip == 1) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            }
            break;
          case 1:
            if (flip == 0 || flip == 1) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            } else if (flip == 2 || flip == 3) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              // Long arithmetic for x plus two widths, matching the int form x + width + width
              // used elsewhere. With x = 100 and width = 40, p2 lands at 180.
              p2 = scrolledPoint(rectangle.x + rectangle.width * 2L, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width * 2L, 
                                         rectangle.y - rectangle.height, g);
            }
            break;
          case 2:
          case 3:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 180.0) {
          switch(item.getFlip()) {
          case 0:
            if (flip == 0) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            } else if (flip == 1) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == 2) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y + rectangle.height + rectangle.height, g);
            } else if (flip == 3) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width + rectangle.width, rectangle.y, g);
            }
            break;
          case 1:
            if (flip == 0) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
            } else if (flip == 1) {
              p1 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            } else if (flip == 2) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            } else if (flip == 3) {
              p1 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
            }
            break;
          case 2:
            if (flip == 0) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            } else if (flip == 1) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == 2) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            }
            break;
          case 3:
            if (flip == 0) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
            } else if (flip == 1) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == 2) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            } else if (flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y, g);
              p2 = scrolledPoint(rectangle.x - rectangle.width, rectangle.y, g);
              p3 = scrolledPoint(rectangle.x - rectangle.width, 
                                 rectangle.y - rectangle.height, g);
            }
            break;
          default:
            break;
          }
        } else if (item.getRotation() == 0) {
          p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
          p2 = scrolledPoint(rectangle.x + rectangle.width, 
                             rectangle.y + rectangle.height, g);
          // p3 is not below p2 here. Only its y is used, so the height is |y - (y + height)|,
          // which equals the height.
          p3 = scrolledPoint(rectangle.x, rectangle.y, g);
        } else if (item.getRotation() == 90) {
          switch(item.getFlip()) {
          case 0:
          case 2:
            if (flip == 0 || flip == 2) {
              p1 = scrolledPoint(rectangle.x, rectangle.y + rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y + rectangle.height, g);
              p3 = scrolledPoint(rectangle.x, rectangle.y, g);
            } else if (flip == 1 || flip == 3) {
              p1 = scrolledPoint(rectangle.x, rectangle.y - rectangle.height, g);
              p2 = scrolledPoint(rectangle.x + rectangle.width, 
                                 rectangle.y - rectangle.height, g);
              // p3 lies two heights above y, and the distance from p2 to p3 is still one height.
              // For y = 20 and height = 30, p2.y is -10 and p3.y is -40.
              p3 = scrolledPoint(rectangle.x, 
                                 rectangle.y - rectangle.height - rectangle.height, g);
            }
            break;
          case 1:
          case 3:
            p1 = scrolledPoint(rectangle.x, rectangle.y, g);
            p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
            p3 = scrolledPoint(rectangle.x + rectangle.width, 
                               rectangle.y + rectangle.height, g);
            break;
          default:
            break;
          }
        }
        break;
      // Document rotations other than 0, 90, 180 and 270 keep scrollNormally true and use the
      // plain corners.
      default:
        break;
      }
    }
    // When no branch chose its own points, the plain top-left, top-right and bottom-right corners
    // are used. The lines below read p1, p2 and p3 without a null check, so any path that sets
    // scrollNormally to false has to assign all three points first.
    if (scrollNormally) {
      p1 = scrolledPoint(rectangle.x, rectangle.y, g);
      p2 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y, g);
      p3 = scrolledPoint(rectangle.x + rectangle.width, rectangle.y + rectangle.height, g);
    }
    // p1 is the origin, p1..p2 spans the width and p2..p3 the height
    scrolledRectangle.x = p1.x;
    scrolledRectangle.y = p1.y;
    // Math.abs keeps the width non-negative when p2 lies left of p1, as in the branches that use x
    // - width for p2. For x = 100 and width = 40, p1 at 100 and p2 at 60 still give width 40,
    // while the origin stays at p1.
    scrolledRectangle.width = Math.abs(p2.x - p1.x);
    // The height comes only from p2 and p3, so p1 may sit at a different y than p2. With y = 20
    // and height = 30, p2 at 20 and p3 at -10 give height 30.
    scrolledRectangle.height = Math.abs(p3.y - p2.y);
    return scrolledRectangle;
  }
}
