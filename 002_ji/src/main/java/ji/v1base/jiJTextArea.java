/*
 * AWT panel that wraps a Swing JTextArea in a JScrollPane and forwards text, selection, caret,
 * focus, key-listener and document-listener calls to the inner text area, so callers can treat it
 * as one AWT text component. Each constructor attaches a jiJTextContentMenu to the text area with
 * the viewer's parentId. The scrollBars constructor maps its three constants to scroll-pane
 * policies and turns on word wrapping whenever horizontal scrolling is turned off.
 */
package ji.v1base;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.KeyListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentListener;

/** A text area with scrollbars */
public class jiJTextArea extends Panel {
	
    JScrollPane scrollPane;
	JTextArea textArea;
    jiJTextContentMenu contextMenu;
	String parentId=null;
	
	/**
	 * Values for the scrollBars argument; any other value leaves JScrollPane's default as-needed
	 * policies and no wrapping.
	 */
	public static final int SCROLLBARS_NONE =0;
	public static final int SCROLLBARS_VERTICAL_ONLY =1;
	public static final int SCROLLBARS_BOTH =2;
	
	public jiJTextArea(final String parentId) {
		super(new BorderLayout());
		this.parentId = parentId;
		textArea = new JTextArea();
        contextMenu = new jiJTextContentMenu(textArea,this.parentId);
		scrollPane = new JScrollPane(textArea);
		add(scrollPane,BorderLayout.CENTER);
	}

	public jiJTextArea(final String txt,final int rows, final int cols, final int scrollBars, final String parentId) {
        super(new BorderLayout());
        this.parentId = parentId;
        textArea = new JTextArea(txt,rows,cols);
        contextMenu = new jiJTextContentMenu(textArea,this.parentId);
        scrollPane = new JScrollPane(textArea);
        switch(scrollBars) {
            case SCROLLBARS_NONE:
                scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                // Without a horizontal scrollbar, long lines would run out of view, so the area
                // wraps them at word boundaries.
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);                
                break;
            case SCROLLBARS_VERTICAL_ONLY:
                scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                // Unlike SCROLLBARS_NONE, the vertical bar is always shown, so text taller than
                // the area can still be reached.
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);                
                break;
            // Both bars always shown; wrapping stays off, so long lines scroll sideways instead.
            case SCROLLBARS_BOTH:
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
                break;
                            
        };
        
        add(scrollPane,BorderLayout.CENTER);
        
        
	}

	public jiJTextArea(final String txt,final String parentId) {
        super(new BorderLayout());
        this.parentId = parentId;
        textArea = new JTextArea(txt);
        contextMenu = new jiJTextContentMenu(textArea,this.parentId);
        scrollPane = new JScrollPane(textArea);
        add(scrollPane,BorderLayout.CENTER);
	}
	
	//Forward the overridden methods to the text area
	public void setBackground(final Color bgColor) {textArea.setBackground(bgColor);}
	
	/**
	 * paint goes through update, which fills with this panel's own getBackground before painting
	 * the children. setBackground is forwarded to the text area only, so this fill uses the
	 * panel's inherited background, not the colour passed there.
	 */
	public void paint(final Graphics g) {
	    update(g);
	}

	public void update(final Graphics g) {
		  g.setColor(this.getBackground());
		  g.fillRect(0,0,this.getWidth(), this.getHeight());	
		  paintComponents(g);
	}
	
	/**
	 * Key listeners are forwarded to the text area because it, not this panel, receives the
	 * keyboard events.
	 */
	public void addKeyListener(final KeyListener listener) {textArea.addKeyListener(listener);}
	public void removeKeyListener(final KeyListener listener) {textArea.removeKeyListener(listener);}
	
	/**
	 * Listeners attach to the document the text area holds at the time of the call.
	 */
	public void addDocumentListener(final DocumentListener listener) {textArea.getDocument().addDocumentListener(listener);}
	public void removeDocumentListener(final DocumentListener listener) {textArea.getDocument().removeDocumentListener(listener);}
	
	public void setText(final String text) {textArea.setText(text);}
	public String getText() {return textArea.getText();}
	
	public void setEditable(final boolean isEditable) {
		textArea.setEditable(isEditable);
	}
	
	public void setRows(final int rows) {textArea.setRows(rows);}
	
	public void setSelectionStart(final int s) {textArea.setSelectionStart(s);}
	public void setSelectionEnd(final int e) {textArea.setSelectionEnd(e);}
	
    /**
     * Focus requests go to the text area so typing lands there; requestFocus reuses the in-window
     * variant rather than the panel's own request.
     */
    public void requestFocus() {
    	requestFocusInWindow();
    }
    
    public boolean requestFocusInWindow() {
    	return textArea.requestFocusInWindow();
    }
    
    public void setCaretPosition(final int position) {
        textArea.setCaretPosition(position);
    }

    public int getCaretPosition() {
        return textArea.getCaretPosition();
    }


}
