package ji.server.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.Test;

import valritor.io.CustomClassLoaderClasses;

/**
 * The front end's jar table: which extension jar the server class loader asks for a class or
 * resource name (as jiJarBaseClassLoader.getJarDefinition matches them).
 */
public class CustomClassLoaderJarFactoryTest
{
	/**
	 * This is filled once for the class, and the tests only read it.
	 */
	private static final HashMap<String, CustomClassLoaderClasses> JARS = new HashMap<String, CustomClassLoaderClasses>();
	static
	{
		CustomClassLoaderJarFactory.addJars(JARS);
	}

	/** The jar files of the entries, other than the last resort, that match a name. */
	private static String jarsFor(String name)
	{
		// The TreeSet sorts the jar names and removes duplicates. The result therefore does not
		// depend on HashMap order, and it is "" when nothing matches.
		TreeSet<String> found = new TreeSet<String>();
		for (CustomClassLoaderClasses jar : JARS.values())
		{
			if (!jar.isLastResort() && jar.matchJar(name))
			{
				found.addAll(jar.getJarNames());
			}
		}
		return String.join(",", found);
	}

	@Test
	public void classNamesGoToTheirJars()
	{
		assertEquals("galranix-ext3.jar", jarsFor("com/lowagie/text/Document.class"));
		assertEquals("galranix-ext5.jar", jarsFor("pdf/pdmodel/PDDocument.class"));
		// A pattern without '*' matches this exact name. The "PngEncoderB" case further down shows
		// it is not a prefix match.
		assertEquals("galranix-ext2.jar", jarsFor("com/keypoint/PngEncoder"));
		// the server's own classes are in no extension jar: only the last resort takes them
		assertEquals("", jarsFor("ji/server/control/ViewOnePlatform.class"));
		// The last-resort entry is skipped by jarsFor, so it is checked directly.
		assertTrue(JARS.get("server.internal").matchJar("ji/server/control/ViewOnePlatform.class"));
	}

	@Test
	public void exclusionsWinOverPackagePatterns()
	{
		// iText's Z* classes are not iText's own, nor are the licence files the server jar's
		assertEquals("", jarsFor("com/lowagie/text/pdf/ZInflaterInputStream.class"));
		assertEquals("galranix-ext3.jar", jarsFor("com/lowagie/text/pdf/PdfReader.class"));
		CustomClassLoaderClasses server = JARS.get("server.internal");
		assertTrue(server.isLastResort());
		assertFalse(server.matchJar("lic-server.v1"));
		assertFalse(server.matchJar("lic-server-virtual.v1"));
		// a pattern without '*' names one class only
		assertEquals("", jarsFor("com/keypoint/PngEncoderB"));
	}

	@Test
	public void serverLoaderSharesFrontEndClassesAndKeepsEmbeddedJarsFromParent()
	{
		jiServerJarClassLoader loader = new jiServerJarClassLoader(getClass(), new URL[0], getClass().getClassLoader(), false, null,
				"CustomClassLoaderJarFactoryTest");
		// front-end classes and their inner classes come from the web application, so that the
		// server and the front end see one class
		assertTrue(loader.isParentFirst("ji.io.jiFile"));
		// Inner class names, with '$', go the same way as their outer class.
		assertTrue(loader.isParentFirst("ji.io.jiFile$1"));
		assertTrue(loader.isParentFirst("java.lang.String"));
		assertFalse(loader.isParentFirst("ji.server.pdf.splitter.SplittablePDDocument"));
		// bouncycastle must never come from the parent; other jars and the last resort may
		assertTrue(loader.isPreventParentClassLoader("org.bouncycastle.crypto.Digest"));
		assertFalse(loader.isPreventParentClassLoader("com.lowagie.text.Document"));
		assertFalse(loader.isPreventParentClassLoader("ji.server.pdf.splitter.SplittablePDDocument"));
	}
}
