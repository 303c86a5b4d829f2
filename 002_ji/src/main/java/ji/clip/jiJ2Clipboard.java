/*
 * Puts an image, plain text, or HTML together with plain text on the system clipboard, and reads
 * text back from it. Each value is wrapped in a Transferable that is also its own ClipboardOwner,
 * and it is added to a shared static list after setContents succeeds. When the clipboard is handed
 * to someone else, lostOwnership takes the entry out of the list again. clearClipboard works only
 * while the list holds entries: it replaces the clipboard with an empty Transferable and empties
 * the list. The instance methods log failures under parentId, while the static image method lets
 * exceptions reach its caller.
 */
package ji.clip;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valritor.logging.jiLogManager;

/** java2の機能のみ 
*/
public class jiJ2Clipboard {
	
	private String parentId;
	
	public jiJ2Clipboard(final String parentId) {
		this.parentId = parentId;
	}

    public final static void setClipboardImage(Image v_image){
	    //コピーする
	    Clipboard v_scb  = Toolkit.getDefaultToolkit().getSystemClipboard();
		ImageTransferable v_its = new ImageTransferable(v_image);
		// The same object is passed as contents and owner, so its lostOwnership runs once other
		// contents replace it.
		v_scb.setContents(v_its, v_its);
		// This runs only after setContents returns, so an exception from setContents leaves
		// nothing registered.
		registerClipboard(v_its);
    }

    /** 登録済みのものを一覧から外す
	*/
	private static void unregisterClipboard(Transferable v_its){
		// This locks the same monitor that Collections.synchronizedList uses internally, so it
		// pairs with the lock held in clearClipboard.
		synchronized (objList) {
			objList.remove(v_its);
		}
	}
	private static void registerClipboard(Transferable v_its){
		synchronized (objList) {
			objList.add(v_its);
		}
	}
    /** 以前のものは、クリアしておく
	*/
	public final static void clearClipboard() {
		// The lock is held across the check, the replacement and the clear, so a registration
		// cannot slip in between them.
		synchronized (objList) {
			if (! objList.isEmpty()) {
				// This replacement offers no flavors and has a null owner, so nothing tracks it.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
					public boolean isDataFlavorSupported(DataFlavor v_dfClip){
						return false;
					}
					
					public DataFlavor[] getTransferDataFlavors(){
						return new DataFlavor[0];
					}
					
					public Object getTransferData(DataFlavor v_dfClip)	throws java.awt.datatransfer.UnsupportedFlavorException, java.io.IOException {
						throw new java.awt.datatransfer.UnsupportedFlavorException(v_dfClip);
					}
			    }, null);
				// The earlier entries no longer own the clipboard, so the whole list is dropped.
				objList.clear();
			}
		}
	}

	/** 確実にmyHtmlSelectionがgcされるようにする
	 */
	private static class MyHtmlSelection extends ji.clip.jiHtmlSelection implements java.awt.datatransfer.ClipboardOwner {
		/** コンストラクタ
		*/
		public MyHtmlSelection(String plainText, String fragment){ 
			super(plainText, fragment); 
		}
		/** clipboardOwner.なくしたときの動作 */
		public void lostOwnership(Clipboard v_c, Transferable v_t){
			unregisterClipboard(this);
		}
	}
	
	/** 確実にmyStringSelectionがgcされるようにする
	 */
	private static class MyStringSelection extends java.awt.datatransfer.StringSelection {
		public MyStringSelection(String v_str){ super(v_str); }
		
		public void lostOwnership(Clipboard v_c, Transferable v_t){
			unregisterClipboard(this);
			super.lostOwnership(v_c, v_t);
		}
	}
	private static List<Transferable> objList 
									= Collections.synchronizedList(new ArrayList<>());
	private static class ImageTransferable implements Transferable, ClipboardOwner {
		/**
		 * Image is the only flavor offered, so any other request is rejected.
		 */
		DataFlavor[] flavors = { DataFlavor.imageFlavor };
		private Image clipImage;

		public ImageTransferable(Image v_image){
			this.clipImage = v_image;
		}

		public boolean isDataFlavorSupported(DataFlavor v_df){
			DataFlavor[] v_dfs = getTransferDataFlavors();
			for (int i=0; i < v_dfs.length; i++) {
				if (v_df.equals(v_dfs[i])) return true;
			}
			return false;
		}

		public DataFlavor[] getTransferDataFlavors(){ return flavors; }

		/** イメージデータを得る
		 */
		public Object getTransferData(DataFlavor v_df)
			throws java.awt.datatransfer.UnsupportedFlavorException, java.io.IOException {

			if (isDataFlavorSupported(v_df)) {
				if (clipImage != null) {
					return clipImage;
				}
					
				// Once lostOwnership has nulled the image, a request for the supported flavor
				// fails here.
				throw new java.io.IOException("Clipboard data already removed");
			}
			else {
				throw new java.awt.datatransfer.UnsupportedFlavorException(v_df);
			}
		}
		/*
		 * java.awt.datatransfer.ClipboardOwner
		 */
		public void lostOwnership(Clipboard v_c, Transferable v_t) {
			unregisterClipboard(this);
			// The image is released before the reference is cleared, and later getTransferData
			// calls then report it as removed.
			ji.graphic.jiGraphicsUtils.releaseImage(clipImage);
			clipImage = null;
		}
	}
    
    /** 文字列をコピーする
	*/
	public final void setClipboardText(String v_text){
		try {
            //コピーする
	        Clipboard v_scb  = Toolkit.getDefaultToolkit().getSystemClipboard();
			MyStringSelection v_st = new MyStringSelection(v_text);
	        v_scb.setContents(v_st, v_st);
			registerClipboard(v_st);
		} catch (Exception v_e) {
            // Errors are logged rather than thrown, so a failed copy leaves the clipboard as it
            // was.
            jiLogManager.handleException(parentId, v_e);
		}
	}

    /** htmlと文字列をコピーする
    */
    public final void setClipboardHtml(String v_strPlain, String v_strHtml){
		try {
            //コピーする
	        Clipboard v_scb  = Toolkit.getDefaultToolkit().getSystemClipboard();
			MyHtmlSelection v_ms = new MyHtmlSelection(v_strPlain, v_strHtml);
			v_scb.setContents(v_ms, v_ms);
			registerClipboard(v_ms);
		} catch (Exception v_e) {
            jiLogManager.handleException(parentId, v_e);
		}
    }
	
	/** クリップボードの文字列を得る、取得できないときは空文字列を返す
	*/
    public final String getClipboardText(){
        // This value is returned when there are no contents or when any step throws, including the
        // case where no string flavor is available.
        String v_return = "";
        try {
            Clipboard v_scb  = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable v_contents 
            				= v_scb.getContents(v_scb);
            if(v_contents != null){
                // The string flavor yields a String, so the cast holds whenever getTransferData
                // succeeds.
                v_return = (String)v_contents.getTransferData(DataFlavor.stringFlavor);
            }
		} catch (Exception v_e) {
            jiLogManager.handleException(parentId, v_e);
		}
		
        return v_return;
    }

}
