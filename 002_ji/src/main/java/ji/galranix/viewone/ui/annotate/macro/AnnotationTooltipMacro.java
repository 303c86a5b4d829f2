/*
 * Lists seven fixed constants, each pairing its name with a lowercase text that getText returns
 * unchanged.
 */
package ji.galranix.viewone.ui.annotate.macro;

public enum AnnotationTooltipMacro {
	
	USER_MACRO			 	("user"),
	DATE_MACRO 				("date"),
	DATE_ONLY_MACRO			("dateonly"),
	CREATOR_MACRO			("creator"),
	CREATE_DATE_MACRO 		("createdate"),
	CREATE_DATE_ONLY_MACRO	("createdateonly"),
	TOOLTIP_MACRO			("tooltip");

	
	/**
	 * Each constant's text differs from all the others, and none can change after construction.
	 */
	private final String macroText;
						   
	private AnnotationTooltipMacro(String text){
		this.macroText=text;
	}
	
	public String getText(){
		return this.macroText;
	}	
	
}
