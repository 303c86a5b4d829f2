package ji.secure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A permission without a name, removed and then given again.
 */
public class jiItemSecurityTest
{
	@Test
	public void unnamedPermissionAddedAgainAfterRemovalIsInForce()
	{
		jiItemSecurity security = new jiItemSecurity(1);
		security.addSecurityPermission(new jiItemPermission(null, 1, 2, 1));
		// Removed with an equal but separate object; it must still match when the name is null.
		security.removeSecurityPermission(new jiItemPermission(null, 1, 2, 1));
		assertEquals(0, security.getSecurityPermissionsByPermissionType(2).size());

		// Added again after removal, it must count once more.
		security.addSecurityPermission(new jiItemPermission(null, 1, 2, 1));
		assertEquals(1, security.getSecurityPermissionsByPermissionType(2).size());
	}
}
