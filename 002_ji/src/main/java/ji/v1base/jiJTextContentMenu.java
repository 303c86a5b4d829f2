package ji.v1base;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import ji.res.jiMsg;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 JTextComponent Context Menu jiMenu

 This class offers a context menu for swing TextComponents.
 - Undo
 - Cut
 - Copy
 - Paste
 - Delete
 - Select All

 - Cut, Copy, Paste, Delete and Select All are only enabled, if JTextComponent.isEditable() and JTextComponent.isEnabled() are true for the component
 - The menu entries are activated, if there is a reason to.  (no text is selected -> Copy is disabled...)
 */
public class jiJTextContentMenu extends JPopupMenu {
	// ----- attributes -----
	private String        parentId              = null;  // identifier of the component, that uses the contextMenu
	// textComponent
	private JTextComponent swingTextComponent   = null;  // the component the menu belongs to
	private UndoManager    swingUndoManager     = null;  // manager for the undo process
	private Clipboard      systemClipboard      = null;  // system clipboard interface

	// subitems of the context menu
	private JMenuItem      swingMenuUndo        = null;  // undo
	private JMenuItem      swingMenuCut         = null;  // cut to clipboard
	private JMenuItem      swingMenuCopy        = null;  // copy to clipboard
	private JMenuItem      swingMenuPaste       = null;  // paste from clipboard
	private JMenuItem      swingMenuDelete      = null;  // delete selected text
	private JMenuItem      swingMenuSelectAll   = null;  // select all


	// ----------------------------------------------------------------------------------------------
	//   Constructors
	// ----------------------------------------------------------------------------------------------
	/**
	 * Constructor for object
	 *
	 * Creates the JMenu structure for the swing component
	 * @param swingTextComponent   the source component for which the contextmenu is build
	 * @param parentId    source component for identification
     */
	public jiJTextContentMenu(JTextComponent swingTextComponent, String parentId) {
		// prepare all vars
		this.parentId         = parentId;
		// The document of this component is the one watched by the undo manager in addListeners,
		// so it must be set before that method runs.
		this.swingTextComponent = swingTextComponent;
		this.swingUndoManager = new UndoManager();
		this.systemClipboard  = Toolkit.getDefaultToolkit().getSystemClipboard();

		// build the menu
		buildContextMenu();

		// add listeners to the new menu
		addListeners();
	}

	// ----------------------------------------------------------------------------------------------
	//   Methods
	// ----------------------------------------------------------------------------------------------
	/**
	 * Build the menu
	 */
	protected void buildContextMenu() {
		// undo
		swingMenuUndo = new JMenuItem(jiMsg.strRes(jiMsgConstants.contextMenuUndo, parentId));
		// All items start disabled. showContextmenu enables them each time the menu is shown.
		swingMenuUndo.setEnabled(false);
		add(swingMenuUndo);
		add(new JSeparator());

		// Clipboard menuitems
		swingMenuCut = new JMenuItem(jiMsg.strRes(jiMsgConstants.contextMenuCut, parentId));
		swingMenuCut.setEnabled(false);
		add(swingMenuCut);
		swingMenuCopy = new JMenuItem(jiMsg.strRes(jiMsgConstants.contextMenuCopy, parentId));
		swingMenuCopy.setEnabled(false);
		add(swingMenuCopy);
		swingMenuPaste = new JMenuItem(jiMsg.strRes(jiMsgConstants.contextMenuPaste, parentId));
		swingMenuPaste.setEnabled(false);
		add(swingMenuPaste);
		swingMenuDelete = new JMenuItem(jiMsg.strRes(jiMsgConstants.contextMenuDelete, parentId));
		swingMenuDelete.setEnabled(false);
		add(swingMenuDelete);
		add(new JSeparator());

		// select all
		swingMenuSelectAll = new JMenuItem(jiMsg.strRes(jiMsgConstants.contextMenuSelectAll, parentId));
		swingMenuSelectAll.setEnabled(false);
		add(swingMenuSelectAll);
	}


