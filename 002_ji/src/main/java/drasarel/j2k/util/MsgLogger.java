package drasarel.j2k.util;

public interface MsgLogger
{

    /**
     * Values for the level argument of printmsg.
     */
    public static final int LOG=0;
    public static final int INFO=1;
    public static final int WARNING=2;
    public static final int ERROR=3;


    /**
	 * Logs the ouput of the debugging
	 * @param level the logging level to be used
	 * @param message the information to be logged
	 */
    public void printmsg(int level, String message);

    public void println(String msg, int sizeMinIndexMax, int startCol);

    public void flush();
}
