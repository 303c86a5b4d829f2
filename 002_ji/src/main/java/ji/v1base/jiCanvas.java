/*
 * Base AWT panel for viewer widgets that draws its own border and, optionally, a gradient fill,
 * and joins the viewer's focus and key handling through parentId. Border geometry and colours live
 * in the jiBorder field. The setters that change the border style or shadow width first erase the
 * old border through getGraphics() and then repaint. Both paint and update lead to paintComponent,
 * which draws the gradient for jiGradientComponent subclasses when doGradient is set and then the
 * border. releaseResources undoes the focus and key registrations, once.
 */
package ji.v1base;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import ji.graphic.jiBorder;
import ji.graphic.jiGradientComponent;
import ji.graphic.jiGraphicsUtils;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiFocusComponent;
import ji.v1event.jiFocusManager;

import valritor.logging.jiLogManager;

public class jiCanvas extends Panel implements jiFocusComponent, KeyListener {
  jiFocusManager focusManager;
  protected jiBorder border=new jiBorder();
  private boolean painting=false;
  /**
   * When null, getInsets falls back to the border's insets; setInsets stores a new Insets built
   * from the values, so later edits to the caller's object do not leak in.
   */
  private Insets insets=null;
  private boolean acceptFocus=false;
  private boolean released=false;
  private boolean enabled=true;
  private int iw=0;
  private int ih=0;
  private String htv=null;
  private int lastKey;
  /**
   * Shared count of canvases built with the one-argument constructor; each takes the new count as
   * its id, so the first gets "1" and the third "3".
   */
  private static int numCanvas = 0;
  private String id = null;
  private boolean ita = false;
  private String focusId=null;
  
  /**
   * When false, clearInsideBorder does nothing and update repaints without first erasing the area
   * inside the border.
   */
  private boolean allowClearInside=true;

  protected String parentId=null;
  /**
   * Has effect only in a jiGradientComponent subclass, where it makes paintComponent draw the
   * faded fill and makes isOpaque return false.
   */
  protected boolean doGradient=false;
    
  public void setAllowClearInside(boolean value) {
    allowClearInside=value;
  } // setAllowClearInside()


	/**
	 * This constructor neither increments numCanvas nor assigns an id, so getId returns null until
	 * setId is called.
	 */
	public jiCanvas(final String parentId, final boolean b) {		
		jbInit(parentId);
	} // constructor

	public jiCanvas(final String parentId) {
	  numCanvas++;
	  id = ""+numCanvas;
	  jbInit(parentId);
	}
  
  public void setFocusRingId(String id) {
    focusId=id;
  } // setFocusRingId()
  
  public String getFocusRingId() {
    return focusId;
  }
  
  public jiFocusManager getFocusManager() {return focusManager;}
  public void setFocusManager(jiFocusManager fm) {focusManager=fm;}
  
  public final void setBorderColor(final Color c) {
    try {
      border.setBorderColor(c);
      repaint();
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
    }      
  }   


  public void setId(final String s) {id = s;}
  public String getId() {return id;}
  
/**
 * False only for a jiGradientComponent with doGradient set; clearInsideBorder then skips its erase
 * so the gradient is not wiped.
 */
public boolean isOpaque() {
	return !doGradient || !(this instanceof jiGradientComponent);
}  
  
