package com.torberel.utils;

import javax.swing.ImageIcon;

public class SystemResources {
	
	// ==========================================================================
	/**
	 * Loads an image from the root of the program's own resources (its jar).
	 * 
	 * @param name	the image's file name, e.g. "hourglass.gif"
	 * @return		the image as an icon
	 */
	// ==========================================================================
	public static ImageIcon getImageIcon(String name) {
		return new ImageIcon(SystemResources.class.getResource("/" + name));
	} // endmethod getImageIcon
}
