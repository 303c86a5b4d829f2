/*
 * Lets AdvancedStack.contains match elements by name when deepTest is false.
 */
package com.ibm.dv.filter.html.common;

public interface IAdvancedStackElement {
	public boolean validateName(String name);
	
	public boolean validateValue(String name);
}
