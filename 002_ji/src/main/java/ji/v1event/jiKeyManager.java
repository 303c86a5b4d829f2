/*
 * Acts as a shared KeyListener that relays key events to added listeners and moves focus on TAB. A
 * listener is added with a parent component and receives an event only when the event source is in
 * the same frame as that parent. Any key code registered through registerInterest stops relaying
 * of every event with that code. keyPressed relays first; if no listener consumed the event, it
 * records the current key and, for TAB, walks the focus manager set by setFocusManager, falling
 * back to the source when that fails.
 */
package ji.v1event;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import ji.awt.jiAWTUtils;
import ji.util.jiUtil2;

import valritor.logging.jiLogManager;

/**
 * This class handles global key events.
 *
 **/
public class jiKeyManager implements KeyListener {

  public jiKeyManager(String parentId) {
	this.parentId = parentId;
  }

  jiFocusManager focusManager  = null;
  /** Array list of jiListenerElement objects holding the registered key listeners and their parent components **/
  private List<jiListenerElement> keyListeners = null;
  /**
   * Key code and component pairs, each stored at most once; any entry for a code stops the fire
   * methods from relaying that code.
   */
  private List<jiRegisteredKey> registeredKeys = new ArrayList<jiRegisteredKey>();
  private boolean enabled = true;
  /**
   * Key code of the last unconsumed press, or -1 after a release, clearLastKey or disabling.
   */
  private int currentKey = -1;
  private String parentId = null;

  public final void setEnable(boolean b) {
	enabled = b;
	if (!b)
	  currentKey = -1;
  }

  public final boolean getEnable(boolean b) {
	return b;
  }

  public final void clearLastKey() {
	currentKey = -1;
  }

  public final void setFocusManager(jiFocusManager fm) {
	focusManager = fm;
  }

  // can register multiple components with same int key value.... must match both
  public void registerInterest(int keyValue, Component component) {
	// Pairs compare components with equals, so an existing pair is not added again; a null
	// component is ignored.
	if (component != null && getInterest(keyValue, component) < 0)
	  registeredKeys.add(new jiRegisteredKey(keyValue, component));
  }

  public void unregisterInterest(int keyValue, Component component) {
	try {
	  if (component != null) {
		int listPosition = getInterest(keyValue, component);
		if (listPosition >= 0)
		  registeredKeys.remove(listPosition);
	  }
	}
	catch (Exception e) { jiLogManager.handleException(parentId, e); }
  }

  /**
   * Removes every registration whose component is null or has no parent, whichever component it
   * belongs to; the argument only has to be non-null for this to run.
   */
  public void unregisterAllInterest(Component component) {
	try {
	  if (component != null) {
		int listSize = 0;
		boolean moreToDo = true;
		// Each pass removes at most one entry and restarts, since removal shifts later indices:
		// with [A no parent, B, C no parent], pass one removes A, pass two removes C at its new
		// index 1, pass three finds nothing and stops.
		while (moreToDo) {
		  listSize = registeredKeys.size();
		  moreToDo = false;
		  boolean objectRemoved = false;
		  for (int i=0; i<listSize && !objectRemoved; i++)  {
			Component component1 = registeredKeys.get(i).getComponent();
			if (component1 == null)  {
			  registeredKeys.remove(i);
			  moreToDo = true;
			  objectRemoved = true;
			}
			else {
			  if (component1 != null) {
				if (component1.getParent() == null) {
				  registeredKeys.remove(i);
				  moreToDo = true;
				  objectRemoved = true;
				}
			  }
			}
		  }
		}
		// remove the array elements with empty slots
		for (int i=0; i<registeredKeys.size(); i++)  {
		  if (registeredKeys.get(i) == null) registeredKeys.remove(i);
		}
	  }
	}
	catch (Exception e) { e.printStackTrace(); }
  }

  public int getCurrentKey() { return currentKey; }
  /**
   * Returns the index of the pair matching both key code and component, or -1; an exception during
   * the scan is logged and also gives -1.
   */
  private  int getInterest(int keyValue, Component comp) {
	int listPosition = -1;
	try {
	  int listSize = registeredKeys.size();
	  jiRegisteredKey rk = null;
	  for (int i=0; i<listSize; i++) {
		rk = registeredKeys.get(i);
		if (rk.getKeyCode() == keyValue && rk.getComponent().equals(comp)) {
		  listPosition = i;
		  return listPosition;
		}
	  }
	}
	catch (Exception e) { jiLogManager.handleException(parentId, e); }
    return listPosition;
  }

