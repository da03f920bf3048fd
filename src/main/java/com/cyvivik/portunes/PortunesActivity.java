/*
 * Shows the unlocked user's records as a list that can be searched, opened, edited, deleted and
 * synchronized, and exits on a quick double press of back. onCreate refreshes the template and
 * autofill XML documents from assets. Each onResume, when unlocked, reloads allRecords from
 * RecordRepository and binds an adapter, filtered through buildFilteredAdapter if search text
 * remains. Typing in the search box rebuilds that filtered adapter, which fills the shared
 * filteredRecords list that item clicks read back. A long press stores selectedRecord for the
 * context menu handler, and the synchronize item's visibility follows search focus and
 * remoteSyncProvider.
 */
package com.cyvivik.portunes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class PortunesActivity extends AppBaseActivity {

    /**
     * Static so that the list built by buildFilteredAdapter is the one onItemClick indexes into
     * while a filter is active; it is replaced on every rebuild.
     */
    private static ArrayList<Map<String, String>> filteredRecords;
    private static int itemLayoutId = R.layout.list_item_img_name;
    private SectionedListAdapter adapter;
    private ArrayList<Map<String, String>> allRecords;
    private ListView listView;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means no press is
     * pending.
     */
    private long lastBackPressTime = 0;
    private MenuItem synchronizeMenuItem = null;
    private EditText searchEdit = null;
    /**
     * Each map key here is shown in the view id at the same index of displayViewIds, so the two
     * arrays must stay the same length and order.
     */
    private String[] displayFields = {"title"};
    private int[] displayViewIds = {R.id.tmpl_label};
    /**
     * Set when a context menu opens and read by the edit and delete actions; the delete action
     * clears it after a successful removal.
     */
    private Map<String, String> selectedRecord = null;

    /**
     * Builds the adapter from a fresh copy of the repository items, so removals never touch the
     * repository's own list. With an empty filter nothing is removed, group rows included.
     */
    public static SectionedListAdapter buildFilteredAdapter(String filter, Boolean filterOnStart, Context context, ListView listView,
                                                            SectionedListAdapter adapter, String[] fields, int[] viewIds) {
        filteredRecords = new ArrayList<Map<String, String>>();
        filteredRecords.addAll(RecordRepository.getItems(context));

        // A record is dropped if its "type" is "group" or its "title" fails the case-insensitive
        // match; the break stops scanning that record's entries once it is removed, because
        // removing twice would throw. Example with filter "ba": "Bank" passes both modes, while
        // "Alibaba" passes only when filterOnStart is false, since it contains "ba" but does not
        // start with it.
        if (filter.length() > 0) {
            /* Filter Items */
            Iterator<Map<String, String>> iterator = filteredRecords.iterator();
            while (iterator.hasNext()) {
                for (Map.Entry<String, String> item : iterator.next().entrySet()) {
                    if (item.getKey().equals("type")) {
                        if (item.getValue().equals("group")) {
                            iterator.remove();
                            break;
                        }
                    } else if (item.getKey().equals("title")) {
                        if (filterOnStart) {
                            if (!item.getValue().toLowerCase().startsWith(filter.toLowerCase())) {
                                iterator.remove();
                                break;
                            }
                        } else {
                            if (!item.getValue().toLowerCase().contains(filter.toLowerCase())) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
            }
        }
        return new SectionedListAdapter(context, filteredRecords, itemLayoutId, fields, viewIds);
    }

    @Override
    public void onBackPressed() {
        // A second press within 400 ms of the first exits. Example: presses at 1000 and 1300 ms
        // differ by 300, so the task moves to the back. At 1000 and 1500 ms they differ by 500, so
        // the timer is reset and the 1500 ms press becomes the new first press.
        if (lastBackPressTime > 0) {
            if (Calendar.getInstance().getTimeInMillis() - lastBackPressTime < 400) {
                super.onBackPressed();
                moveTaskToBack(true);
                return;
            } else {
                lastBackPressTime = 0;
            }
        }

        lastBackPressTime = Calendar.getInstance().getTimeInMillis();
        Toast.makeText(this, R.string.exit_press_back_twice_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Relies on onCreateContextMenu having stored selectedRecord for the long-pressed row before
     * either action runs.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_edit:
                Intent i = new Intent(this.getApplicationContext(), RecordEditActivity.class);
                // The record's "type" value is passed as the template id and its "filename" as the
                // file to edit.
                i.putExtra("TmplId", selectedRecord.get("type"));
                i.putExtra("Filename", selectedRecord.get("filename"));
                startActivity(i);
                break;

            case R.id.menu_delete:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setTitle(R.string.delete_title)
                        .setMessage(R.string.delete_query)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The entry file is retired through the configured sync provider.
                                // Only on success is the record removed from the repository and
                                // from allRecords, and only then is the list refreshed.
                                boolean retired = PortunesApplication.retireEntryFile(getApplicationContext(), selectedRecord.get("filename"), remoteSyncProvider, false);
                                if (retired) {
                                    RecordRepository.removeListItem(selectedRecord);
                                    Toast.makeText(getApplicationContext(), R.string.delete_successfully, Toast.LENGTH_SHORT).show();
                                    allRecords.remove(selectedRecord);
                                    // Cleared only after every use of the record above, since each
                                    // step needs the same map instance to find and remove it.
                                    selectedRecord = null;
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // On failure the record stays in the list and selectedRecord
                                    // is kept.
                                    PortunesApplication.showAlertDialog(getBaseContext(), R.string.err_add_item_title, R.string.delete_error);
                                }
                            }
                        })
                        .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
            default:
        }
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.portunes_activity);

        /* Update Templates */
        if (PortunesApplication.updateFromAssets(this, templatesKey, "templates")) {
            final File file = this.getFileStreamPath(templatesKey);
            final DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            try {
                docBuilder = dbfac.newDocumentBuilder();
                templatesDocument = docBuilder.parse(file);
            } catch (Exception e) {
                /* Ignore Errors */
            }
        }

        /* Update Autofill Data */
        if (PortunesApplication.updateFromAssets(this, autofillKey, "autofill")) {
            final File file = this.getFileStreamPath(autofillKey);
            final DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            try {
                docBuilder = dbfac.newDocumentBuilder();
                autofillDocument = docBuilder.parse(file);
            } catch (Exception e) {
                /* Ignore Errors */
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info;
        // If the menu info is not an adapter row, no header or items are added and selectedRecord
        // keeps its earlier value.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // The long-pressed position is looked up in the list shown, filtered or not.
        final Map<String, String> item = (Map<String, String>) adapter.getItem(info.position);
        menu.setHeaderTitle(item.get("title"));
        selectedRecord = item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.portunes_main_context, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.portunes_main, menu);

        /* Search Menu Item */
        MenuItem search = menu.findItem(R.id.menu_search).setActionView(R.layout.collapsible_edittext);
        // The search item always shows in the action bar and expands into the collapsible EditText
        // layout.
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Devices at Gingerbread MR1 or older get the older icon set for these four items.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            menu.findItem(R.id.menu_settings).setIcon(R.drawable.action_settings_old);
            menu.findItem(R.id.menu_change_password).setIcon(R.drawable.action_password_old);
            menu.findItem(R.id.menu_logout).setIcon(R.drawable.action_lock_old);
            menu.findItem(R.id.menu_exit).setIcon(R.drawable.action_exit_old);
        }

        menu.findItem(R.id.menu_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The synchronize item is hidden while searching to leave room for the expanded
                // search field.
                if (synchronizeMenuItem != null) {
                    synchronizeMenuItem.setVisible(false);
                }
                /* Set Up Collapsible EditText Once It Is Shown */
                findViewById(R.id.menu_search).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final EditText searchEdit = (EditText) findViewById(R.id.tSearch);

                        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean hasFocus) {
                                final InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                                if (hasFocus) {
                                    imm.showSoftInput(searchEdit, 0);
                                } else {
                                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                                    // On losing focus, the synchronize item returns only when a
                                    // provider other than "None" is set.
                                    if (synchronizeMenuItem != null && !remoteSyncProvider.equals("None")) {
                                        synchronizeMenuItem.setVisible(true);
                                    }

                                    if (searchEdit.getText().toString() != "") {
                                        // setText("") also fires onTextChanged below, which builds
                                        // an unfiltered adapter. The full list adapter created
                                        // next then replaces it.
                                        searchEdit.setText("");
                                        adapter = new SectionedListAdapter(PortunesActivity.this,
                                                RecordRepository.getItems(getApplicationContext()),
                                                R.layout.list_item_img_name,
                                                displayFields,
                                                displayViewIds);
                                        listView.setAdapter(adapter);
                                    }
                                }
                            }
                        });

                        searchEdit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Every keystroke rebuilds the adapter from the repository, so the
                                // filter always runs against current data rather than the previous
                                // filtered list.
                                adapter = buildFilteredAdapter(s.toString(), searchFromBeginning, PortunesActivity.this, listView, adapter, displayFields, displayViewIds);
                                listView.setAdapter(adapter);
                            }
                        });

                        searchEdit.requestFocus();
                    }
                }, 200);

                return true;
            }
        });

        // Synchronize Menu Item
        synchronizeMenuItem = menu.findItem(R.id.menu_synchronize);
        if (synchronizeMenuItem != null) {
            if (remoteSyncProvider == null) {
                remoteSyncProvider = prefs.getString("remote_sync_provider", "None");
            }
            if (!remoteSyncProvider.equals("None")) {
                synchronizeMenuItem.setVisible(true);
            } else {
                synchronizeMenuItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
            case R.id.menu_exit:
                // Locks the app before sending the task to the background, so returning requires
                // unlocking.
                PortunesApplication.lock();
                moveTaskToBack(true);
                break;
            case R.id.menu_settings:
                final Intent settingsIntent = new Intent(this, PrefsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.menu_change_password:
                Intent changePasswordIntent = new Intent(this, InitActivity.class);
                // The "activityParent" extra is passed to InitActivity as the string "true".
                changePasswordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                changePasswordIntent.putExtra("activityParent", "true");
                startActivity(changePasswordIntent);
                break;
            case R.id.menu_logout:
                PortunesApplication.launchLockScreen(getApplicationContext());
                break;
            case R.id.menu_new:
                final Intent newIntent = new Intent(this, TmplListActivity.class);
                startActivity(newIntent);
                break;
            case R.id.menu_search:
                // Handled by the click listener set in onCreateOptionsMenu, so nothing happens
                // here beyond consuming the event.
                break;
            case R.id.menu_synchronize:
                if (remoteSyncProvider == null) {
                    remoteSyncProvider = prefs.getString("remote_sync_provider", "None");
                }
                // Of the provider names, only "Dropbox" leads to a screen; any other value does
                // nothing.
                if (remoteSyncProvider.equals("Dropbox")) {
                    final Intent intentDropBox = new Intent(this, DropBox.class);
                    startActivity(intentDropBox);
                }
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies visibility after settings may have changed. remoteSyncProvider is only
        // dereferenced when the menu item exists, since both are set together in
        // onCreateOptionsMenu.
        if (synchronizeMenuItem != null) {
            if (!remoteSyncProvider.equals("None")) {
                synchronizeMenuItem.setVisible(true);
            } else {
                synchronizeMenuItem.setVisible(false);
            }
        }

        // While locked, the list is neither rebuilt nor given click handlers.
        if (PortunesApplication.isUnlocked()) {
            listView = (ListView) findViewById(R.id.list_templates);
            listView.setFastScrollEnabled(true);

            allRecords = RecordRepository.getItems(this.getApplicationContext());

            searchEdit = (EditText) findViewById(R.id.tSearch);
            String filter = "";
            // The search field exists only while the action view is expanded. If it still holds
            // text, the list is rebuilt filtered so it matches what the user sees after returning.
            if (searchEdit != null) {
                filter = searchEdit.getText().toString();
                if (searchEdit.isFocused() && synchronizeMenuItem != null) {
                    synchronizeMenuItem.setVisible(false);
                }
            }

            if (!filter.equals("")) {
                adapter = buildFilteredAdapter(filter, searchFromBeginning, PortunesActivity.this, listView, adapter, displayFields, displayViewIds);
            } else {
                adapter = new SectionedListAdapter(this,
                        allRecords,
                        itemLayoutId,
                        displayFields,
                        displayViewIds);
            }
            listView.setAdapter(adapter);

            // Long presses on rows go to onCreateContextMenu.
            registerForContextMenu(listView);

            /* Show Selected Entry */
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    Map<String, String> record;

                    // The position indexes whichever list the current adapter shows. With a
                    // non-empty filter it is looked up in filteredRecords instead. Example: if
                    // filter "ba" leaves only "Bank", position 0 must come from filteredRecords,
                    // not allRecords.
                    record = allRecords.get(position);
                    EditText searchEdit = (EditText) findViewById(R.id.tSearch);
                    String filter = "";
                    if (searchEdit != null) {
                        filter = searchEdit.getText().toString();
                    }
                    if (!filter.equals("")) {
                        record = filteredRecords.get(position);
                    }

                    /* Start New Activity */
                    Intent i = new Intent(PortunesActivity.this, RecordShowActivity.class);
                    // RecordShowActivity receives the title and file name of the clicked record.
                    i.putExtra("recordTitle", record.get("title"));
                    i.putExtra("recordFilename", record.get("filename"));
                    startActivity(i);
                }
            });
        }
    }
}
