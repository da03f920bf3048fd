/*
 * SimpleAdapter variant that binds each map's "from" keys to text views and sets up to two icons.
 * The category icon comes from the integer in "id", and the storage icon is chosen from "key":
 * "Dropbox", "None" or anything else. Rows are inflated only when no convertView is given, and
 * reused otherwise.
 */
package com.cyvivik.portunes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateAdapter extends SimpleAdapter {

	private final Context context;
	private final List<? extends Map<String,?>> items;
	private final int layoutId; 
	private final String[] fromKeys;
	private final int[] toIds;

	public TemplateAdapter(Context context, ArrayList<Map<String, String>>items, int resourceId, String[] from, int[] to) {
		super(context, items, resourceId, from, to);
        this.context = context;
        this.items = items;
		this.layoutId = resourceId; 
		this.fromKeys = from;
		this.toIds = to;
	}

    /**
     * Every bound key must be present, since its value is converted with toString. Icon views
     * missing from the layout are skipped, so one adapter serves layouts that have either icon.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	View row;
        Map<String, ?> data = items.get(position);
    	
    	if (convertView==null) {
            row = new LinearLayout(this.context);
            LayoutInflater li = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate( layoutId, (LinearLayout)row, true);
        }
        else {
        	row = convertView;
        }
        for (int i = 0; i < this.fromKeys.length; i++) {
            TextView tView = (TextView)row.findViewById( toIds[ i]);
            if (tView != null) {
                tView.setText( data.get( this.fromKeys[ i]).toString());
            }
        }
        ImageView icon_view = (ImageView)row.findViewById( R.id.tmpl_icon);
        if (icon_view != null) {
        	// "id" must hold an integer string when the layout has the category icon view.
        	icon_view.setImageResource( PortunesApplication.getCategoryIcon( Integer.parseInt( data.get( "id").toString() )));
        }
        icon_view = (ImageView)row.findViewById( R.id.init_cloud_activity_item_icon);
        if (icon_view != null) {
	        // "key" must be present whenever the layout has the storage icon view.
	        if (data.get( "key").equals( "Dropbox")) {
	        	icon_view.setImageResource( R.drawable.icon_dropbox);
	        } else if (data.get( "key").equals( "None")) {
	        	icon_view.setImageResource( R.drawable.icon_android);
	        } else {
	        	icon_view.setImageResource( R.drawable.icon_phone);
	        }
        }
        return row;
    }
}
