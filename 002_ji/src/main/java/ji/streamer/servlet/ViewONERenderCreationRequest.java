/*
 * Adds the client id and client type to the base request.
 */
package ji.streamer.servlet;

import ji.streamer.client.jiViewONERequest;

public interface ViewONERenderCreationRequest extends jiViewONERequest
{
   public String getClientId();
   public ClientTypeEnum getClientType();
}
