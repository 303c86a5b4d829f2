/*
 * Declares where the server front end finds resource files, server jars, external resources,
 * working files and overridden classpath jar names.
 */
package ji.server.frontend;

import java.io.File;

public interface ClassLoaderConfigurator
{

	String getResourcePath(String fileName) throws Exception;

	File getServerJarPath() throws Exception;

	String getServerExternalResourcePath() throws Exception;

	File getServerExternalJarPath() throws Exception;

	String[] getOverriddenClasspathJars();

	File getWorkingPath(String file) throws Exception;

}
