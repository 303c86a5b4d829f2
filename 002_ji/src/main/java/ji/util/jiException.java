/*
 * Checked exception carrying a jiMessage that supplies its text, constant and arguments.
 * Constructors that take a jiMessage store it and use its log message as the exception text. The
 * String-and-cause constructor leaves it null, and every accessor then falls back to the plain
 * exception message, -1, null or false.
 */
package ji.util;

public class jiException extends Exception implements jiMessage {
	private static final boolean DEBUG = false;

	private static final String nullParent = null;

	/**
	 * Wraps the int argument in a one-element array for the message.
	 */
	public static final jiException newException(int key, int i,
			String parentId) {
		return new jiException(new jiMessageImpl(null, key, new int[] { i },
				parentId));
	}

	/**
	 * A null string gives a message with no arguments rather than one null argument.
	 */
	public static final jiException newException(int key, String s,
			String parentId) {
		String[] args = null;
		if (s != null) {
			args = new String[] { s };
		}
		return new jiException(new jiMessageImpl(key, args, parentId));
	}

	private jiMessage message;

	public jiException(jiMessage msg) {
		super(msg.getLogMessage());
		message = msg;
	}

	/**
	 * The log message becomes the exception text before the message object is stored.
	 */
	public jiException(jiMessage msg, Throwable source) {
		this(msg.getLogMessage(), source);
		message = msg;
	}

	public jiException(String msg, Throwable source) {
		super(msg, source);
	}

	public jiException(int key, String[] args) {
		this(new jiMessageImpl(key, args));
	}

	public jiMessage getJiMessage() {
		return message;
	}

	public String getMessageWithParentId(String parentId) {
		if (message == null) {
			return getMessage();
		}
		return message.getMessageWithParentId(parentId);

	}

	public String getMessageWithLanguage(String lang) {
		if (message == null) {
			return getMessage();
		}
		return message.getMessageWithLanguage(lang);
	}

	public int getMessageConstant() {
		if (message == null) {
			return -1;
		}
		return message.getMessageConstant();
	}

	public String[] getMessageArgs() {
		if (message == null) {
			return null;
		}
		return message.getMessageArgs();
	}

	public boolean isArgsPresent() {
		if (message == null) {
			return false;
		}
		return message.isArgsPresent();
	}

	public String getLogMessage() {
		if (message == null) {
			return getMessage();
		}
		return message.getLogMessage();
	}

	public String toString() {
		if (message == null) {
			return super.toString();
		}
		return message.getLogMessage();
	}

}
