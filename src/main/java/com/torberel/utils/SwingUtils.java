package com.torberel.utils;

import java.awt.Point;
import java.awt.Window;

public class SwingUtils {
	
	// ==========================================================================
	/**
	 * Finds the location that centres a window over its parent.
	 * 
	 * @return	the top left corner to give the window
	 */
	// ==========================================================================
	public static Point getLocationRelativeTo(Window window, Window parent) {
		int x = parent.getX() + (parent.getWidth() - window.getWidth()) / 2;
		int y = parent.getY() + (parent.getHeight() - window.getHeight()) / 2;
		
		return new Point(x, y);
	} // endmethod getLocationRelativeTo
}
