package com.torberel.utils;

import java.awt.Desktop;
import java.net.URI;

public class BrowserControl {
	
	// ==========================================================================
	/**
	 * Opens a page in the user's browser: through java.awt.Desktop where the
	 * platform can browse, else through xdg-open.
	 * 
	 * @param url	the page to open
	 */
	// ==========================================================================
	public static void displayURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(new URI(url));
			else
				Runtime.getRuntime().exec(new String[] { "xdg-open", url });
		} catch (Exception e) {
			System.err.println("BrowserControl.displayURL(): could not open " + url);
			e.printStackTrace();
		}
	} // endmethod displayURL
}
