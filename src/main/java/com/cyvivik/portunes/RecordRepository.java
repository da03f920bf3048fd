/*
 * Decrypts record files from app storage with the shared keyring and parses their XML into
 * RecordEntry objects. reloadCache scans every "r-" file that is not retired as ".v0" and keeps
 * only the highest version per record name. It fills two static caches: a map from record name to
 * entry, and a title-sorted list of items for the UI, with group headers when
 * AppBaseActivity.groupSeparator is set. getRecordMap and getItems fill the caches lazily, and
 * clearCache makes the next call rescan. PortunesApplication.keyring must be initialized before
 * any load.
 */
package com.cyvivik.portunes;

import android.content.Context;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RecordRepository {

	private static HashMap<String, RecordEntry> cache = null;
	private static ArrayList<Map<String,String>> cachedList;

	/**
	 * Decrypts in two passes. The first call passes a null buffer and learns the plaintext size in
	 * buffSize[0]; a size of 0 returns an entry with only the file name and version. The second
	 * call fills the buffer. A nonzero status returns null, and a parse error returns whatever
	 * fields were filled. For example, "r-500-01.v3" gives record id "r-500-01" and version "3".
	 */
	public static RecordEntry loadRecord(Context c, String filename) {

		RecordEntry thisRecord = new RecordEntry();
		thisRecord.filename = filename;
		String[] parts = filename.split("\\.");
		thisRecord.version = parts[1].substring(1);

		String recordId = parts[0];
	
		String filePath = c.getFileStreamPath(filename).toString() ;
		String xmlString = null;
		int buffSize[] = new int[1];
		buffSize[0] = 0;
		long stat = PortunesApplication.keyring.tpcryptDecryptFromFile(recordId, filePath, null, buffSize);
		if (buffSize[0] == 0) {
			return thisRecord;
		}
		byte plaintext[] = new byte[buffSize[0]];
		buffSize[0] = plaintext.length;
		stat = PortunesApplication.keyring.tpcryptDecryptFromFile(recordId, filePath, plaintext, buffSize);

		if (stat == 0) {
			try {
				xmlString = new String( plaintext, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			InputSource is = null;
			DocumentBuilder builder = null;
			try {
				builder = factory.newDocumentBuilder();
				is = new InputSource(new StringReader(xmlString));
				Document document = builder.parse( is);
			
				Element element = document.getDocumentElement();
				
				NodeList childNodes = element.getChildNodes();
				for (int i=0;i<childNodes.getLength();i++) {
					Node node = childNodes.item(i);
					String nodeName = node.getNodeName();
					if (nodeName.equalsIgnoreCase("title")) {
						thisRecord.title = node.getFirstChild().getNodeValue();
					} 
					 else if ( nodeName.equalsIgnoreCase( "type")) {
						 thisRecord.type = node.getFirstChild().getNodeValue();
					 } else
					  if ( nodeName.equalsIgnoreCase( "note")) {
						  NodeList notesNodes = node.getChildNodes();
						  String mynote = "";
						  boolean childIsCDATA = false;
							for (int u=0;u<notesNodes.getLength();u++) {
								Node noteChild = notesNodes.item( u);
								
								if (noteChild.getNodeType() == Node.CDATA_SECTION_NODE) {
									mynote += noteChild.getNodeValue();
									childIsCDATA = true;
								} 
							}
							if (childIsCDATA) {
			
								thisRecord.addNote( nodeName, mynote);
							} else {
								thisRecord.addNote( nodeName, node.getFirstChild().getNodeValue());
							}

					  } else if( nodeName != "#text") {
						// Any other element becomes a note keyed by its tag name, in document
						// order.
						thisRecord.addNote(nodeName, node.getFirstChild().getNodeValue());
					}
				}
			} catch (Exception e){
				// An element with no child text throws here, and the partly filled entry is
				// returned; reloadCache then drops it if no title was set.
				return thisRecord;
			}
			return thisRecord;
		}
		// decryption failed
		return null;
		
	}

	public static HashMap<String, RecordEntry> getRecordMap( Context c) {

		if (cache == null)
			reloadCache( c);
		return cache;
	}

	/**
	 * Groups every file that isRecordFile accepts by base name. Each row carries the full name,
	 * the base, the version digits and an empty "flag". For example, "tags.v1" and "tags.v2" end
	 * up as two rows under key "tags".
	 */
	public static HashMap<String,ArrayList<HashMap<String,String>>> groupFilesByName( Context c, int mode) {
		
		HashMap<String,ArrayList<HashMap<String,String>>> files = new HashMap<String,ArrayList<HashMap<String,String>>>();
		
		File path = c.getFileStreamPath("");
		File[] allFiles = path.listFiles();
		for (int i=0;i<allFiles.length;i++) {
			HashMap<String,String> filerow = new HashMap<String,String>();
			ArrayList<HashMap<String,String>> filelist = new ArrayList<HashMap<String,String>>();
			String[] parts = allFiles[i].getName().split("\\.");
			if ( PortunesApplication.isRecordFile(parts)) {

				filerow.put( "fullName", allFiles[i].getName());
				filerow.put("name", parts[0]);
				filerow.put("version", parts[1].substring(1));
				filerow.put("flag", "");
			
				filelist.add( filerow);
				ArrayList<HashMap<String,String>> result = files.get( parts[0]);
				// The first file seen for a name stores its new list; later files with that name
				// append to it.
				if (result == null ) {
					files.put( parts[0], filelist);
				} else {
					result.add( filerow);
				}
			}
		}
		return files;
	}
	private static HashMap<String, String> makeListItem(String title, String filename, String type ) {

		HashMap<String, String> map = new HashMap<String,String>();
		map.put("title", title);
		map.put("filename", filename);
		map.put("type", type);
        return map;
	}

	public static void clearCache() {
		cache = null;
		cachedList = null;
	}
	public static void removeListItem( Map<String,String> item) {
		// Removal uses HashMap equality, so a map with equal entries built elsewhere matches.
		// getItems or reloadCache must have filled the list first.
		cachedList.remove( item);
	}

	public static ArrayList<Map<String,String>> getItems(  Context c)  {
		
		if (cache == null)
			reloadCache( c);
		return cachedList;
	}

	public static void reloadCache( Context c) {
		
		// Both caches are replaced before the scan, so entries for deleted files do not survive a
		// reload.
		cache = new HashMap<String, RecordEntry>();
		cachedList = new ArrayList<Map<String,String>>();

		File path = c.getFileStreamPath("");
		File[] allFiles = path.listFiles();
		for (int i=0;i<allFiles.length;i++) {
			// only open record files r-*, skipping retired .v0 files
			if (allFiles[i].getName().startsWith("r-") &&
					!allFiles[i].getName().endsWith(".v0")) {
				RecordEntry thisRecord = loadRecord( c, allFiles[i].getName());
				// Records that failed to decrypt (null), decrypted empty or failed to parse have no
				// title and are left out.
				if (thisRecord != null && thisRecord.title != null) {
					String[] parts = allFiles[i].getName().split("\\.");
					// get previous entry to confirm if it should be replaced
					RecordEntry existingItem = cache.get( parts[0] );
					if (existingItem != null) {
						// The higher version wins, so r-500-01.v1 followed by r-500-01.v2 keeps
						// v2. Its list item is removed through an equal map rebuilt from the same
						// title, name and type. On equal versions the first file read is kept.
						if (Integer.parseInt( existingItem.version) < Integer.parseInt( parts[1].substring(1))) {
							cache.remove( parts[0]);
							HashMap<String,String> map = makeListItem( existingItem.title,parts[0],existingItem.type);
							cachedList.remove( map);
						} else {
							// existing item is newer
							continue;
						}
					}
					cache.put( parts[0], thisRecord );
					cachedList.add( makeListItem( thisRecord.title,parts[0],thisRecord.type));
				}

			}
		}

		// Sorts before adding headers, because addGroupHeaders only compares neighbouring titles.
		PortunesApplication.sortByField( cachedList,"title");
		if (AppBaseActivity.groupSeparator) {
			cachedList = PortunesApplication.addGroupHeaders( cachedList);
		}
	}
	// Delete the Keyring store, and the local files.
	public static boolean deleteAllFiles( Context c) {

		boolean deleted = false;
		File path = c.getFileStreamPath("");
		File[] allFiles = path.listFiles();
		for (int i=0;i<allFiles.length;i++) {
			deleted = allFiles[i].delete();
			if (!deleted)
				return false;
		}
		return true;
	}

}
