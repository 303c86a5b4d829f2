/*
 * Top-level AWT frame that turns the window close button into a cleanup callback and, optionally,
 * process exit. A WindowEventHandler added in each constructor routes windowClosing to
 * closeWindow. closeWindow runs the jiCleanUp, drops it, and when systemExit is set hides and
 * disposes the frame and calls System.exit(0). dispose hides the frame and calls releaseResources,
 * which runs any cleanup still pending, removes the window listener and then performs the AWT
 * removeNotify and dispose.
 */
package ji.v1base;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.v1event.jiCleanUp;

import valritor.logging.jiLogManager;

public class jiFrame extends Frame {
  private jiCleanUp cleanUp=null;
  private boolean systemExit=false;
  /**
   * Blocks re-entry while a release is running; it is reset at the end, so a later call runs again
   * but finds cleanUp and weh already null.
   */
  private boolean releasing = false;
  
  private WindowEventHandler weh=null;
  
  public jiFrame() { 
    super();    
    weh = new WindowEventHandler();
    addWindowListener(weh);
  } // constructor

  /**
   * Returns the frame itself, so code written against Swing's getContentPane can add components
   * the same way.
   */
  public Container getContentPane() {
    return this;
  }
  
  public jiFrame(final String title) { 
    super(title);  
    weh = new WindowEventHandler();
    addWindowListener(weh);
  } // constructor
  
  public final void setCleanUp(final jiCleanUp x) {cleanUp=x;}   
  public final jiCleanUp getCleanUp() {return cleanUp;}
        
  public final void setSystemExit(final boolean x) {systemExit=x;}   
  public final boolean getSystemExit() {return systemExit;}
            
  public void dispose() {   
    try {
      setVisible(false);
    } catch (final Exception e) {;}
    
    releaseResources();
  }
    
  public void closeWindow() {
    try {
      if(cleanUp != null) {
        cleanUp.cleanUp(systemExit); 
      }
      
      cleanUp=null;
      
      // dispose here also goes through releaseResources; since cleanUp was nulled just above, the
      // callback does not run a second time.
      if(systemExit) {
        setVisible(false);
        dispose();
        System.exit(0);
      } // if
    } catch(final Exception e) {
      jiLogManager.handleException(null, e);
    }
  } // closeWindow()  
  
  public void releaseResources() {
    releaseResources(true);
  } // releaseResources()
  
  /**
   * With b false only the cleanup callback and listener removal happen; the native peer is kept
   * and the frame is not disposed.
   */
  public void releaseResources(final boolean b) {
    try {
      if (releasing == false) {
        releasing = true;
        
        try {
          if(cleanUp != null) {
            cleanUp.cleanUp(systemExit); 
          } // if
          cleanUp=null;
        } catch(final Exception e) {
          jiLogManager.handleException("", e);
        }
        
        try {
          if(weh != null) {
            removeWindowListener(weh);
            weh = null;
          } // if
        } catch (final Exception e) {
          jiLogManager.handleException("", e);
        }        
        
        try {
        if(b) {
          try {
            super.removeNotify();
            super.dispose();
          } catch (final Exception e) {
            jiLogManager.handleException("", e);
          }
        } // if
      } catch (final Exception e) {
        jiLogManager.handleException("", e);
      }
      
      releasing = false;
      } // if
    } catch(final Exception e) {
      jiLogManager.handleException(null, e);
    }
  } // releaseResources()
  
  protected boolean isSwing() {
    return false;
  } // isSwing()
  
  class WindowEventHandler extends WindowAdapter {
    public void windowClosing(final WindowEvent e) {
      jiFrame.this.closeWindow();
    } // windowClosing()
  } // WindowEventHandler
  
} // jiFrame
