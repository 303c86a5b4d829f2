package com.renririx.ooxml;

/**
 * Collects per-render error bits; each flag is a distinct power of two so several can be set at
 * once and tested with a bitwise AND.
 */
public class RendererStatus {
	
	public static final int OLE_ERROR_FLAG = 1;		// OLE	
	public static final int SHAPE_ERROR_FLAG = 2;	// Shape(Picture,Text Box,AutoShape)(drawing,smartart,graphic frame)	
	public static final int IMAGE_ERROR_FLAG = 4;	// Image(w/o Shape)(only drawing)	
	public static final int TABLE_ERROR_FLAG = 8;  // Table
	public static final int PARAGRAPH_ERROR_FLAG = 16; 	// Paragraph
	public static final int FILE_EXIST_ERROR_FLAG = 32;	// If url/path is not empty and file not exist
	public static final int FILE_OPEN_ERROR_FLAG = 64;	// Can't open file even if file exists
	public static final int OUTPUT_PATH_ERROR_FLAG = 128;	// error while output to img	
	/**
	 * 1024 is not assigned here, so the flags run 1 to 512 and then 2048.
	 */
	public static final int FATAL_ERROR_FLAG = 256; // OutOfMemoryError/StructuredException etc.
	public static final int INPUTSTREAM_ERROR_FLAG = 512; // if inputstream null
	public static final int INVALID_FONT_FLAG = 2048; // if font is invalid
	
	/**
	 * Zero means no error; setters only OR bits in, so a flag stays set until resetStatus() clears
	 * all of them.
	 */
	private int status = 0;
	
	public void setOleErrorFlag() {
		status |= OLE_ERROR_FLAG;
	}
	
	public void setShapeErrorFlag() {
		status |= SHAPE_ERROR_FLAG;
	}
	
	public void setImageErrorFlag() {
		status |= IMAGE_ERROR_FLAG;
	}
	
	public void setTableErrorFlag() {
		status |= TABLE_ERROR_FLAG;
	}
	
	public void setParagraphErrorFlag() {
		status |= PARAGRAPH_ERROR_FLAG;
	}
	
	public void setFileExistErrorFlag() {
		status |= FILE_EXIST_ERROR_FLAG;
	}
	
	public void setFileOpenErrorFlag() {
		status |= FILE_OPEN_ERROR_FLAG;
	}
	
	public void setOutputPathErrorFlag() {
		status |= OUTPUT_PATH_ERROR_FLAG;
	}
	
	public void setFatalErrorFlag() {
		status |= FATAL_ERROR_FLAG;
	}
	
	public int getStatus() {
		return status;
	}
	/**
	 * Called before each page render so the status reflects that page alone.
	 */
	public void resetStatus() {
		status = 0;
	}
}