  private void jbInit(final String parentId) {
    try {
    this.parentId=parentId;
    } catch (final Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }
  
  public void disableDefaultKeyListener() {
    removeKeyListener(this);
  } // disableDefaultKeyListener
  
  /**
   * Acts only on a real change; disabling a canvas that holds focus asks jiUtil2 to move focus, so
   * it does not stay on a disabled control.
   */
  public void setEnabled(final boolean b) {
    if(enabled != b) {
      enabled = b;
      super.setEnabled(b);
      
      if((b == false) && jiUtil2.hasFocus(parentId, this)) {
        jiUtil2.reassessFocus(parentId);
      } // if
    } // if
  } // setEnabled()
  
  /**
   * The key handlers do nothing here, so subclasses override only the events they need;
   * disableDefaultKeyListener detaches this canvas as its own listener.
   */
  public void keyTyped(final KeyEvent  e) {
    ;
  }
  
  public void keyPressed(final KeyEvent  e) {
    ;
  }
  
  public void keyReleased(final KeyEvent  e) {
    ;
  }
  
  public void setActualHelpText(final String htv) {this.htv=htv;}  
  public String getHelpText(final String ctrlId) {return htv;}
      
  public void setInsets(final Insets i) {insets=new Insets(i.top,i.left,i.bottom,i.right);}
  
  public Insets getInsets() {
    if(insets==null)
    	return border.getInsets();
    else
    	return insets;
  } // getInsets()
  
  /**
   * The old border is erased while the old style is still set, so its own area is cleared before
   * the new style draws; an unchanged style does nothing.
   */
  public void setBorderStyle(final int style) {
    try {
      if(style != border.getBorderStyle()) {
        border.clearBorder(this, getGraphics());
        border.setBorderStyle(style);
        repaint();
      } // if
      
    } catch(final Exception e) {
      jiLogManager.handleException(parentId, e);
    }      
  } // setBorderStyle()
  
  public int getBorderStyle() {    
    return border.getBorderStyle();
  }
  
  public void setDarkShade(final Color c) {
    border.setDarkShade(c);
  } // setDarkShade()
  
  public Color getDarkShade() {
    return border.getDarkShade();
  } // getDarkShade()
  
  public void setLightShade(final Color c) {
    border.setLightShade(c);
  } // setLightShade()
  
  public Color getLightShade() {
    return border.getLightShade();
  } // getLightShade()
  
  public final void setJoinTop(final boolean b) {border.setJoinTop(b);}  
  public final boolean getJoinTop() {return border.getJoinTop();}  
  
  public final void setJoinBottom(final boolean b) {border.setJoinBottom(b);}  
  public final boolean getJoinBottom() {return border.getJoinBottom();}  
  
  public final void setJoinLeft(final boolean b) {border.setJoinLeft(b);}  
  public final boolean getJoinLeft() {return border.getJoinLeft();}  
  
  public final void setJoinRight(final boolean b) {border.setJoinRight(b);}  
  public final boolean getJoinRight() {return border.getJoinRight();}
  
  public void clearInsideBorder() {
    try {
      if(allowClearInside) {
        if(isOpaque()) {
          border.clearInsideBorder(this, getGraphics());
        } // if
      } // if
    } catch(final Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  } // clearInsideBorder()

  public Rectangle getInsideArea() {
    return border.getInsideArea(this);
  } // getInsideArea()
  
  public void clearBorder() {
    try {
      border.clearBorder(this, getGraphics());
    } catch(final Exception e) {
      jiLogManager.handleException(parentId, e);
    }      
  } // clearBorder()  
  
  public void clearAll() {
    try {
      border.clearAll(this, getGraphics());
    } catch(final Exception e) {
      jiLogManager.handleException(parentId, e);
    }      
  } // clearAll()
  

    
  public boolean isVisible() {
    return super.isVisible();
  } // isVisible()
  
  public void setVisible(final boolean b) {
    validate();
  } // setVisible()
  
  public void setToolTipText(final String tt) {;}
    
  /**
   * Calls super.setLocation only when the position actually changes, so unchanged positions do not
   * trigger a move.
   */
  public void setLocation(final int x, final int y) {
    try {
      final Point p=getLocation();
      if(p.x != x || p.y != y)
        super.setLocation(x,y);      
    } catch(final Exception e) {
      jiLogManager.handleException(parentId, e);
    }      
  }
    
  public void setClear(final boolean b) {
  }
  
  /**
   * AWT canvases paint straight through paintComponent; a subclass reporting isSwing goes through
   * the container's normal paint instead.
   */
  public void paint(final Graphics g) {
    if (isSwing())
      super.paint(g);
    else
      paintComponent(g);
  }
  
  public void paintComponent(final Graphics g) {
    if (painting)
      return;
    
    try {
      if (isSwing() && isOpaque()) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
      }
      
      // gradient, then border
      
      if(this instanceof jiGradientComponent
         && doGradient) {
        // Fills the whole canvas, horizontally or vertically as the gradient component reports,
        // before the border so the border ends up on top.
        jiGraphicsUtils.fillFadedRectangle(g,new Rectangle(getSize()),jiUtil2.getColors(parentId).getGradientTop(parentId),jiUtil2.getColors(parentId).getGradientTop(parentId),((jiGradientComponent)this).isGradientHorizontal());
      }
  
      border.drawBorder(parentId, getSize(), getBackground(), g); 

    } finally {
      painting = false;
    }
  }
  
  /**
   * For AWT canvases only the inside of the border is erased, when allowClearInside permits,
   * before paintComponent redraws the border over the rest.
   */
  public void update(final Graphics g) {
    try {
      if (isSwing())
        super.update(g);
      else {
        if(allowClearInside)
          border.clearInsideBorder(this, g);
        
        paintComponent(g);
      }
    } catch(final Exception e) {
      jiLogManager.handleException(parentId, e);
    }
  }
  
  
  /**
   * Same order as setBorderStyle: the border is erased at the old shadow width before the width
   * changes; an erase failure is logged and the change still goes ahead.
   */
  public void setShadowWidth(final int sw) {
    if(sw != border.getShadowWidth()) {
      try {
        border.clearBorder(this, getGraphics());
      } catch(final Exception e) {
        jiLogManager.handleException(parentId, e);
      }      
        
      border.setShadowWidth(sw);
      repaint();
    } // if
       
  } // setShadowWidth()
  
  public int getShadowWidth() {
    return border.getShadowWidth();
  } // getShadowWidth()
  
  
  public void setIgnoreTAB(final boolean ita) {
    this.ita = ita;
  } // setIgnoreTAB()
  
  public boolean ignoreTAB() {return ita;}


  /**
   * Keeps the flag locally for acceptFocus and also registers the choice with jiUtil2 for this
   * viewer, so both agree.
   */
  public void setAcceptFocus(final boolean af) {acceptFocus=af;
  								 jiUtil2.setAcceptFocus(parentId, this,af);

  								}
  public boolean acceptFocus() {return acceptFocus;}
  
  protected boolean isSwing() {
    return false;
  } // isSwing()
  
  /**
   * The released flag makes this run only once. Any failure is logged rather than thrown, and it
   * stops the remaining unregistration steps.
   */
  public void releaseResources() {
    if(released == false) {
      released = true;
      
      try {
        removeKeyListener(this);
        jiUtil2.removeFocusManager(parentId, this);
        
        jiUtil.removeKeyManager(parentId, this);
        jiUtil2.setAcceptFocus(parentId, this,false);

      } catch (final Exception e) {
        jiLogManager.handleException(parentId, e);
      }
    } // if
  } // releaseResources()

} // jiCanvas
