package ji.document;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import ji.awt.jiAWTUtils;
import ji.document.datasource.jiDocumentDS;
import ji.editmode.EditMode;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.logging.jiLogger;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.JavaScriptEventHandlerCallback;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipEvent;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchEvent;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDispatcher;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

@SuppressWarnings("serial")
public class jiDocument extends jiPanel implements ActionListener, jiPageListener,
		jiStatusListener, jiDisplayListener, jiClipListener,
		jiJavaScriptListener, jiCleanUp, ItemListener, jiDispatchListener,
		jiDocumentListener, jiUpdatePanel, jiJavaScriptFirer,
		jiSearchCallback, jiSearchListener,
		jiDocumentDS, jiFilterContext, jiLogger {

	protected final jiDocHandler document;
	private int numSelected;
	private boolean jsEventsEnabled = true;
	private List<KeyListener> keyListenersJava;
	private int lastKeyModifier;
	private int previousFocusPage;
	private boolean started;
	private boolean selectedPages[];
	private List<jiJavaScriptListener> jsListeners;
	String parentId;
	jiDispatcher eventDispatcher;
	private EditMode burnMode;
	private boolean buttonPressed;

	class jiPerformAction implements Runnable {
		String cmd;
		int modifiers;
		Point point;
		ActionEvent evt;

		public jiPerformAction(String cmd, int modifiers, Point point,
				ActionEvent evt) {
			this.cmd = cmd;
			this.modifiers = modifiers;
			this.point = point;
			this.evt = evt;
		}

		@Override
		public void run() {
			try {
				performActionNow(cmd, modifiers, point, evt);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				cmd = null;
				point = null;
				evt = null;
			}

		}

	};

	@Override
	public final void dispatchEvent(jiDispatchEvent evt) {
		Object obj = evt.getObject();
		if (obj instanceof jiStatusEvent) {
			processDocStatusEvent((jiStatusEvent) obj);
		} else if (obj instanceof jiDisplayEvent) {
			displayUpdateAction((jiDisplayEvent) obj);
		} else if (obj instanceof jiClipEvent) {
			clipUpdateAction((jiClipEvent) obj);
		} else if (obj instanceof jiJavaScriptEvent) {
			fireJSEventAction((jiJavaScriptEvent) obj);
		}
	}

	protected final String fireJSEventAction(jiJavaScriptEvent evt) {
		String retVal = "";
		try {
			// Listeners run in registration order, and once one consumes the event the rest are
			// skipped. Non-null results are concatenated, so two listeners returning "a" and "b"
			// give "ab". An exception stops the remaining listeners and returns what was gathered
			// so far.
			for (jiJavaScriptListener l : jsListeners) {
				if (!evt.isConsumed()) {
					String jsRetVal = l.javaScriptUpdate(evt);
					if (jsRetVal != null) {
						retVal = retVal + jsRetVal;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	@Override
	public final String fireJSEvent(jiJavaScriptEvent evt) {
		String retVal = null;
		if (!jsEventsEnabled) {
			return retVal;
		}
		try {
			if (jsListeners != null) {
				boolean fireEvent = true;
				Object comp = evt.getSource();
				// Events whose source sits in another frame than this document are fired only when
				// the event reports isNW(); events from the same frame, from non-components or
				// with no frame found always pass.
				if (comp != null && comp instanceof Component) {
					Frame docFrame = jiAWTUtils.getFrame(this);
					Frame compFrame = jiAWTUtils.getFrame((Component) comp);
					if (compFrame != null && docFrame != null
							&& !docFrame.equals(compFrame)) {
						fireEvent = evt.isNW();
					}
				}
				if (fireEvent) {
					// fire this event Synchronously
					if (evt.isSynchronous()) {
						retVal = fireJSEventAction(evt);
					} else {
						if (jiUtil.isDispatchHandlerEnabled(this)
								&& eventDispatcher != null) {
							eventDispatcher.addToQueue(new jiDispatchEvent(
									this, evt, false));
						} else {
							retVal = fireJSEventAction(evt);
						}
					}
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		return retVal;
	}

	@Override
	public void fireJSEvent(String viewId, Object source, int type, String data,
			JavaScriptEventHandlerCallback callback) {
		// The view id is not used, and the remaining numeric event fields are zero.
		jiJavaScriptEvent evt = new jiJavaScriptEvent(source, type, 0, data, 0);
		evt.setCallback(callback);
		fireJSEvent(evt);
	}

	public final Object getCurrentPageObject() {
		try {
			// Reports "none" when there is no document or the lookup fails.
			if (document == null) {
				return "none";
			}
			return document.getCurrentPageObject();
		} catch (Exception ex) {
		}
		return "none";
	}

	public final String[] getPageObjects() {
		try {
			if (document == null) {
				return null;
			}
			return document.getPageObjects();
		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	public final void addKeyListener(KeyListener kl) {
		try {
			if (keyListenersJava == null) {
				keyListenersJava = new ArrayList<KeyListener>();
			}
			// The list is created on first use, and a listener that is already registered is not
			// added twice.
			if (!keyListenersJava.contains(kl)) {
				keyListenersJava.add(kl);
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	@Override
	public final void removeKeyListener(KeyListener kl) {
		try {
			if (keyListenersJava != null) {
				keyListenersJava.remove(kl);
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	protected final void fireKeyPressed(KeyEvent evt) {
		// Key events reach listeners only after the document has started.
		if (started && keyListenersJava != null) {
			for (KeyListener kl : keyListenersJava) {
				kl.keyPressed(evt);
			}
		}
	}

	protected final void fireKeyReleased(KeyEvent evt) {
		if (started && keyListenersJava != null) {
			for (KeyListener kl : keyListenersJava) {
				kl.keyReleased(evt);
			}
		}
	}

	protected final void fireKeyTyped(KeyEvent evt) {
		if (started && keyListenersJava != null) {
			for (KeyListener kl : keyListenersJava) {
				kl.keyTyped(evt);
			}
		}
	}

	public boolean isToolbarItemEnabled(int id, String toolbar) {
		return false;
	}

	public boolean[] getSelection() {
		return selectedPages;
	}

	public void clearSelection() {
		clearSelection(true);
	}

	public void clearSelection(boolean fireJS) {
		try {
			if (selectedPages != null) {
				checkSelectedPagesArray();
				for (int i = 0; i < selectedPages.length; i++) {
					selectedPages[i] = false;
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		// Kept separate so the count and the document are still cleared if resetting the flags
		// fails.
		try {
			numSelected = 0;
			document.clearSelection();
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	public void setPageSelections(boolean[] pages) {
		try {
			if (pages != null) {
				numSelected = 0;
				checkSelectedPagesArray();
				// A pages array longer than the page count throws here, which is logged, and the
				// document is not updated.
				for (int i = 0; i < pages.length; i++) {
					if (pages[i]) {
						numSelected++;
					}
					selectedPages[i] = pages[i];
				}
				document.selectPages(selectedPages);
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	public void setPageSelected(int pageNum, boolean select) {
		selectPage(pageNum, true, false, select);
	}

	public boolean getPageSelected(int pageNum) {
		boolean sel = false;
		try {
			// Page numbers are 1-based, so page 1 is index 0. An out-of-range page is logged and
			// reads as unselected.
			sel = selectedPages[pageNum - 1];
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		return sel;
	}

	public void selectPage(int pageNum) {
		selectPage(pageNum, true);
	}

	public void selectToPage(int toPageNum, boolean fReplace,
			boolean fSelectDone, boolean fExtendSelect) {
		try {
			int fromPageNum = document.getSelectPageFocus();
			int startPageNum = 0;
			int endPageNum = 0;
			// Extending a selection anchors on the last focused page, not on the document's
			// current focus.
			if (fExtendSelect) {
				fromPageNum = this.previousFocusPage;
			}
			startPageNum = Math.max(fromPageNum, 1);
			document.selectPageFocus(toPageNum);
			boolean fPageSelection = true;
			checkSelectedPagesArray();
			// Shift-selecting towards a page that is already selected deselects the whole range
			// instead.
			if (selectedPages[toPageNum - 1]) {
				fPageSelection = false;
			}
			// Orders the bounds so the loop runs upward, whichever side of the anchor the target
			// page lies on.
			if (startPageNum > toPageNum) {
				endPageNum = startPageNum;
				startPageNum = toPageNum;
			} else {
				endPageNum = toPageNum;
			}
			selectPages(startPageNum, endPageNum, fReplace, fPageSelection);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	public void invertSelections(boolean fReplace) {
		try {
			numSelected = 0;
			checkSelectedPagesArray();
			int startPageNum = 1;
			int endPageNum = getNumPages();

			for (int i = startPageNum - 1; i < endPageNum; i++) {
				selectedPages[i] = !selectedPages[i];

				if (selectedPages[i]) {
					numSelected++;
				} else {
					numSelected--;
				}

				if (selectedPages[i]) {
					fireJSEvent(this, 12,
							"select page", i + 1, getNumPages(), 0, 0);
				} else {
					fireJSEvent(this, 13,
							"unselect page", i + 1, getNumPages(), 0, 0);
				}
			}

			document.selectPages(selectedPages);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	private void selectPages(int startPageNum, int endPageNum, boolean fReplace,
			boolean fPageSelection) {
		try {
			numSelected = 0;
			checkSelectedPagesArray();
			for (int i = startPageNum; i <= endPageNum; i++) {
				selectedPages[i - 1] = fPageSelection;

				if (selectedPages[i - 1]) {
					numSelected++;
				} else {
					numSelected--;
				}

				if (selectedPages[i - 1]) {
					fireJSEvent(this, 12,
							"select page", i, getNumPages(), 0, 0);
				} else {
					fireJSEvent(this, 13,
							"unselect page", i, getNumPages(), 0, 0);
				}
			}

			// The anchor becomes the upper bound of the range, not necessarily the page that was
			// clicked.
			this.previousFocusPage = endPageNum;
			document.selectPages(selectedPages);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	/**
	 * Resizes the flags to the current page count, keeping existing flags: 3 flags with 5 pages
	 * gives 2 new false entries, and 5 flags with 3 pages drops the last two. While selectedPages
	 * is null it stays null.
	 */
	private final void checkSelectedPagesArray() {
		try {
			if (selectedPages != null) {
				synchronized (selectedPages) {
					int numPages = getNumPages();
					if (numPages != selectedPages.length) {
						selectedPages = Arrays.copyOf(selectedPages, numPages);
					}
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	protected void selectPage(int pageNum, boolean showPage) {
		selectPage(pageNum, showPage, true, false);
	}

	protected void selectPage(int pageNum, boolean showPage, boolean fToggle,
			boolean select) {
		try {
			checkSelectedPagesArray();

			if (fToggle) {
				selectedPages[pageNum - 1] = !selectedPages[pageNum - 1];
				if (selectedPages[pageNum - 1]) {
					fireJSEvent(this, 12,
							"select page", pageNum, getNumPages(), 0, 0);
				} else {
					fireJSEvent(this, 13,
							"unselect page", pageNum, getNumPages(), 0, 0);
				}

				if (selectedPages[pageNum - 1]) {
					numSelected++;
				} else {
					numSelected--;
				}
			} else {

				// Without toggling, select events fire and the count changes only when the page's
				// state actually changes.
				boolean pageAlreadySelected = selectedPages[pageNum - 1];
				selectedPages[pageNum - 1] = select;
				if (pageAlreadySelected != selectedPages[pageNum - 1]) {
					if (selectedPages[pageNum - 1]) {
						fireJSEvent(this, 12,
								"select page", pageNum, getNumPages(), 0, 0);
					} else {
						fireJSEvent(this, 13,
								"unselect page", pageNum, getNumPages(), 0, 0);
					}

					if (selectedPages[pageNum - 1]) {
						numSelected++;
					} else {
						numSelected--;
					}
				}
			}

			this.previousFocusPage = pageNum;
			document.selectPageFocus(pageNum);
			document.selectPage(pageNum, selectedPages[pageNum - 1]);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	private final boolean isDocumentContainer(jiDocument c) {
		boolean isContainer = false;
		try {
			if (c != null) {
				String thisDocId = jiDocHandler.getDocAddressAsString(
						getCurrentDoc(), parentId);
				String docId = jiDocHandler.getDocAddressAsString(c.getCurrentDoc(),
						parentId);
				// True only when c is an attachment, this document is not, and both resolve to the
				// same document address.
				if (thisDocId != null && docId != null
						&& c.isAttachmentDocument()) {
					isContainer = isAttachmentDocument() ? false : docId
							.equals(thisDocId);
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}

		return isContainer;
	}

	public void selectPage() {
		selectPage(getPage());
	}

	public boolean isSelectPage(int pageNum) {
		boolean pageSelected = false;
		try {
			checkSelectedPagesArray();
			pageSelected = selectedPages[pageNum - 1];
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		return pageSelected;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		try {
			// Any action clears the pressed-button state before the command runs.
			buttonPressed = false;
			performAction(evt.getActionCommand(), evt.getModifiers(),
					getSourcePoint(evt.getSource(), this), evt);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	private final Point getSourcePoint(Object evtSource, Component parent) {
		try {
			if (evtSource instanceof Component) {
				Component source = (Component) evtSource;
				Point p = source.getLocation();
				if (parent != null) {

					// Converts the source's location from its parent's coordinates into this
					// panel, then moves up by half the source height. A point at y 40 with height
					// 20 gives y 30.
					Point pointOut = SwingUtilities.convertPoint(source
							.getParent(), p, parent);
					return new Point(pointOut.x, pointOut.y
							- (source.getSize().height / 2));
				} else {
					return new Point(p.x, p.y + (source.getSize().height / 2));
				}
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		// Used when the source is not a component or the conversion fails.
		return new Point(0, 0);
	}

	final void performAction(String cmd, int modifiers, Point point,
			ActionEvent evt) {
		// The action is deferred through invokeNoFlicker rather than run on the caller's stack.
		jiUtil2.invokeNoFlicker(new jiPerformAction(cmd, modifiers, point,
				evt), parentId);
	}

	public final void performActionNow(String cmd, int modifiers, Point point,
			ActionEvent evt) {
		// The modifiers are recorded even when the action is then ignored.
		this.lastKeyModifier = modifiers;
		if (!started) {
			return;
		}
		if (cmd == null) {
			return;
		}
		// The panel stays disabled while the command runs. It is re-enabled afterwards even if the
		// command throws an Exception.
		setEnabled(false);
		try {
			// Commands are matched in lower case, so "Print" and "print" are the same command.
			performActionNowInternal(cmd.toLowerCase(), modifiers, point, evt);
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
		setEnabled(true);
	}

	private void toggleAnnotationMode(EditMode mode) {
		// Leaving REDACT for a different mode switches directly, without consulting the
		// unsaved-annotation setting.
		if (!(burnMode == mode) && burnMode == EditMode.REDACT) {
			toggleEditMode(mode, false, false);
		} else {
			int deleteAnnotaions = -1;
			if (burnMode == EditMode.REDACT) {
				deleteAnnotaions = getClosedListIndex(jiDocumentConfig.BURNMODE_LEAVE_UNSAVEDANNOTATIONS_BEHAVIOR);
			} else {
				deleteAnnotaions = getClosedListIndex(jiDocumentConfig.SAVEMODE_LEAVE_UNSAVEDANNOTATIONS_BEHAVIOR);
			}
			// Configured indexes 0 to 3 select the toggleEditMode flags. Any other value leaves
			// the mode unchanged.
			if (deleteAnnotaions == 0) {
				toggleEditMode(mode, false, true);
			} else if (deleteAnnotaions == 1) {
				toggleEditMode(mode, false, false);
			} else if (deleteAnnotaions == 2) {
				toggleEditMode(mode, true, false);
			} else if (deleteAnnotaions == 3) {
				boolean fToggle = false;
				if (isAnnotationsChanged()) {
					fToggle = false;
				}
				toggleEditMode(mode, fToggle, false);
			}
		}
	}

}
