package ji.streamer.cache;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.logging.jiLogger;
import ji.server.util.jiServerModuleException;
import ji.util.jiCaseInsensitivePropertyMap;

public class DocInfoCacheTest
{
	private static final jiLogger LOGGER = new jiLogger()
	{
		@Override
		public void log(String s)
		{
		}

		@Override
		public void log(String s, Throwable throwable)
		{
		}
	};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A servlet context that only keeps attributes. */
	private static ServletContext context()
	{
		// Each context keeps its own attributes; any other servlet call throws, so unexpected use
		// fails the test.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
						case "getAttribute":
							return attributes.get(args[0]);
						case "setAttribute":
							return attributes.put((String) args[0], args[1]);
						case "removeAttribute":
							return attributes.remove(args[0]);
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/**
	 * The timeout turns a second call that blocks forever into a failure.
	 */
	@Test(timeout = 10000)
	public void theCallAfterAFailedCreateFailsTooInsteadOfWaitingForever() throws Exception
	{
		// a cache root under a plain file, so the version file cannot be written
		File root = new File(folder.newFile("file"), "cache");
		ServletContext context = context();
		// Two calls, because the second must fail as the first did rather than wait.
		for (int i = 0; i < 2; i++)
		{
			try
			{
				DocInfoCache.create(context, true, root, "1", LOGGER, LOGGER, false, new jiCaseInsensitivePropertyMap(),
						1000, 1000, 1000000, 0, 1000, null, false);
				fail("created");
			}
			catch (jiServerModuleException e)
			{
				// expected on each call
			}
		}
	}
}
