package drasarel.j2k.util;

/**
 * Thrown whenever an illegal string format is used.
 * 
 * This is a subclass of {@link java.lang.IllegalArgumentException}.
 */
public class StringFormatException extends java.lang.IllegalArgumentException
{
    /**
     * Makes an exception without an error message.
     */
        public StringFormatException()
        {
                // Being an IllegalArgumentException, it is unchecked and is also caught by
                // handlers for IllegalArgumentException.
                super();
        }
        
        /**
         * Makes an exception with a custom error message.
         * @param errmsg The custom error message.
         */
        public StringFormatException(String errmsg)
        {
                super(errmsg);
        }
}
