/*
 * Holds a message code with optional string or int arguments and resolves it to text through jiMsg
 * on demand, either for a given parent id or for a language. When both kinds of argument are set,
 * the string arguments are used. The English text doubles as the log message and is computed and
 * cached on first request unless a constructor supplied one.
 */
package ji.util;

import ji.res.jiMsg;

import valritor.logging.jiLogManager;

public class jiMessageImpl implements jiMessage {

	private static final boolean DEBUG=false;
	/**
	 * A typed null, so passing it selects the String-parameter constructor overloads.
	 */
	private static final String nullParent = null;
	private String parentId;
	private int messageCode;
	private String[] argsLiteral;
	private int[] argInts;
	private String logMessage;

	public jiMessageImpl(String parentId, int messageCode, String[] argsLiteral, String logMessage){
		this.messageCode=messageCode;
		this.argsLiteral=argsLiteral;
		this.parentId=parentId;
		this.logMessage=logMessage;
	}
	public jiMessageImpl(int messageCode, String[] argsLiteral, String logMessage){
		this(nullParent, messageCode, argsLiteral, logMessage);
	}
	public jiMessageImpl(String parentId, int messageCode, int[] argInts, String logMessage){
		this.messageCode=messageCode;
		this.argInts=argInts;
		this.parentId=parentId;
		this.logMessage=logMessage;
	}
	public jiMessageImpl(String parentId, int messageCode, String[] argsLiteral){
		this.messageCode=messageCode;
		this.argsLiteral=argsLiteral;
		this.parentId=parentId;
	}
	public jiMessageImpl(int messageCode, String parentId){
		this(parentId, messageCode, (int[])null, null);
	}
	public jiMessageImpl(int messageCode, String[] argsLiteral){
		// Resolves to the constructor whose third parameter is the log message, so parent id and
		// log message both stay null.
		this(messageCode, argsLiteral, nullParent);
	}
	public jiMessageImpl(String parentId, int messageCode, int[] argInts){
		this(parentId, messageCode, argInts, null);
	}
	public jiMessageImpl(int messageCode, int[] argInts){
		this(nullParent, messageCode, argInts, null);
	}
	public jiMessageImpl(int messageCode){
		this(nullParent, messageCode, (int[])null, null);
	}

	/**
	 * Uses the parentId argument, not the stored one.
	 */
	public String getMessageWithParentId(String parentId) {
		String msg;
		if (argsLiteral != null) msg = jiMsg.strRes(messageCode, parentId, argsLiteral);
		else if (argInts != null) msg = jiMsg.strRes(messageCode, argInts, parentId);
		else msg = jiMsg.strRes(messageCode, parentId);
		return msg;
	}
	public String getMessageWithLanguage(String language) {
		String msg;
		try{
			if (argsLiteral != null) msg = jiMsg.strRes(messageCode, argsLiteral, language, parentId);
			else if (argInts != null) msg = jiMsg.strRes(messageCode, argInts, language, parentId);
			else msg = jiMsg.strRes(messageCode, language, parentId);
		} catch(Exception e){
			// Lookup failures are logged under the stored parent id, and the exception's message,
			// which may be null, is returned as the text.
			jiLogManager.handleException(parentId, e);
			msg = e.getMessage();
		}
		return msg;
	}

	public int getMessageConstant() {
		return messageCode;
	}
	public String[] getMessageArgs() {
		// Null for messages built with int arguments; isArgsPresent covers both kinds.
		return argsLiteral;
	}
	public boolean isArgsPresent() {
		return argsLiteral != null || argInts != null;
	}

	public String getLogMessage() {
		// Cached after the first call; a null result is recomputed on the next call.
		if (logMessage == null) logMessage = getMessageWithLanguage("en");
		return logMessage;
	}

}
