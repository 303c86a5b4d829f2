/*
 * Holds a resource type code, meant to be RES_TYPE_CMAP or RES_TYPE_FONT, together with a name, a
 * region and a file name. All values are fixed at construction and are only read back through the
 * getters.
 */
package ji.font;

/*******************************************************************************
 * <b>Description</b>: This Object can be used for to represent both a Font file 
 * and a .cmap file.
 *
 *******************************************************************************/

public class FontResource
{
	public static final int RES_TYPE_CMAP = 1;
	public static final int RES_TYPE_FONT = 2;
	
	private int resType = 0;
	private String resName = null;
	private String resRegion = null;
	private String fileName = null;
		
	/**
	 * The type code is not checked, so any int is accepted.
	 */
	public FontResource(int resType_in, String resName_in, String resRegion_in, String fileName_in)
	{
		resType=resType_in;
		resName=resName_in;
		resRegion=resRegion_in;
		fileName=fileName_in;
	}
	
	public int getResType()
	{
		return resType;
	}
	
	public String getResName()
	{
		return resName;
	}
	
	public String getResRegion()
	{
		return resRegion;
	}
	
	public String getFileName()
	{
		return fileName;
	}
}
