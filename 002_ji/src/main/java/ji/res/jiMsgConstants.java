package ji.res;

/**
 * Constants for the message system.
 */
public class jiMsgConstants extends valritor.res.jiMsgConstants {
}
