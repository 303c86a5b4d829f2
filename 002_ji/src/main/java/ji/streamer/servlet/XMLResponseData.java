/*
 * Implementations print their part of an XML response to the given writer.
 */
package ji.streamer.servlet;

import java.io.IOException;
import java.io.PrintWriter;

public interface XMLResponseData
{
   public void writeResponse(PrintWriter pw) throws IOException;
}
