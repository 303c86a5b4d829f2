/*
 * Checked exception for LZW failures; toString adds the message after the prefix, or shows the
 * prefix alone when the message is null.
 */
package ji.io;

public class jiLZWException extends Exception 
{
    public String toString()
    {
        if(getMessage() != null)
            return "LZW Exception: " + getMessage();
        else
            return "LZW Exception";
    }

    public jiLZWException(String s)
    {
        super(s);
    }
}
