/*
 * Lists the remote sync providers as a selection screen, built from three index-aligned
 * string-array resources. A tap stores the chosen provider in preferences, then opens the Dropbox
 * sync screen for the "Dropbox" key or the keyring init screen for any other key. Both intents
 * carry init_cloud set to true. Back sends the whole task to the background.
 */
package com.cyvivik.portunes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InitCloudActivity extends SherlockActivity {

    private SharedPreferences prefs;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the base call closes this screen, the task moves behind other apps instead of
        // revealing the screen below it.
        moveTaskToBack(true);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme must be set before super.onCreate to take effect.
		setTheme(R.style.PortunesThemeDark);
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.init_cloud_activity);
        ListView lv = (ListView) findViewById(R.id.list_providers);
        // This zero-height header takes list position 0, so every provider sits one position
        // higher than its index in the list.
        TextView emptyView = new TextView(this);
        emptyView.setHeight(0);
        lv.addHeaderView(emptyView);
        lv.setDividerHeight(1);
        
        // Create array lists from string arrays
        final String[] name_entries  = getResources().getStringArray(R.array.remoteSyncProviders);
        final String[] key_entries  = getResources().getStringArray(R.array.remoteSyncProvidersValues);
        final String[] desc_entries  = getResources().getStringArray(R.array.remoteSyncProvidersInitText);
        final ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // The loop runs over the name array's length, so the values and description arrays must be
        // at least that long.
        for (int i = 0; i < name_entries.length; i++) {
            Map<String, String> m = new HashMap<String, String>();
            m.put("name", name_entries[i]);
            m.put("desc", desc_entries[i]);
            m.put("key", key_entries[i]);
            list.add(m);
        }
        String[] from = new String[] {
            "name",
            "desc"
        };
        int[] to = new int[] {
            R.id.init_cloud_activity_item_text1,
            R.id.init_cloud_activity_item_text2
        };
        TemplateAdapter adapter = new TemplateAdapter(this, list, R.layout.init_cloud_activity_item, from, to);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id) {
                // Position is shifted by one because of the header view
                String key = list.get((pos - 1)).get("key");
                Intent intent;
                SharedPreferences.Editor editor = prefs.edit();
                
                // Only the exact key "Dropbox" selects the Dropbox path. Every other key stores
                // "None".
                if (key.equals("Dropbox")) {
                    editor.putString("remote_sync_provider", "Dropbox");
                    intent = new Intent(InitCloudActivity.this, DropBox.class);
                    intent.putExtra("init_cloud", true);
                } else {
                    editor.putString("remote_sync_provider", "None");
                    intent = new Intent(InitCloudActivity.this, InitActivity.class);
                    intent.putExtra("init_cloud", true);
                }
                // commit writes synchronously, so the provider is saved before the next activity
                // starts.
                editor.commit();

                startActivity(intent);
            }
        });
    }

}
