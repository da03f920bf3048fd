/*
 * A record decrypted from storage: its title, type, version and file name, plus every other XML
 * element kept in order as a one-entry map.
 */
package com.cyvivik.portunes;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordEntry {

	public String title;
	public String type;
	public String version;
	public ArrayList<HashMap<String, String>> notes = new ArrayList<HashMap<String,String>>();
	public String filename;

	public void addNote(String key, String value) {

		HashMap<String,String> map = new HashMap<String,String>();
		map.put( key, value);
		notes.add( map);
	}
}
