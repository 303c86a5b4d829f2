package ji.server;

import ji.util.ServiceException;

/**
 * General Exception to indicate that an internal error has occurred on the server
 *
 */
public class jiServerInternalException extends ServiceException {

    /**
     * Uses error code 311 with no message parameters; the other constructors let the caller pick
     * the code.
     */
    public jiServerInternalException(String msg, Throwable t) {
        super(311, null,msg, t);
    }

    public jiServerInternalException(Throwable t) {
        super(311, t);
    }


    public jiServerInternalException(int code, String[] parms, String msg, Throwable t)
    {
    	super(code, parms, msg, t);
    }




}
