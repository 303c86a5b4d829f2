package ji.server.frontend;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.logging.jiLogger;

public class FrontendClassFactoryTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aJarMissingFromTheFirstBasePathIsTakenFromTheNext() throws Exception
	{
		File empty = folder.newFolder("empty");
		File holding = folder.newFolder("holding");
		byte[] jar = { 1, 2, 3 };
		Files.write(new File(holding, "x.jar").toPath(), jar);
		File extracted = new File(folder.newFolder("out"), "x.jar");
		Method extract = FrontendClassFactory.class.getDeclaredMethod("extractResource", File.class, String[].class,
				boolean.class, jiLogger.class, boolean.class);
		extract.setAccessible(true);
		extract.invoke(null, extracted, new String[] { empty.getPath(), holding.getPath() }, false, null, false);
		assertArrayEquals(jar, Files.readAllBytes(extracted.toPath()));
	}
}
