package ji.res;

public interface jiMessages
{
	String STR_LOCALIZATION_ERROR = "Localization error";
	
	/**
	 * The index is presumably a code from jiMessageMapping.getCode.
	 */
	public String strMessage(int index);

	/** get a message string by key */
	public String strMessage(String key);

	public void releaseResources();
	
	public String getFilename();
	
}
