/*
 * Starts and stops the inherited tpcrypt layer and picks a keyring file name from the app's
 * private file directory. initialize always passes false, since nothing here sets enabled.
 */
package com.cyvivik.portunes;

import android.content.Context;

import com.cyvivik.core.TpCrypt;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class KeyringCrypt extends TpCrypt {

	private boolean enabled = false;

	public long shutdown() {
		return tpcryptDown();
	}

	public long initialize(String keyringFile) {
		
		return tpcryptInit(enabled, keyringFile);
	}
	
public String getKeyringName(Context ctx, boolean increment) {
		
		String version = "0";
		Map<String,String> keyrings = new HashMap<String, String>();
		File[] krFiles = ctx.getFileStreamPath("").listFiles();
		
		for (int i=0; i<krFiles.length; i++) {
			
			// From keyring.v3 the base is keyring and the version is 3, with the character after
			// the dot dropped. Each base keeps its highest version, and names ending in .v0 are
			// skipped.
			if (krFiles[i].getName().startsWith("keyring") && !krFiles[i].getName().endsWith(".v0")) {
				
				String parts[] = krFiles[i].getName().split("\\.");
				String curVersion = keyrings.get(parts[0]);
				if (curVersion != null && Integer.parseInt(curVersion) < Integer.parseInt(parts[1].substring(1))) {
					keyrings.remove(parts[0]);
					curVersion = null;
				}
				if (curVersion == null)
					keyrings.put(parts[0], parts[1].substring(1));
			}
		}
		
		// Given keyring.v1 and keyring.v3, increment yields keyring.v4, otherwise keyring.v3; with
		// neither, keyring.v1 or keyring.v0.
		if (increment) {
			
			String newVersion = keyrings.get("keyring");
			if (newVersion == null) {
				newVersion = "0";
			}
			newVersion = String.valueOf(Integer.parseInt(newVersion) + 1);
			version = newVersion;
		} else {
			
			if (keyrings.get("keyring") != null) {
				version = keyrings.get("keyring");
			}
			
		}
		return "keyring.v" + version;
	}
}
