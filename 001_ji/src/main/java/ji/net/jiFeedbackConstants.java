package ji.net;

/**
 * Feedback commands and status values.
 */
public class jiFeedbackConstants
{
	// Debug flag
	private static final boolean DEBUG = false ;
	
	// Commands returned to the feedback objects. 
	/**
	 * Execution has completed.
	 */	
	public static final String OK = "OK" ;

	/**
	 * There has been a failure.
	 */
	public static final String FAILED = "FAILED" ;

	/**
	 * Process has terminated.
	 */
	public static final String TERMINAL = "TERMINAL" ;

	/**
	 * Process has been cancelled.
	 */
	public static final String CANCELLED = "CANCELLED" ;

	/**
	 * Separator for commands.
	 */
	public static final String COMMAND_SEPARATOR = ":" ;
	/**
	 * Ends each command, so a command value should not itself contain a newline.
	 */
	public static final String COMMAND_TERMINATOR = "\n" ;

	/**
	 * The feedback status.
	 */
	public static final String STATUS = "Status" ;

	/**
	 * The feedback trace.
	 */
	public static final String TRACE = "Trace" ;

	/**
	 * The feedback completion.
	 */
	public static final String COMPLETION = "Completion" ;
	
	/**
	 * Initialisation command.
	 */
	public static final String INIT = "init" ;

	/**
	 * Data progress.
	 */
	public static final String DATA = "data" ;

	/**
	 * URL feedback.
	 */
	public static final String URL = "URL" ;

	/** The LOG. */
	public static final String LOG = "LOG" ;
	
	/** The INPUT. */
	public static final String INPUT = "input" ;
	
	/**
	 * Key under which a redaction id is reported.
	 */
	public static final String REDACTION_ID = "redactionId" ;
	
	/**
	 * Keys for the page count values.
	 */
	public static final String PAGECOUNT = "pageCount" ;
	public static final String PAGECOUNT_COMPLETE = "pageCountComplete" ;
	
	/**
	 * static command values.
	 */
	public static final int FEEDBACK_CONNECTING = 			1 ;
	/**
	 * The numeric codes are distinct and run from 1 to 13; callers compare them by value, so an
	 * existing number must never be reused for another meaning.
	 */
	public static final int FEEDBACK_SENDING = 				2 ;
	public static final int FEEDBACK_RECEIVING = 			3 ;
	public static final int FEEDBACK_RESULT = 				4 ;
	public static final int FEEDBACK_SUCCESS = 				5 ;
	public static final int FEEDBACK_COMPLETED = 			6 ;
	public static final int FEEDBACK_FAILED = 				7 ;
	public static final int FEEDBACK_INIT = 				8 ;
	public static final int FEEDBACK_CANCELLED = 			9 ;
	public static final int FEEDBACK_UNRECOVERABLE = 		10 ;
	public static final int FEEDBACK_DISPLAY_URL = 			11 ;
	public static final int FEEDBACK_INPUT_REQUIRED = 		12 ;
	public static final int FEEDBACK_INPUT_RECIEVED = 		13 ;
}
