/*
 * Declares the request operations that ViewONE code uses: parameters, response type, validity and
 * error state, client details, parent id, render resolution, per-thread cleanup and tracing.
 */
package ji.streamer.client;

import ji.server.response.jiResponseServer;

/**
 * Generic view of a ViewONE request, independent of where the request object came from.
 */
public interface jiViewONERequest extends DocumentRequest {

    RequestType getRequestType();
    
    String getParameter(String inString);
    
    @Override
    String getLanguage();
    
    String getResponseType();
    
    void setResponseServer(jiResponseServer responseServer);
    
    boolean isValidRequest();

    void setValidRequest(boolean validRequest);

    void setErrorCode(int errorCode);

    void setErrorType(int type);

    /**
     * Overload that also passes values for the error message.
     */
    void setErrorCode(int errorCode, String[] messageValues);

    int getErrorType();

    String getLocalizedErrMsg(String errorTypeString);
    
    String getClientCodebase();
    
    String getClientVersionString();
    
    String getParentId();

    /**
     * The X resolution overrides a parent declaration, while the Y resolution is declared here.
     */
    @Override
    int getRenderXResolution();
    
    int getRenderYResolution();
    
    void releaseThreadLocals();

    void setTraceModule(boolean traceModule);
     
}
