package ji.server.burner;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import ji.server.burner.xml.jiBurnSpecNode;

/**
 * Redaction ids handed out for one session.
 */
public class jiToFileRedactionControllerTest
{
	@Test
	public void idsRequestedBeforeTheirBurnSpecsAreAddedDiffer()
	{
		// Backs the proxy session's attributes, so values set by the controller can be read back.
		Map<String, Object> attributes = new HashMap<>();
		// Only the session calls the controller uses are answered; any other call returns null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getId":
						return "S1";
					case "getAttribute":
						return attributes.get(args[0]);
					case "setAttribute":
						return attributes.put((String) args[0], args[1]);
					case "removeAttribute":
						return attributes.remove(args[0]);
					default:
						return null;
					}
				});
		jiToFileRedactionController controller = new jiToFileRedactionController();
		// Both ids are asked for before either spec is added, and each spec must then stay under
		// its own id.
		String first = controller.getRedactionId(session);
		String second = controller.getRedactionId(session);
		assertNotEquals(first, second);

		jiBurnSpecNode firstSpec = new jiBurnSpecNode(), secondSpec = new jiBurnSpecNode();
		controller.addBurnSpec(first, firstSpec);
		controller.addBurnSpec(second, secondSpec);
		assertSame(firstSpec, controller.getBurnSpec(first));
		assertSame(secondSpec, controller.getBurnSpec(second));
	}
}
