/*
 * Pairs each filter ID string with a parameter name and value, and createFilterID scans the
 * constants in declaration order, returning the first whose ID matches or null.
 */
package ji.jifilter;

public enum ReloadFilterId {
	EML("EML", "emailRenderer", "1"),
	MSG("MSG", "emailRenderer", "1"),
	EMLL_HTML("EML_HTML", "emailRenderer", "2"),
	MSG_HTML("MSG_HTML", "emailRenderer", "2");
	
	private String filterID;
	private String parameterName;
	private String parameterValue;
	
	ReloadFilterId(String filterID, String parameterName, String parameterValue) {
		this.filterID = filterID;
		this.parameterName = parameterName;
		this.parameterValue = parameterValue;
	}
	
	public String getID() {
		return this.filterID;
	}
	
	public String getParameterName() {
		return this.parameterName;
	}
	
	public String getParameterValue() {
		return this.parameterValue;
	}
	
	private boolean isFilter(String filterID) {
		return this.filterID.equals(filterID);
	}
	
	/**
	 * Matching uses case-sensitive equals on the ID string, not the constant name, so "EML_HTML"
	 * yields EMLL_HTML, and null or unknown input returns null.
	 */
	public static ReloadFilterId createFilterID(String theFilterID) {
		for (ReloadFilterId filterID : ReloadFilterId.values())
			if (filterID.isFilter(theFilterID)) 
				return filterID;
		
		return null;
	}
}
