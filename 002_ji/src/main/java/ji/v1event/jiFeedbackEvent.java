/*
 * Event carrying a feedback type code, a percentage and a message from a source object. The
 * constructor sets all three, and the class only reads them afterwards. toString renders them as a
 * colon-separated label:percent:message line.
 */
package ji.v1event;

import java.util.EventObject;

public class jiFeedbackEvent extends EventObject {
    private String message;
    private int feedbackType;
    private int percent;

    public static final int COMPLETED_OK = 0;
    public static final int COMPLETED_FAILURE = 1;
    public static final int RESULT = 2;
    public static final int STATUS = 3;
    public static final int INIT = 4;
    public static final int COMPLETED_USER_CANCELLED = 5;
    public static final int AWAITING_USER_INPUT = 6;

    public static final int DOWNLOAD_STARTED = 10;
    public static final int DOWNLOAD_PROGRESS = 11;
    public static final int DOWNLOAD_COMPLETED = 12;
    public static final int COMPLETED_UNRECOVERABLE = 13;
    public static final int DISPLAY_URL = 14;
    public static final int INPUT_REQUIRED = 20;

    /**
     * Stores the arguments as given, with no check that Type is one of the constants below or that
     * Percent lies between 0 and 100.
     */
    public jiFeedbackEvent(Object source, int Type, int Percent, String Message) {
        super(source);
        feedbackType = Type;
        message = Message;
        percent = Percent;
    }

    public int getFeedbackType()  {  return feedbackType;  }

    public String getMessage()  {  return message;  }

    public int getPercent()   {   return percent;   }

    public String toString()  {
        StringBuffer sb = new StringBuffer(20);
        // Types with no case here append no label, so the output starts with a colon. These are
        // INIT, AWAITING_USER_INPUT, COMPLETED_UNRECOVERABLE, DISPLAY_URL and any other number.
        switch (feedbackType) {
        case COMPLETED_OK:
            { sb.append("OK");
              break; }
        case COMPLETED_FAILURE:
            { sb.append("Failure");
              break; }
        case COMPLETED_USER_CANCELLED:
            { sb.append("User Cancelled");
            break; }
        case RESULT:
            { sb.append("result");
            break; }
        case STATUS:
            { sb.append("Status");
              break; }
        case DOWNLOAD_STARTED:
            { sb.append("Download Started");
            break; }
        case DOWNLOAD_PROGRESS:
            { sb.append("Downloading");
            break; }
        case DOWNLOAD_COMPLETED:
            { sb.append("Download Completed");
            break; }
        case INPUT_REQUIRED:
            { sb.append("Input Required");
            break; }
        }
        // Example: type DOWNLOAD_PROGRESS, percent 40 and message "a.pdf" give
        // "Downloading:40:a.pdf". A null message is appended as "null".
        sb.append(":").append(String.valueOf(percent));
        sb.append(":").append(message);
        return sb.toString();
    }
}
