/*
 * Adapter for the record list. Maps whose "type" is "group" are drawn as separator rows and all
 * other maps as record rows, and it supports fast-scroll section indexing. The constructor scans
 * the items once: it takes the uppercased, stripped first letter of each title and remembers the
 * first position for each letter. The letters are then collated into the sections array that
 * getSections returns, and the two SectionIndexer lookups translate between that array and list
 * positions.
 */
package com.cyvivik.portunes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SectionedListAdapter extends BaseAdapter implements SectionIndexer {

	private final Context context;
	private final List<? extends Map<String,?>> items;
	private final int layoutId; 
	private final String[] fromKeys;
	private final int[] toIds;
	/**
	 * Maps each section letter to the first list position whose title starts with it.
	 */
	private HashMap<String, Integer> sectionPositions;
	ArrayList<String> sectionTitles;
	private String[] sections;
	/**
	 * The index last returned by getSectionForPosition, reused when a computed index falls outside
	 * sections.
	 */
	private int lastSection = 0;

	public SectionedListAdapter(Context c,  ArrayList<Map<String, String>> items, int layoutId,
			final String[] from, final int[] to ) {
		super();
        this.context = c;
        this.items = items;
		this.layoutId = layoutId; 
		this.fromKeys = from;
		this.toIds = to;
	    // get the positions of the sections headers
	
	    sectionPositions = new HashMap<String, Integer>();
	
	    Iterator<Map<String, String>> itr = items.iterator();
	    int i = 0;
	    while (itr.hasNext()) {
	
	        Map<String, String> map = itr.next();
	
	        // search in map to see if section header 
	        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
	        while (it.hasNext()) {
	        	Map.Entry<String, String> entry = it.next();
	            if (entry.getKey() == "title") {
	            	
	            	// A title that strips to an empty string gets the section "", as its group
	            	// header does.
	            	String section = PortunesApplication.stripNonAscii(entry.getValue());
	            	// Math.min keeps substring from throwing on an empty string.
	            	section = section.substring(0, Math.min(1, section.length())).toUpperCase();
	            
	            	// Only the first occurrence of a letter is kept; with group headers present
	            	// that is the header row itself.
	            	if( !sectionPositions.containsKey( section)) {
	            		sectionPositions.put( section, 
	            				i);
	
	            	}
	            	i++;
	            }
	            	
	        }
	    }
	
	    sectionTitles = new ArrayList<String>(sectionPositions.keySet());
		// Sorted with the same locale collator as the titles, so the section order matches the
		// list order.
		sortSectionTitles(sectionTitles);

		sections = new String[sectionTitles.size()];
    	sectionTitles.toArray( sections);
	}

    private void sortSectionTitles( ArrayList<String> secTitles) {

        class SectionTitleComparator implements Comparator<String> {

        	public int compareTitles(String s1, String s2) {
                Collator collator = Collator.getInstance(Locale.getDefault());
                return collator.compare(s1, s2);
            }
        	
            public int compare(String s, String s2) {
                return compareTitles(s, s2);
            }
        }

        Collections.sort(secTitles, new SectionTitleComparator());
	}

    /**
     * return number of data rows to return
     * 
     */
	public int getCount() {
		return items == null ? 0 : items.size();
	}
	
	/**
	 * return object from the position in the datalist
	 */
	public Object getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * return the item id. We return the position here.
	 */
	public long getItemId(int position) {
		return position;
	}

	
	    /********** SectionIndexer Implementation ----------***********/
	 
	public int getPositionForSection(int sectionIndex) {
	    // Turns the section index into its letter, then returns that letter's first position.
	    return sectionPositions.get( sections[sectionIndex] );
	    		
	}
	 
	/**
	 * Finds the letter whose first position is the largest one not past the given position, then
	 * returns that letter's index in the sorted titles. For example, with A at 0, B at 4 and C at
	 * 9, position 6 picks B and returns 1. Position 2 finds no match and keeps the default 0,
	 * which is A.
	 */
	public int getSectionForPosition(int position) {
	    // check which title this position is more close to
		int i = 0;
		String sectionTitle = null;
		int sectionCount = 0;

		for(Map.Entry<String, Integer> item : sectionPositions.entrySet()){
			Integer pos = item.getValue();
		    if(pos <= position && pos > sectionCount) {
		    	sectionCount =  pos;
		        sectionTitle = item.getKey();
		    }

		}
	    if (sectionTitle != null) {
		    i = sectionTitles.indexOf( sectionTitle);
		    if (i < 0)
		    	i = 0;
	    }
	    if (i >= sections.length) {
	    	i = lastSection;
	    }
	    lastSection  = i;
	    return i;
	}
	 
	    /********** SectionIndexer Implementation ----------***********/


	@Override
	public Object[] getSections() {
	    return sections; 
	}



    /**
     * Inflates a fresh row on every call. Header rows are made non-clickable and show the group
     * title. Record rows copy each "from" key into the view with the matching "to" id and set the
     * icon from the record's type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	View row;
    	
        Map<String, ?> data = items.get(position);
        
        // Every item needs a string "type"; on record rows it must also parse as an integer for
        // the icon lookup below.
        final boolean isSection = ((String)data.get("type")).equals("group");
        
        row = new LinearLayout( this.context);
        LayoutInflater li = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (isSection) {
        	li.inflate( R.layout.list_item_group_separator, (LinearLayout)row, true);
        	row.setClickable( false);
        	row.setOnClickListener( null);        	
        	row.setOnLongClickListener( null);        	
        	row.setLongClickable( false);

            TextView tView = (TextView)row.findViewById( R.id.list_item_section_text);
        	tView.setText( data.get("title").toString());
        } else {
        	li.inflate( layoutId, (LinearLayout)row, true);
            for (int i = 0; i < this.fromKeys.length; i++) {
                TextView tView = (TextView)row.findViewById( toIds[ i]);
                if (tView != null) {
                    tView.setText( data.get( this.fromKeys[ i]).toString());
                }
            }
            // Icon for the record's type
            ImageView icon_view = (ImageView)row.findViewById( R.id.tmpl_icon);
            if (icon_view != null) {
            	icon_view.setImageResource( PortunesApplication.getCategoryIcon( Integer.parseInt( data.get( "type").toString() )));
            }
        }
        return row;
    }	

}
