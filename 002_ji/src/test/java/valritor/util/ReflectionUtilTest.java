package valritor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReflectionUtilTest
{
	static class Base
	{
		String name;
	}

	static class Derived extends Base
	{
		int count;
	}

	@Test
	public void setsOwnAndInheritedFields() throws Exception
	{
		// name is declared in Base, so inherited fields must be set as well as the class's own.
		Derived ob = new ReflectionUtil<Derived>().setFieldsOfObject(new Derived(),
				new Class[] { String.class }, new Object[] { "n" },
				new Class[] { int.class }, new Object[] { 3 });
		assertEquals(3, ob.count);
		assertEquals("n", ob.name);
	}
}
