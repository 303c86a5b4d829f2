package ji.util;

//Purpose of jiMessage is to seperate the text of a message from the parametrization

public interface jiMessage {

	/**
	 * Separates a message code and its arguments from the text, which is resolved per parent id or
	 * language.
	 */
	int getMessageConstant();
	String[] getMessageArgs();
	boolean isArgsPresent();
	String getMessageWithParentId(String parentId);
	String getMessageWithLanguage(String language);
	/**
	 * Returns the English text, as getMessageWithLanguage("en") would.
	 */
	String getLogMessage(); //same as getMessageWithLanguage("en")
}
