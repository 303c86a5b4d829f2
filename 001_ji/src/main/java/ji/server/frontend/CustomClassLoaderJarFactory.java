/*
 * Registers jar descriptors for class loading into a map that the caller supplies and shares with
 * the base factory. Each descriptor is a static constant built once when the class loads. It pairs
 * a title with a jar file name, class path patterns and a mode flag. addJars lets the base factory
 * fill the map first, then puts these descriptors keyed by title, so a base entry with the same
 * title is replaced. This class keeps no state of its own beyond these constants.
 */
package ji.server.frontend;

import java.util.HashMap;

import valritor.io.CustomClassLoaderClasses;

public class CustomClassLoaderJarFactory extends valritor.io.CustomClassLoaderJarFactory
{

	private static final CustomClassLoaderClasses aspose = new CustomClassLoaderClasses("aspose", "aspose-cells.jar", new String[] { "com/aspose/*" }, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER, null);

	/**
	 * Unlike the other entries, this one passes a second pattern list and uses
	 * JAR_ALLOW_OVERRIDE_FROM_CLASSPATH instead of JAR_ALWAYS_USE_JARCLASSLOADER.
	 */
	private static final CustomClassLoaderClasses itext = new CustomClassLoaderClasses("iText", "galranix-ext3.jar", new String[] { "com/lowagie/*" }, new String[] { "com/lowagie/text/pdf/Z*" }, CustomClassLoaderClasses.JAR_ALLOW_OVERRIDE_FROM_CLASSPATH, null);

	private static final CustomClassLoaderClasses guava = new CustomClassLoaderClasses("guava", "guava-14.0.1.jar", new String[] { "com/google/common/*" }, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER, null);

	private static final CustomClassLoaderClasses logging = new CustomClassLoaderClasses("commons-logging", "commons-logging-1.1.1.jar", new String[] { "org/apache/commons/logging/*" }, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER, null);

	private static final CustomClassLoaderClasses jcs = new CustomClassLoaderClasses("jcs", "commons-jcs-core-2.2.jar", new String[] { "org/apache/commons/jcs/*" }, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER, null);

	private static final CustomClassLoaderClasses json = new CustomClassLoaderClasses("json", "JSON4J_Apache.jar", new String[] { "org/apache/commons/json/*" }, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER, null);

	private static final CustomClassLoaderClasses gson = new CustomClassLoaderClasses("gson", "gson-2.4.jar", new String[] { "com/google/gson/*" }, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER, null);

	private static final CustomClassLoaderClasses apache_fontbox = new CustomClassLoaderClasses("apache_fontbox", "fontbox.jar", new String[] { "org/apache/fontbox/*" }, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER, null);

	private static final CustomClassLoaderClasses apache_pdfbox = new CustomClassLoaderClasses("apache_pdfbox", "pdfbox.jar", new String[] { "org/apache/pdfbox/*" }, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER, null);

	// the server.internal interface packages are excluded from loading
	private static final CustomClassLoaderClasses server_internal = new CustomClassLoaderClasses("server.internal", "server.internal.jar", new String[] { "*" }, new String[] { "lic-server.v1", "lic-server-virtual.v1" }, 0, null, true);

	/**
	 * Being static, this hides the base method rather than overriding it, so only calls made
	 * through this class's name reach it. The map must not be null.
	 */
	public static final void addJars(HashMap<String, CustomClassLoaderClasses> jarList)
	{
		// Runs first so the puts below win on any title clash, because HashMap.put replaces an
		// existing value.
		valritor.io.CustomClassLoaderJarFactory.addJars(jarList);

		jarList.put(apache_fontbox.getJarTitle(), apache_fontbox);
		jarList.put(apache_pdfbox.getJarTitle(), apache_pdfbox);
		jarList.put(aspose.getJarTitle(), aspose);
		jarList.put(itext.getJarTitle(), itext);
		jarList.put(guava.getJarTitle(), guava);
		jarList.put(jcs.getJarTitle(), jcs);
		jarList.put(logging.getJarTitle(), logging);
		jarList.put(json.getJarTitle(), json);
		jarList.put(gson.getJarTitle(), gson);
		jarList.put(server_internal.getJarTitle(), server_internal);
	}

}
