/*
 * Thin AWT menu item whose only constructor hands the given label text straight to
 * java.awt.MenuItem.
 */
package ji.v1base;

import java.awt.MenuItem;

public class jiMenuItem extends MenuItem {
	
	// --------------------------------------------------------------------------------------
	//   Constructors
	// --------------------------------------------------------------------------------------
	public jiMenuItem(String text) {
		super(text);
	}

}
