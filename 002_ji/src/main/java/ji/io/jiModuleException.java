/*
 * Checked exception for module failures; it takes a message, a cause or both, and toString shows
 * "ModuleException" plus the message if there is one.
 */
package ji.io;

public class jiModuleException extends Exception {

    @Override
    public String toString()
    {
        if(getMessage() != null) return "ModuleException: " + getMessage();
        else return "ModuleException";
    }

    public jiModuleException(String s)
    {
        super(s);
    }

    public jiModuleException(Throwable cause)
    {
        super(cause);
    }

    public jiModuleException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
