package org.calrobex.android.Extras;

public class Song {
	/** The name of the song */
	public String name;

	/** The url of the song */
	public String url;

	/**
	 * Creates a song with its name and url
	 * 
	 * @param name
	 * @param url
	 */
	public Song(String name, String url) {
		this.name = name;
		this.url = url;
	}

	/**
	 * Leaves name and url null. toString then prints "null - null".
	 */
	public Song() {
		// Empty constructor
	}

	@Override
	public String toString() {
		return this.name + " - " + this.url;
	}

}