	/**
     * Setup listeners
     */
	protected void addListeners() {
		// add the listening for undo-manager
		swingTextComponent.getDocument().addUndoableEditListener(
				new UndoableEditListener() {
					public void undoableEditHappened(UndoableEditEvent evt) {
						// Every edit of the document is recorded, including edits from cut, paste
						// and delete made through this menu, so those can be undone as well.
						swingUndoManager.addEdit(evt.getEdit());
					}
				}
		);

		// undo by menu
		swingMenuUndo.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						// This path has no canUndo() check. It relies on the item being enabled
						// only when canUndo() was true at the moment the menu was shown.
						swingUndoManager.undo();
					}
				}
		);

		// undo by ctrl-z and hide the menu on every other keypress
		swingTextComponent.addKeyListener(
				new KeyAdapter() {
					public void keyPressed(KeyEvent evt) {
						// Ctrl+Z is handled here directly, so undo works even while the menu is
						// closed. Any other key hides the menu, so it never stays open while the
						// user types.
						if (evt.getKeyCode() == KeyEvent.VK_Z && (evt.getModifiers() & InputEvent.CTRL_MASK) != 0) {
							// Z and CTRL pressed => undo
							if (swingUndoManager.canUndo()) {
								swingUndoManager.undo();
							}
						} else {
							// Other Key => close menu
							setVisible(false);
						}
					}
				}
		);


		// cutting
		swingMenuCut.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						swingTextComponent.cut();
					}
				}
		);
		// copying
		swingMenuCopy.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						swingTextComponent.copy();
					}
				}
		);
		// pasting
		swingMenuPaste.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						swingTextComponent.paste();
					}
				}
		);
		// deleting
		swingMenuDelete.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						// Replacing the selection with an empty string removes it without touching
						// the clipboard, unlike cut.
						swingTextComponent.replaceSelection("");
					}
				}
		);
		// select all
		swingMenuSelectAll.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						swingTextComponent.selectAll();
					}
				}
		);

	}


	/**
     * This is the actual eventhandler, activated by the appropriate listeners
	 *
     * @param evt      MouseEvent if called by mouselistener
     */
	protected void showContextmenu(MouseEvent evt) {
		// vars
		boolean canCut      = false;
		boolean canCopy     = false;
		boolean canPaste    = false;
		boolean canDelete   = false;
		boolean canSelectAll= false;

		// the component the event came from
		JTextComponent component = (JTextComponent) evt.getSource();

		// The jiMenu can only be shown, if a valid componentehandle exists
		if (component != null) {
			// Check what actions are valid and enable the respective menuitems
			// Only if the component is editable and enabled,
			// the content manipulation entries can be enabled
			if ( component.isEditable() && component.isEnabled()) {
				// --- We need content, to provide content manipulation ---
				// Textcontent there
				String text = component.getText();
				// A null or empty text leaves Select All disabled, because there would be nothing
				// to select.
				if (text != null && text.length() > 0) {
					// we have text -> can select all
					canSelectAll = true;
				}
				// Selected text
				String selectedText = component.getSelectedText();
				// Cut, Copy and Delete all need a non-empty selection.
				if (selectedText != null && selectedText.length()>0) {
					canCut    = true;
					canCopy   = true;
					canDelete = true;
				}
				// Clipboardcontent there
				try {
					// Paste is enabled only for string content. The clipboard can be busy or
					// unavailable and then throws, so a failure is logged and Paste stays
					// disabled.
					if (systemClipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
						canPaste = true;
					}
				} catch(Exception e) {
					jiLogManager.handleException("", e);
				}
			}

			// update the menu components state
			// the undo menuitem
			swingMenuUndo.setEnabled(swingUndoManager.canUndo());
			// the clipboard-menuitems
			swingMenuCut.setEnabled(canCut);
			swingMenuCopy.setEnabled(canCopy);
			swingMenuPaste.setEnabled(canPaste);
			swingMenuDelete.setEnabled(canDelete);
			swingMenuSelectAll.setEnabled(canSelectAll);

			// Show it at the invoking position
			show(component, evt.getX(), evt.getY());
		}
	}
}
