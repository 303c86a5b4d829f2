/*
 * Supplies jar files for jiJarBaseClassLoader: fetchJar is used for downloads, forced when
 * forceFetch is set, and getJar for lookups without download. It also supplies logging switches
 * and a stub id.
 */
package valritor.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface jiJarFetcher {

	public File fetchJar(URL checkURL, boolean forceFetch) throws IOException;
	
    public File getJar(URL checkURL) throws IOException;
    
    public boolean isLogging();

    public boolean isLoggingEx();
    
    public void log(String text);
    
    public void log(String text, Throwable t);
    
    public String getStubId();

	@Override
	public boolean equals(Object obj);
    
}