  /**
   * Matches the key code alone, so a registration for any component counts.
   */
  private int getFirstInterest(int keyValue) {
	int listPosition = -1;
	try {
	  int listSize = registeredKeys.size();
	  jiRegisteredKey rk = null;
	  for (int i=0; i<listSize; i++) {
		rk = registeredKeys.get(i);
		if (rk.getKeyCode() == keyValue) {
		  listPosition = i;
		  return listPosition;
		}
	  }
	}
	catch (Exception e) { jiLogManager.handleException(parentId, e); }
    return listPosition;
  }

  public void keyPressed(KeyEvent e) {
	// Listeners see the event before TAB handling, so one that consumes TAB stops focus cycling
	// and leaves currentKey unchanged.
	if (enabled == false) return;
    fireKeyPressed(e);

	Component cycleComponent = null;
	try {
		if (!e.isConsumed()) {
			currentKey = e.getKeyCode();
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_KEYS)) {
				if (e.getModifiers() != 0)
				  jiLogManager.logText(parentId, "KeyPressed: "+currentKey+"("+KeyEvent.getKeyModifiersText(e.getModifiers())+"/"+e.getKeyChar()+"-"+KeyEvent.getKeyText(currentKey)+")");
				else
				  jiLogManager.logText(parentId, "KeyPressed: "+currentKey+"("+e.getKeyChar()+"-"+KeyEvent.getKeyText(currentKey)+")");
			}

			// TAB cycles focus, skipping hidden, TAB-ignoring and off-screen components
			if (e.getKeyCode() == KeyEvent.VK_TAB) {
				if (e.getSource() instanceof Component) {
					try {
						Component sourceComponent = ((Component) e.getSource());
						Component focusOwner = sourceComponent;
						boolean ignoreIndicatorSeen = false;
						boolean visible = false;
						// Moves from candidate to candidate until one is visible, does not ignore
						// TAB and is on-screen, or until the focus manager returns null.
						while (!ignoreIndicatorSeen) {
						  ignoreIndicatorSeen = true;
						  if (e.isShiftDown())
							cycleComponent = focusManager.getPreviousFocusComponent(focusOwner);
						  else
							cycleComponent = focusManager.getNextFocusComponent(focusOwner);

						  if (cycleComponent != null) {
							visible = cycleComponent.isVisible();
							if (visible) {
							  // Each visible candidate is cast to jiFocusComponent; another type
							  // throws, and the outer catch requests focus back on the source.
							  if (((jiFocusComponent) cycleComponent).ignoreTAB()) {
								ignoreIndicatorSeen = false;
								focusOwner = cycleComponent;
							  }
							  else {
								Rectangle r = cycleComponent.getBounds();
								// Off-screen only when both the right and bottom edges are at or
								// below zero: x=-100, width=100, y=-20, height=20 gives 0 and 0
								// and is skipped, while x=-100, width=50, y=10 is kept.
								if (r.x+r.width <= 0 && r.y+r.height <= 0) {
								  ignoreIndicatorSeen = false;
								  focusOwner = cycleComponent;
								}
							  }
							}
							else {
							  ignoreIndicatorSeen = false;
							  focusOwner = cycleComponent;
							}
						  }
						}  // while (!ignoreIndicatorSeen)

						if (cycleComponent == null)
						  focusManager.getFirstAvailableFocus(sourceComponent);
						// TAB is consumed in both branches; with no candidate found, focus is
						// requested back on the source.
						if (cycleComponent != null) {
						  e.consume();
						  if (jiUtil2.focusEnabled()) jiUtil2.requestFocus(cycleComponent);
						}
						else {
						  e.consume();
						  if (jiUtil2.focusEnabled()) jiUtil2.requestFocus((Component) e.getSource());
						}
					}
					catch(Exception ex) {
					  // let focus remain on current component
					  try {
						e.consume();
						if (jiUtil2.focusEnabled()) jiUtil2.requestFocus((Component) e.getSource());
					  }
					  catch(Exception ex1) { jiLogManager.handleException(parentId, ex1); }
					}
				}
			}
		}
	}
	catch(Exception ex) { jiLogManager.handleException(parentId, ex); }
  }

  public void keyReleased(KeyEvent e) {
    // Cleared before the enabled check, so a release while disabled still resets the current key.
    currentKey = -1;
	if (enabled == false) return;
    fireKeyReleased(e);
  }

  public void keyTyped(KeyEvent e) {
	if (enabled == false) return;
    fireKeyTyped(e);
  }

  /**
   * A listener already present by equals is not added again and keeps its first parent.
   */
  public final void addKeyListener(KeyListener listener, Component p) {
	try {
      if (keyListeners == null) keyListeners = new ArrayList<jiListenerElement>(2);
      if (listenerIndex(listener) < 0)
        keyListeners.add(new jiListenerElement(listener, p));
	}
	catch (Exception e) { jiLogManager.handleException(parentId, e); }
  }
  public final void removeKeyListener(KeyListener listener) {
	try {
      if (keyListeners != null) {
	    int index = listenerIndex(listener);
  	    if (index >= 0)
	      keyListeners.remove(index);
	  }
	}
	catch (Exception e) { jiLogManager.handleException(parentId, e); }
  }
  private final int listenerIndex(KeyListener listener) {
    int listPosition = -1;
	if (keyListeners != null) {
	  for (int i=0; i<keyListeners.size(); i++)
	    if (keyListeners.get(i).getListener().equals(listener)) {
		  listPosition = i;
		  break;
     	}
	}
	return listPosition;
  }

  private final void fireKeyPressed(KeyEvent e) {
	// Events whose code has any registered interest are not relayed; otherwise listeners run in
	// insertion order until one consumes the event.
	if (keyListeners != null && getFirstInterest(e.getKeyCode()) < 0) {
	  int listSize = keyListeners.size();
	  jiListenerElement listenerElement = null;
	  for (int i=0; i<listSize; i++) {
		if (!e.isConsumed()) {
		  listenerElement = keyListeners.get(i);
		  if (e != null && listenerElement != null)
			if (isContainedBy(e.getSource(), listenerElement.getParent()))
			  keyListeners.get(i).listener.keyPressed(e);
		}
      }
	}
  }
  private final void fireKeyReleased(KeyEvent e) {
	if (keyListeners != null && getFirstInterest(e.getKeyCode()) < 0) {
	  int listSize = keyListeners.size();
	  jiListenerElement listenerElement = null;
	  for (int i=0; i<listSize; i++) {
		if (!e.isConsumed()) {
		  listenerElement = keyListeners.get(i);
		  if (e != null && listenerElement != null)
			if (isContainedBy(e.getSource(), listenerElement.getParent()))
			  keyListeners.get(i).listener.keyReleased(e);
		}
      }
	}
  }
  private final void fireKeyTyped(KeyEvent e) {
	// Key-typed events carry VK_UNDEFINED as their key code, so this check blocks them only if
	// that code was registered.
	if (keyListeners != null && getFirstInterest(e.getKeyCode()) < 0) {
	  int listSize = keyListeners.size();
	  jiListenerElement listenerElement = null;
	  for (int i=0; i<listSize; i++) {
		if (!e.isConsumed()) {
		  listenerElement = keyListeners.get(i);
		  if (e != null && listenerElement != null)
			if (isContainedBy(e.getSource(), listenerElement.getParent()))
			  keyListeners.get(i).listener.keyTyped(e);
		}
      }
	}
  }

  /**
   * True only when source is a Component whose frame from jiAWTUtils.getFrame equals the parent's;
   * an exception is logged and gives false.
   */
  private final boolean isContainedBy (Object source, Component parent) {
	boolean contained = false;
	try {
	  if (source instanceof Component)
		if (jiAWTUtils.getFrame((Component) source).equals(jiAWTUtils.getFrame(parent)))
		  contained = true;
	}
	catch (Exception e) { jiLogManager.handleException(parentId, e); }
	return contained;
  }

  /**
   * One registered pair; the constructor always overwrites the -999 default.
   */
  class jiRegisteredKey {

    public jiRegisteredKey(int value, Component c) {
      keyCode = value;
	  component = c;
	}

	int keyCode = -999;
	Component component = null;

	public final int getKeyCode() {
	  return keyCode;
	}

	public final Component getComponent() {
	  return component;
	}

  }

  /**
   * A key listener with the parent component whose frame decides which events reach it.
   */
  class jiListenerElement {

    public jiListenerElement(KeyListener listener, Component parent) {
      this.listener = listener;
	  component = parent;
	}

	private KeyListener listener = null;
	private Component component = null;

	public final KeyListener getListener() {
	  return listener;
	}

	public final Component getParent() {
	  return component;
	}

  }

}
