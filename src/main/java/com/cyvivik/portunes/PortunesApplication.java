/*
 * Holds process-wide state and static helpers for the app: one shared keyring object, the unlocked
 * and lock-pending flags, the password from the last successful unlock, and an unlock timestamp in
 * seconds. initKeyring must run before unlockKeyring, saveXmlDocument, launchLockScreen's shutdown
 * or any record decryption, because they all go through the static keyring field. unlockKeyring
 * opens the keyring database and records the outcome in the shared flags and password.
 * launchLockScreen starts the lock activity only while no lock is pending. The remaining helpers
 * sort record maps by title, insert group-header maps before each new initial letter, copy a newer
 * versioned asset into app file storage, and encrypt XML records to files.
 */
package com.cyvivik.portunes;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class PortunesApplication extends Application {

	/** A list item that marks the start of a group */
    public static class GroupHeader {
        /**
         * Holds two entries, "title" with the group name and "type" set to "group";
         * SectionedListAdapter checks that "type" value to draw the row as a separator instead of
         * a record.
         */
        Map<String, String> values;
        /** Constructor 
         * @param groupName Group title */
        public GroupHeader(String groupName){
            values = new HashMap<String, String>();
            values.put("title", groupName);
            values.put("type", "group");
        }

        /**
         * @return Map containing the title and type of the group header
         */
        public Map<String, String> getValues(){
            // Returns the live map rather than a copy, and addGroupHeaders puts that same map
            // straight into its result list.
            return values;
        }
    }

	/**
	 * Maps a category id to a drawable. Ids 1 to 14 each have a fixed icon, ids 1000 to 9999 all
	 * share the custom icon, and anything else, including 0 and negative ids, falls back to the
	 * "other" icon.
	 */
	public static int getCategoryIcon( int cat_id) {
		int icon_id = R.drawable.i_other;		// default icon
		
		switch (cat_id) {
		case 1:
			icon_id = R.drawable.i_credit;
			break;
		case 2:
			icon_id = R.drawable.i_money;
			break;
		case 3:
			icon_id = R.drawable.i_internet;
			break;
		case 4:
			icon_id = R.drawable.i_computer;
			break;
		case 5:
			icon_id = R.drawable.i_email;
			break;
		case 6:
			icon_id = R.drawable.i_shop;
			break;
		case 7:
			icon_id = R.drawable.i_lock;
			break;
		case 8:
			icon_id = R.drawable.i_wifi;
			break;
		case 9:
			icon_id = R.drawable.i_family;
			break;
		case 10:
			icon_id = R.drawable.i_home;
			break;
		case 11:
			icon_id = R.drawable.i_car;
			break;
		case 12:
			icon_id = R.drawable.i_notes;
			break;
		case 13:
			icon_id = R.drawable.i_heart;
			break;
		case 14:
			icon_id = R.drawable.i_work;
			break;
		default:
			icon_id = R.drawable.i_other;
			// for custom types
			if (cat_id >= 1000 && cat_id <= 9999) {
				icon_id = R.drawable.i_custom;
			}
		}
		return icon_id;
	}
    /**
     * Builds a record file name of the form "r-<seconds>-NN.v1" that does not yet exist in app
     * file storage. It first tries suffix 01. If that exists, the loop starts u at 1, so it checks
     * 01 a second time and then 02, 03 and so on. For example, with seconds 500 and r-500-01.v1
     * present, it returns r-500-02.v1. From u = 100 the "%02d" format gives three digits.
     */
    public static String generateRecordFileName(Context c){
    	long seconds = System.currentTimeMillis()/1000L;

    	String fn = "r-" + String.valueOf(seconds) + "-" + String.format("%02d", 1L) + ".v1";
		File rfile = c.getFileStreamPath(fn);
		long u = 1;
		while( rfile.exists() ){
			fn = "r-" + String.valueOf(seconds) + "-" + String.format("%02d", u) + ".v1";
			rfile = c.getFileStreamPath(fn);
			u = u + 1;
		}
		return fn;
    }
    
    /** Decomposes accented characters and keeps only the ASCII ones.
     * @param stringToClean text to clean
     * @return the ASCII-only text
     */
    @TargetApi(9)
	public static String stripNonAscii(final String stringToClean) {
	  // NFKD splits an accented letter into its base letter plus combining marks, and the loop
	  // then drops every char at or above 128, so "É" becomes "E". Characters with no ASCII
	  // decomposition vanish, so the result can be empty.
	  String output = Normalizer.normalize(stringToClean, Normalizer.Form.NFKD);
	  final StringBuilder stripped = new StringBuilder();
	  for (int i = 0; i < output.length(); i++) {
	    final char c = output.charAt(i);
	    if (c < 128) stripped.append(c);
	  }
	  return stripped.toString();
    }
    
    // Inserts a group header before each new initial letter
    public static ArrayList<Map<String,String>> addGroupHeaders(final ArrayList<Map<String,String>> theTable) {
        ArrayList<Map<String,String>> listWithSections = new ArrayList<Map<String,String>>();
        String previousLetter = "";
        for (Map<String,String> o : theTable) {
        	// Takes the first char of each "title" and strips it, so "Éclair" following "Apple"
        	// yields a new header "E"; an empty title makes substring throw.
        	String start = stripNonAscii(o.get("title").substring(0, 1));
            // The comparison ignores case, so "apple" and "Avocado" share one "A" header.
            // previousLetter starts as "", so a leading title whose initial strips to nothing gets
            // no header.
            if (!start.equalsIgnoreCase(previousLetter)) {
            	previousLetter = start;

                listWithSections.add(new GroupHeader(previousLetter.toUpperCase()).getValues());
            }
            listWithSections.add(o);
        }
        return listWithSections;
    }
    /**
     * Created by initKeyring and null until then, which launchLockScreen checks before shutting it
     * down.
     */
    public static KeyringCrypt keyring;
	/**
	 * Set by unlockKeyring and cleared by lock; read through isUnlocked.
	 */
	private static boolean unlocked = false;
    /**
     * Whole seconds since the epoch from markUnlockTime, or 0 after clearUnlockTime, which a
     * successful unlockKeyring also calls.
     */
    private static long   unlockTime = 0;
    /**
     * Stops launchLockScreen from starting the lock activity again until setLockPending(false) is
     * called.
     */
    private static boolean lockPending = false;
    /**
     * The password of the last successful unlockKeyring, or null after a failed one.
     */
    private static String password = null;

    /** Sorts the list in place by the given field, using the default locale's collation.
     * @return the sorted list
     * @param data_list list to sort
     * @param field key to compare
     */
    public static ArrayList<Map<String, String>> sortByField(
			ArrayList<Map<String, String>> data_list, final String field) {
        // Orders maps by the given key with a collator for the default locale, so case and accents
        // sort as that language expects; the collator is fetched anew on each comparison. If
        // either map is null, compare returns -1.
        class MapComparator implements Comparator<Map<String, String>> {
            public int compare(Map<String,String> m1, Map<String,String> m2) {
                Collator collator = Collator.getInstance(Locale.getDefault());
                if (m1 != null && m2 != null )
                  return collator.compare(m1.get(field), m2.get(field));
                else
                  return -1;
            }
        }
    	// Sorts the caller's list in place, and the same reference is returned.
    	Collections.sort(data_list, new MapComparator());
		return data_list;
	}
	public static void initKeyring() {
		keyring = new KeyringCrypt();
	}

	/**
	 * title and body are string resource ids; the single OK button only cancels the dialog.
	 */
	public static void showAlertDialog( Context c, int title, int body){
    	AlertDialog.Builder builder = new AlertDialog.Builder(c);
    	builder.setTitle( title);
    	builder.setMessage( body);
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	builder.setCancelable(true);
    	builder.setNegativeButton( R.string.button_ok, new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.cancel(); 
    		}
    	});
    	builder.show();
    }

	/**
	 * Copies src into dst in 1024-byte chunks; opening dst with FileOutputStream truncates any old
	 * content. Both streams are closed in the finally block even when a read or write throws, and
	 * the IOException still reaches the caller.
	 */
	public static void copyFile(File src, File dst) throws IOException {

		InputStream in = null;
		if(!dst.exists()){
			dst.createNewFile();
		}
		OutputStream out= null;

		try {
			
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
		    
		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
			
		} finally {
		    if (in != null) {
		        in.close();
		    }
		    if (out != null) {
		        out.close();
		    }
		}
	}


	public static void setLockPending(boolean lock_pending) {
		lockPending = lock_pending;
	}
	/**
	 * Resolves the keyring database path in app file storage through the keyring's own name
	 * lookup, then initializes, opens and unlocks it. A status of 0 means success: the unlock time
	 * is reset and the password is kept for getPassword. Any other status clears both the flag and
	 * the password.
	 */
	public static boolean unlockKeyring(Context c, String enteredPassword) {

		String dbName = c.getFileStreamPath(keyring.getKeyringName(c, false)).toString();
		keyring.initialize(dbName);
		keyring.tpcryptKeyringOpen();
		long stat = keyring.tpcryptKeyringUnlock(enteredPassword);
		if (stat == 0L) {
			clearUnlockTime();
			unlocked = true;
			password = enteredPassword;
		} else {
			unlocked = false;
			password = null;
		}
		return unlocked;
	}
	/**
	 * Keeps a stored "<def_suffix>.v<N>" file in step with the assets. It finds the highest N
	 * among asset names and the highest N among stored files, skipping retired ".v0" files. If the
	 * stored version is lower, it copies the asset into storage and deletes the old file. For
	 * example, with asset "tags.v3" and stored "tags.v2", it writes "tags.v3" and removes
	 * "tags.v2". It returns false only when the asset cannot be opened; I/O errors during the copy
	 * are printed and it still returns true.
	 */
	public static boolean updateFromAssets(Context c, String nameFilter, String def_suffix) {
		
		InputStream fis = null;
		String[] files = null;
		try {
			files = c.getAssets().list("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Both searches start at version 0, because splitting "<suffix>.v0" on ".v" gives {suffix,
		// "0"}.
		String[] asset_filename = (def_suffix+".v0").split("\\.v");
		// find matching asset
		for (int i=0;i<files.length;i++) {
			if (files[i].startsWith(def_suffix+".v")) {
				// Compares only the numeric text after the first ".v"; a non-numeric version
				// throws NumberFormatException.
				if (Integer.parseInt(files[i].split("\\.v")[1]) > Integer.parseInt(asset_filename[1])) {
					asset_filename = files[i].split("\\.v");
				}
			}
		}
		// if needed, find latest file
		String[] file_filename = (def_suffix+".v0").split("\\.v");
		File path = c.getFileStreamPath("");
		File[] allFiles = path.listFiles();
		for (int i=0;i<allFiles.length;i++) {
			// if it is not a .v0 file
			if (allFiles[i].getName().startsWith(def_suffix+".v") && !allFiles[i].getName().endsWith(".v0")) {

				if (Integer.parseInt(allFiles[i].getName().split("\\.v")[1]) > Integer.parseInt(file_filename[1])) {
					file_filename = allFiles[i].getName().split("\\.v");
					// Records the newest stored file seen so far, so after the loop keyFor names
					// the highest stored version.
					AppBaseActivity.setKeyFor( allFiles[i].getName(), def_suffix);
				}
			}
		}
		// if there is no file or the asset has newer version than the file, update file from asset
		if (file_filename == null || 
			 Integer.parseInt(file_filename[1]) < Integer.parseInt(asset_filename[1])) {

			try {
				// Open Asset
				fis = c.getAssets().open( asset_filename[0] + ".v" + asset_filename[1]);
				// Must run before the write below, which takes its target name from
				// keyFor.
				AppBaseActivity.setKeyFor( asset_filename[0] + ".v" + asset_filename[1], def_suffix);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fis == null)
				return false;	// failed to open asset
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n = 0;
			try {
				// Reads the whole asset into memory; read returns -1 at the end of the stream,
				// which ends the loop.
				while ( (n = fis.read(buf,0,1024)) >= 0) {
					bos.write(buf, 0, n);
				}
				fis.close();
				byte[] abuf = bos.toByteArray();
				// write to file storage
				File lfile = c.getFileStreamPath( AppBaseActivity.keyFor( def_suffix) );
				FileOutputStream fos = new FileOutputStream( lfile);
				try {
					fos.write( abuf);
				} finally {
					fos.close();
				}
				// remove old file to save space
				if (Integer.parseInt(file_filename[1]) < Integer.parseInt(asset_filename[1])) {
					lfile = c.getFileStreamPath( file_filename[0] + ".v" + file_filename[1]);
					if (lfile.exists())
						lfile.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			// File is created. Now return.
		}
		return true;
	}

	/**
	 * Looks up the record in the cache map, which is keyed by file name without its extension. If
	 * storage is "None" or a merge is running, the file is deleted. Otherwise it is renamed to
	 * "<filename>.v0", and reloadCache skips such files. Returns false when the file is missing or
	 * the delete or rename fails.
	 */
	public static boolean retireEntryFile( Context c,
			String filename,
			String cloudstore,
			boolean isMerging) {
		boolean retVal = false;
		HashMap<String, RecordEntry> recordMap = RecordRepository.getRecordMap( c);
		RecordEntry record = recordMap.get( filename);

		if (record.filename == null) {
			return false;
		}
		File rfile = null;
		// find the file
		rfile = c.getFileStreamPath( record.filename);
		if( rfile.exists()) {
			// delete if Storage is set to None
			if (cloudstore.equals("None") || isMerging) {
				retVal = rfile.delete();
			} else {
				// else, rename to .v0
				retVal = rfile.renameTo( c.getFileStreamPath( filename + ".v0"));
			}
		} else {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Serializes the DOM with a default Transformer, encodes the text as UTF-8 and encrypts it
	 * into the named file in app storage. The record id is the lowercased part before the first
	 * dot, so "r-500-01.v1" is encrypted under "r-500-01". Returns true only for keyring status 0;
	 * transformer and encoding errors are printed and give false.
	 */
	public static boolean saveXmlDocument( Context c, 
			Document document,
			String filename) throws IOException {
		boolean retVal = false;
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();

			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			DOMSource source = new DOMSource(document);
			transformer.transform(source, result);
			byte[] xmlBuffer = null;
			try {
				xmlBuffer = writer.toString().getBytes("UTF8");

				File nfile = new File( c.getFileStreamPath(""), filename);
				String recordID = filename.split("\\.")[0].toLowerCase();
				
				long stat = keyring.tpcryptEncryptToFile( recordID,
						xmlBuffer, xmlBuffer.length, nfile.toString(), true);
				if (stat == 0) {
					retVal = true;
				} else {
					retVal = false;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				retVal = false;
			}
		} catch (TransformerConfigurationException e2) {
			e2.printStackTrace();
			retVal = false;
		} catch (TransformerException e3) {
			e3.printStackTrace();
			retVal = false;
		}
		return retVal;
	}
	/**
	 * parts is a file name split on "."; true when the base is "r-..." or one of "templates",
	 * "keyring" and "tags", and the extension starts with "v". For example, "tags.v2" gives true
	 * and "tags.txt" gives false. A name with no dot leaves parts with one element, so reading
	 * parts[1] throws.
	 */
	public static boolean isRecordFile(String[] parts) {
		if ((parts[0].startsWith("r-") ||
				 parts[0].equals("templates") ||
				 parts[0].equals("keyring") ||
				 parts[0].equals("tags")) &&
				  parts[1].substring(0, 1).equals("v")) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Only clears the flag; the stored password and the keyring are left as they are.
	 */
	public static void lock() {
		unlocked = false;
	}
	/**
	 * Sets the pending flag before starting the activity, so repeated calls during the same lock
	 * do nothing. FLAG_ACTIVITY_NEW_TASK is needed when c is not an Activity context.
	 */
	public static void launchLockScreen(Context c) {
		if (!isLockPending()) {
			setLockPending(true);
			//// lock screen
			if (keyring != null)
				keyring.shutdown();
			Intent myIntent = new Intent(c, LockActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.putExtra( "activityParent","true");
			c.startActivity( myIntent);
		}
	}

	public static void showToast( Context c, String message) {
		Toast.makeText( c, message, Toast.LENGTH_LONG).show();
	}
	

	/**
	 * Compares titles ignoring case; a match whose "filename" equals the given one is the record
	 * itself and does not count as a clash.
	 */
	public static boolean isTitleUnique( Context c, String title, String filename) {

		ArrayList<Map<String,String>> list = RecordRepository.getItems( c);
		Iterator<Map<String, String>> iterator = list.iterator();
		
		while( iterator.hasNext()) {

			Map<String, String> next = iterator.next();
			String t = next.get("title");
			if (t.toLowerCase().equals( title.toLowerCase())) {
				if( !filename.equals(next.get("filename")))
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns "" when the package manager cannot find this package.
	 */
	public static String getAppVersion(Context context){
		PackageInfo pinfo = null;
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			return "";
		}
		String versionName = pinfo.versionName;
		return versionName;
	}

	public static boolean isUnlocked() {
		return unlocked;
	}
	public static String getPassword() {
		return password;
	}

	public static boolean isLockPending() {
		return lockPending;
	}
	public static void markUnlockTime() {
		unlockTime = Calendar.getInstance().getTimeInMillis() / 1000;
	}
	public static void clearUnlockTime() {
		unlockTime = 0L;
	}
	public static long getUnlockTime() {
		return unlockTime;
	}
	/**
	 * Returns a new empty DOM document, or null if building the parser fails, since the exception
	 * is swallowed.
	 */
	public static Document createDocument() {
		Document doc = null;
		 
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.newDocument();
		} catch (Exception e) {
		}
		return doc;
	}
	@Override
	public void onCreate(){
		super.onCreate();
	}
}
