package org.calrobex.android.Extras;

import org.jsoup.parser.Parser;

public class HTMLEntities {
	/**
	 * Decodes named and numeric HTML entities, so "Beyonc&eacute;" becomes "Beyoncé".
	 */
	public static String unhtmlentities(String text) {
		return Parser.unescapeEntities(text, false);
	}
}
