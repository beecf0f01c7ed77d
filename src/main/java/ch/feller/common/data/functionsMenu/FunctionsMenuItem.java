package ch.feller.common.data.functionsMenu;

import ch.feller.common.data.menus.CommonMenuItem;

/**
 * Exists only as a distinct type for functions-menu entries.
 */
public class FunctionsMenuItem extends CommonMenuItem {
	// All the code is implemented in CommonMenuItem.

}
