package ji.server.servlet;

import java.io.OutputStream;

import ji.net.jiInvalidClientRequestException;
import ji.streamer.servlet.LicensedClientRequest;

/**
 * Allows an abstract servlet the ability to provide a license
 */
public interface LicenseProvidingServlet
{
   /**
    * Provide the license for the servlet
    * @param request			(IN)	The LicensedClient request that provides a list of entitlements that we are requesting
    * @param out					(IN)	The stream where the license should be written
    * @throws jiInvalidClientRequestException
    */
   public void sendLicense(final LicensedClientRequest request, OutputStream out) throws jiInvalidClientRequestException;

}
