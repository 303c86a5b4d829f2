package ji.server.burner.xml;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class jiDestinationTest
{
	@Test
	public void inheritSetIsReportedAsInheritSecurity()
	{
		jiDestination dest = new jiDestination();
		dest.setInherit(true);
		assertTrue(dest.isInheritSecurity());
	}
}
