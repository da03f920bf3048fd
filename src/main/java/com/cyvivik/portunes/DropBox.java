/*
 * Runs remote synchronisation through a SyncManager built from a client holder, a progress dialog
 * helper and the default shared preferences. onCreate builds the manager and stores the
 * application context in a static field. The static launchEntryActivity and openPreferences
 * methods start activities from that context, so they depend on an instance having been created
 * first. onResume shows the progress dialog, then either finishes or starts authentication, or
 * starts or prepares a sync when the shared syncing flag is not already set. Both static methods
 * clear that flag.
 */
package com.cyvivik.portunes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.MenuItem;
import com.cyvivik.sync.DropboxClientHolder;
import com.cyvivik.sync.ProgressDialogHelper;
import com.cyvivik.sync.SyncManager;

public class DropBox extends AppBaseActivity {

    /**
     * Stays null until the first onCreate. Both static methods dereference it.
     */
    private static Context appContext = null;


    private final ProgressDialogHelper syncProgress = new ProgressDialogHelper();
    private final DropboxClientHolder clientHolder = new DropboxClientHolder();
    private SyncManager syncManager;

    // Public static
    public static void launchEntryActivity() {
        // The lock screen is chosen when locked, but a missing local keyring file overrides that
        // choice. For example, locked with no file leads to InitActivity. The main screen is
        // chosen only when neither case applies.
        RecordRepository.clearCache();
        setSyncing(false);
        Intent intent = null;
        
        if (getLocked()) {
            intent = new Intent(appContext, LockActivity.class);
        }

        // If there is no local copy of the keyring, we need to init first.
        if (!appContext.getFileStreamPath(PortunesApplication.keyring.getKeyringName(appContext, false)).exists()) {
        	intent = new Intent(appContext, InitActivity.class);
        }
        // Otherwise go to the main screen.
        if (intent == null) {
            intent = new Intent(appContext, PortunesActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }
    
    public static void openPreferences() {
    	setSyncing(false);
        Intent intent = new Intent(appContext, PrefsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    // Life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Init
        syncManager = new SyncManager(clientHolder,
                                      syncProgress,
                                      PreferenceManager.getDefaultSharedPreferences(this));

        // Init Sherlock
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get application context
        appContext = getApplicationContext();

        // If main is not synced we're definitely not locked.
        if (!getSyncing()) {
            setLocked(false);
        }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Up clears the cache and finishes, and still falls through to the base handling.
    	switch (item.getItemId()) {
	        case android.R.id.home:
	            // This ID represents the Home or Up button.
	        	RecordRepository.clearCache();
	        	finish();
	        	break;
	    }	
	    return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        PortunesApplication.clearUnlockTime();

        super.onResume();

        // The shake listener from the base class is removed while this screen is shown, but only
        // when both the setting and the sensor are present.
        if (shakeLock && hasAccelerometer) {
            sensorManager.unregisterListener(shakeDetector);
        }

        // The dialog is rebuilt on every resume at step 1 and moves to step 5 once a sync begins.
        syncProgress.init(this, getString(R.string.sync_db_msg_title), getString(R.string.sync_db_init_login));
        syncProgress.updateProgress(1);
        syncProgress.show();

        // If authentication did not complete and was already in progress, the login attempt
        // failed. The flag is cleared and the screen closes. Otherwise the login flow starts, and
        // this method runs again when it returns.
        if (!syncManager.finishAuthentication()) {
            syncProgress.dismiss();

            if (syncManager.isAuthenticating()) {
                PortunesApplication.showToast(
                        getApplicationContext(),
                        getString(R.string.sync_db_init_login_fail));
                syncManager.setAuthenticating(false);
                finish();
            } else {
                syncManager.authenticate(this);
            }
        }
        else if (!getSyncing()) {   	
            // See if we need to do something specific (after a failed sync)
            String action = null;
            // Missing extras throw here and are ignored, which leaves action null and takes the
            // normal sync path.
            try {
            	action = getIntent().getExtras().getString("action");
            }
            catch(Exception e){}
            
        	if (action == null) {
            	syncManager.startSync(getApplicationContext());
            	setSyncing(true);
            	syncProgress.updateProgress(5);
            } 
            else {
	            // Only this action is handled. It uses prepareSync instead of startSync.
	            if (action.equals("DELETE_REMOTE_REPOSITORY")) {
	            	syncManager.prepareSync(getApplicationContext());
	            	setSyncing(true);
	            	syncProgress.updateProgress(5);
	            }
            }
        }
    }

    @Override
    protected void onStop() {
		// Reset "cache"
		RecordRepository.clearCache();
    	super.onStop();
    }
}
