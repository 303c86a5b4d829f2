package com.ibm.dv.filter.html;

/**
 * Collects renderer problems as a bit set, so several distinct flags can be set at once and read
 * together by getStatus.
 */
public class RendererStatus {	
	/** An OLE Object(OleObject) in a Document Not Support*/
	public static final int OLE_ERROR_FLAG = 0x0001;
	/** An MS Drawing Public Object In a Document Not Support*/
	public static final int SHAPE_ERROR_FLAG = 0x0002;
	/** A Image in a Document Not Support*/
	public static final int IMAGE_ERROR_FLAG = 0x0004;
	/** A Table Nesting or Table Located In TextBox Not Support*/
	public static final int TABLE_ERROR_FLAG = 0x0008;
	/**
	 * Each flag is a separate power of two, so a new flag needs the next unused bit (0x0400) to
	 * avoid merging with an existing one.
	 */
	public static final int PARAGRAPH_ERROR_FLAG = 0x0010;
	public static final int FILE_EXIST_ERROR_FLAG = 0x0020;
	public static final int FILE_OPEN_ERROR_FLAG = 0x0040;
	/** OutputStream open failed. file name is error(normal open failed)*/
	public static final int OUTPUT_PATH_ERROR_FLAG = 0x0080;
	/** HTMLRenderer could not open the document*/
	public static final int FATAL_ERROR_FLAG = 0x0100;
	/** An Document File(Input Stream) Not Exist*/
	public static final int INPUTSTREAM_ERROR_FLAG = 0x0200;
	 

	
	/**
	 * Flags are only ever ORed in, so setting one twice leaves the status unchanged; only
	 * resetStatus clears them.
	 */
	private int status=0;
	public void setOleErrorFlag(){
		status |= OLE_ERROR_FLAG;
	}
	public void setShapeErrorFlag(){
		status |= SHAPE_ERROR_FLAG;
	}
	public void setImageErrorFlag(){
		status |= IMAGE_ERROR_FLAG;
	}	
	public void setTableErrorFlag(){
		status |= TABLE_ERROR_FLAG;
	}
	public void setParagraphErrorFlag(){
		status |= PARAGRAPH_ERROR_FLAG;
	}
	public void setFileExistErrorFlag(){
		status |= FILE_EXIST_ERROR_FLAG;
	}	
	public void setFileOpenErrorFlag(){
		status |= FILE_OPEN_ERROR_FLAG;
	}
	public void setOutputPathErrorFlag(){
		status |= OUTPUT_PATH_ERROR_FLAG;
	}
	
	public void setFatalErrorFlag(){
		status |= FATAL_ERROR_FLAG;
	}
	

	public int getStatus(){
		return this.status;
	}
	public void resetStatus(){
		this.status=0;
	}
	

}
