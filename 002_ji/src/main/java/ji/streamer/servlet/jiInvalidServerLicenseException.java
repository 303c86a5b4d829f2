package ji.streamer.servlet;

import ji.server.util.jiServerModuleException;

/**
 * Exception to notify the client of a server license error.
 */
public class jiInvalidServerLicenseException extends jiServerModuleException {

    /**
     * This fixed text is what the client sees; the localized constructor message is passed to the
     * superclass under code 1352.
     */
    private static final String licenseError = "License error.";

    /**
     * @param localizedMessage message
     */
    public jiInvalidServerLicenseException(String localizedMessage) {
        super(1352, localizedMessage);
    }

    @Override
    public String getClientMessage() {
        return licenseError;
    }
}
