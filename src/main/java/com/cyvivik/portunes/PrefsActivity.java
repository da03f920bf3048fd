/*
 * Shows the app's preference screen and keeps titles, summaries and enabled states in step with
 * the stored values, using the default shared preferences read at the start of onCreate. Lookup
 * maps built once in onCreate turn stored values such as the lock interval or sync provider into
 * display labels, and onSharedPreferenceChanged reuses them whenever a listed key changes.
 * onResume enforces the auto-lock by comparing elapsed seconds since the recorded unlock time with
 * the lock interval, while onPause records that time and detaches the listeners. Shake-to-lock
 * attaches an accelerometer listener only when the device has one and the preference is on. Wiping
 * all records and deleting the remote repository each go through a yes/no dialog first.
 */
package com.cyvivik.portunes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers itself on its own preference store, so labels and enabled states update while the user
 * edits.
 */
public class PrefsActivity extends SherlockPreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Set first thing in onCreate, before the theme is chosen; every later read in this class goes
	 * through it.
	 */
	private SharedPreferences prefs;
	/**
	 * Maps each lock interval value string to its display label; filled in onCreate and read again
	 * when the interval changes.
	 */
	HashMap<String, String> lockIntervalLabels = null;
	/**
	 * Sync provider value to label, in resource order; a stored value absent from it yields null,
	 * which shows as the text "null" in the summary.
	 */
	private Map<String, String> remoteSyncProviderLabels = null;
	/**
	 * Compared against elapsed seconds in onResume; parsed from a string preference with "10" as
	 * default, so a non-numeric stored value throws NumberFormatException.
	 */
	private int lockInterval;
	/**
	 * Mirrors the shake_lock preference; onPause and onStop unregister the sensor listener only
	 * when this and hasAccelerometer are both true.
	 */
	private boolean shakeLockEnabled = false;
	private ShakeDetector shakeDetector;
	protected boolean hasAccelerometer;
	/**
	 * Assigned only when the device reports an accelerometer and stays null otherwise, so each use
	 * is guarded by hasAccelerometer.
	 */
	private SensorManager sensorManager;

	/**
	 * Tells the user that deleting all records failed; the OK button only cancels the dialog.
	 */
	private void showDeleteFailedDialog(Context context) {

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(getString(R.string.prefs_delete_all_records));
		alertDialog
				.setMessage(getString(R.string.prefs_delete_all_records_failed));
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		alertDialog.show();
	}

	/**
	 * Open InitCloud activity.
	 * 
	 * @param context
	 *            Android context.
	 */
	private void openInitCloud(Context context) {
		// The app is locked before InitCloudActivity is launched; CLEAR_TOP drops any activities
		// above an existing instance of it in the task.
		PortunesApplication.lock();
		Intent initCloudIntent = new Intent(this, InitCloudActivity.class);
		initCloudIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(initCloudIntent);
	}

	private void showDeleteRepositoryDialog(Context context) {

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(R.string.prefs_remote_delete_repository);
		alertDialog
				.setMessage(getString(R.string.prefs_remote_delete_repository_query));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.button_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The provider is read when Yes is pressed, not when the dialog is built;
						// only "Dropbox" starts the DropBox activity with the
						// DELETE_REMOTE_REPOSITORY action, and any other value makes Yes do
						// nothing.
						String currentProvider = prefs.getString(
								"remote_sync_provider", "None");
						if (currentProvider.equals("Dropbox")) {
							Intent intent = new Intent(PrefsActivity.this,
									DropBox.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("action", "DELETE_REMOTE_REPOSITORY");
							PrefsActivity.this.startActivity(intent);
						}
					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.button_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		alertDialog.show();
	}

	/**
	 * Pairs lhs[i] with rhs[i] in an insertion-ordered map, so keys {"a","b"} and values {"A","B"}
	 * give a→A then b→B. A repeated key keeps its last value, and arrays of different length throw
	 * before any entry is added.
	 */
	Map<String, String> zipToMap(String[] lhs, String[] rhs) {
		if (lhs.length != rhs.length) {
			throw new IllegalArgumentException(
					"Cannot combine lists with dissimilar sizes");
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < lhs.length; i++) {
			map.put(lhs[i], rhs[i]);
		}
		return map;
	}

	@SuppressWarnings("deprecation")
	public void recreateActivity() {

		// Restarts this screen with its own launching intent so onCreate runs again and applies
		// the current theme; transitions are zeroed around both finish and start so the swap shows
		// no animation.
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	public void showAlert(int title, int message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(getString(message));
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setCancelable(true);
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		// super finishes this activity; CLEAR_TOP then removes anything above an existing
		// PortunesActivity in the task.
		super.onBackPressed();
		// Go back to main activity
		Intent intent = new Intent(PrefsActivity.this, PortunesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Read before super.onCreate because the theme must be set before the activity builds its
		// views; any value other than "dark" keeps the default theme.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Setting before setContentView (e.g. this.setTheme)
		String theme = prefs.getString("themes", "light");
		if (theme.equals("dark")) {
			this.setTheme(R.style.PortunesThemeDark);
		}

		super.onCreate(savedInstanceState);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Throws NumberFormatException if the stored interval is not an integer string.
		lockInterval = Integer.parseInt(prefs.getString("lock_interval", "10"));
		
        shakeLockEnabled = prefs.getBoolean("shake_lock", false);
        // Shake detection is only set up with an accelerometer present; without one, shakeDetector
        // and sensorManager stay null and the shake_lock checkbox is disabled further down.
        hasAccelerometer = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        if (hasAccelerometer) {
            shakeDetector = new ShakeDetector();
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (shakeLockEnabled) {
            	// Registered here only if the preference is already on; onResume registers under
            	// the same condition.
            	sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            }
            shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
                public void onShake() {
                    // A detected shake opens the lock screen at once, independent of the lock
                    // interval.
                    PortunesApplication.launchLockScreen(getApplicationContext());
                }
            });
        }
		
		addPreferencesFromResource(R.xml.preferences);

		// This finds the "lock_interval" reference...
		ListPreference lockIntervalLabel = (ListPreference) findPreference("lock_interval");
		// Need two sets of values for the labels/summary text
		String[] choices = getResources().getStringArray(R.array.lockInterval);
		String[] values = getResources().getStringArray(
				R.array.lockIntervalValues);
		// This is just a quick 'map' of the xml values/labels
		lockIntervalLabels = new HashMap<String, String>();
		// The loop bound is values.length, so R.array.lockInterval needs at least as many entries;
		// value and label are paired by index.
		for (int i = 0; i < values.length; i++) {
			lockIntervalLabels.put(values[i], choices[i]);
		}
		// This sets the title with the current value
		String currentLockIntervalRaw = lockIntervalLabels.get(String
				.valueOf(lockInterval));
		// The label goes in parentheses after the title; a stored value with no entry in the map
		// concatenates as "null".
		lockIntervalLabel.setTitle(getString(R.string.prefs_lock_interval)
				+ " (" + currentLockIntervalRaw + ")");

		// This finds the "passwd_gen_length" reference...
		String currentPasswdGenLength = prefs.getString("passwd_gen_length", "4");
		ListPreference passwdGenLengthLabel = (ListPreference) findPreference("passwd_gen_length");
		// The parsed length is passed twice, once to pick the plural form and once as the format
		// argument, so the default "4" selects the plural for four and formats it with 4.
		passwdGenLengthLabel.setTitle(getString(R.string.prefs_passwd_gen_length) + " (" +
		    getResources().getQuantityString(R.plurals.prefs_passwd_gen_length_suffix,
		    Integer.parseInt(currentPasswdGenLength),
		    Integer.parseInt(currentPasswdGenLength)) + ")");
				
		ListPreference remoteSyncProviderLabel = (ListPreference) findPreference("remote_sync_provider");

		String[] remoteSyncProviderEntries = getResources().getStringArray(R.array.remoteSyncProviders);
		String[] remoteSyncProviderEntryValues = getResources().getStringArray(R.array.remoteSyncProvidersValues);

		// Entry values become the keys and entries the labels, matching the lookup by stored value
		// just below.
		remoteSyncProviderLabels = zipToMap(remoteSyncProviderEntryValues,
				remoteSyncProviderEntries);
		
		remoteSyncProviderLabel.setSummary(getString(R.string.prefs_remote_sync_provider_sum) + ": " +
				remoteSyncProviderLabels.get(prefs.getString("remote_sync_provider", "None")));

        // Registration here comes before the one in onResume; onPause removes it.
        SharedPreferences sharedPreferences = getPreferenceScreen()
                        .getSharedPreferences();

		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		ListPreference themesLabel = (ListPreference) findPreference("themes");

		String[] themesEntries = getResources().getStringArray(R.array.themes);
		String[] themesEntryValues = getResources().getStringArray(R.array.themesValues);

		Map<String, String> themesLabels = zipToMap(themesEntryValues,themesEntries);
		// Uses the ListPreference's own current value, whereas the sync summary reads prefs
		// directly.
		themesLabel.setSummary(getString(R.string.prefs_themes_sum) + ": " + 
				themesLabels.get(themesLabel.getValue()));
		
		CheckBoxPreference remoteSyncKeys = (CheckBoxPreference)findPreference("remote_sync_keys");

		// With no provider configured, syncing keys is disabled; onSharedPreferenceChanged toggles
		// this later.
		if (prefs.getString("remote_sync_provider", "None").equals("None")) {
			remoteSyncKeys.setEnabled(false);
		}
		
		Preference deleteRemoteRepository = findPreference("delete_remote_repository");
		// Same rule for deleting the remote repository, which needs a configured provider.
		if (prefs.getString("remote_sync_provider", "None").equals("None")) {
			deleteRemoteRepository.setEnabled(false);
		}
		
        deleteRemoteRepository.setOnPreferenceClickListener(new OnPreferenceClickListener(){

            public boolean onPreferenceClick(Preference arg0) {
        		showDeleteRepositoryDialog(getApplicationContext());
            	
                return true;
            }

        });
		
		Preference about = findPreference("about");
		
		String appVersion = PortunesApplication.getAppVersion(getApplicationContext());
		// Title is the app name followed by the version string from PortunesApplication.
		about.setTitle(getResources().getString(R.string.app_name) + " " + appVersion);
		
		about.setOnPreferenceClickListener(new OnPreferenceClickListener(){

            public boolean onPreferenceClick(Preference arg0) {
                String url = "http://www.vendor.example/";
                // Opens the web page in whichever app handles ACTION_VIEW for that URI.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }

        });
		
		((EditTextPreference) findPreference("default_directory")).getEditText().setSingleLine(true);
		
		final Preference defaultDirectory = findPreference("default_directory");
		
		defaultDirectory.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// Inputs shorter than four characters are rejected before normalization, so "abc"
				// fails even though "/abc/" would have five.
				String text = (String) newValue;

				if (text.length() < 4) {
					showAlert(R.string.prefs_default_directory,
							R.string.prefs_default_directory_is_short);
					return false;
				} else {
					SharedPreferences.Editor editor = preference.getEditor();
					// Adds missing leading and trailing slashes: "data" becomes "/data/".
					if (!text.startsWith("/")) {
						text = "/" + text;
					}
					if (!text.endsWith("/")) {
						text = text + "/";
					}
					// Store the normalized path ourselves and reject the raw value
					if (text.length() != newValue.toString().length()) {
						editor.putString("default_directory", text);
						// Both branches return false so the raw input is never saved over the
						// committed one; only a failed commit shows an alert.
						if (editor.commit() == false) {
							showAlert(R.string.prefs_default_directory,
									R.string.prefs_default_directory_save_error);

							return false;
						} else {
							return false;
						}
					}
				}
				// Reached only for input that needed no normalization.
				return true;
			}
		});
		
        CheckBoxPreference shakeLock = (CheckBoxPreference)findPreference("shake_lock");
        // Without an accelerometer the checkbox is greyed out with an explanatory summary.
        if (!hasAccelerometer) {
    		shakeLock.setSummary(getString(R.string.prefs_shake_lock_sum_disabled));
    		shakeLock.setEnabled(false);        	
        }
		
		// Implement delete database.
		Preference deleteAll = findPreference("delete_all");

		deleteAll.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						PrefsActivity.this).create();

				alertDialog
				.setTitle(getString(R.string.prefs_delete_all_records));
				alertDialog
				.setMessage(getString(R.string.prefs_delete_all_records_query));

				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getString(R.string.button_yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A false result leaves everything else as is and shows the failure
						// dialog; on success the record cache is dropped, the app locked, and the
						// initialization screen opened.
						if (RecordRepository
								.deleteAllFiles(getApplicationContext()) == false) {
							showDeleteFailedDialog(PrefsActivity.this);
						} else {
							// Remove cache.
							RecordRepository.clearCache();
							PortunesApplication.lock();
							openInitCloud(getApplicationContext());
						}
					}
				});

				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.button_no),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				alertDialog.show();

				return true;
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the Up item is handled; the method returns false for every item, including home
		// after it starts the main activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Bring back the main activity.
			Intent intent = new Intent(PrefsActivity.this, PortunesActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
		}
		return false;
	}

	@Override
	protected void onPause() {
		// Same condition as for registering, so sensorManager is never touched while null.
		if (shakeLockEnabled && hasAccelerometer) {
			sensorManager.unregisterListener(shakeDetector);
		}
		super.onPause();
		// Records when this screen was left; onResume compares the current time against it to
		// decide whether to lock.
		PortunesApplication.markUnlockTime();
		// With the listener removed, changes made while paused do not update labels; onResume
		// registers it again.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the lock screen if the app is not unlocked and no lock screen is already pending.
		if (PortunesApplication.isUnlocked() == false && PortunesApplication.isLockPending() == false) {
			PortunesApplication.launchLockScreen(getApplicationContext());
		}
		// Re-read because the interval may have changed while another screen was in front.
		lockInterval = Integer.parseInt(prefs.getString("lock_interval", "10"));
		long unlockTime = PortunesApplication.getUnlockTime();
		Calendar cal = Calendar.getInstance();
		long time = cal.getTimeInMillis();

		// Works in seconds: with unlockTime 1000, lockInterval 10 and now 1015000 ms, 1015 - 1000
		// = 15 > 10 triggers the lock. A non-positive unlockTime or a pending lock skips it.
		if (((time / 1000) - unlockTime) > lockInterval && unlockTime > 0 && PortunesApplication.isLockPending() == false) {
			PortunesApplication.launchLockScreen(getApplicationContext());
		}
		// Cleared after the check; the next onPause records a fresh time through markUnlockTime.
		PortunesApplication.clearUnlockTime();
        // Re-read so a shake_lock change takes effect on resume; onPause and onStop use this
        // updated value when unregistering.
        shakeLockEnabled = prefs.getBoolean("shake_lock", false);
        if (shakeLockEnabled && hasAccelerometer) {
            sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Each branch refreshes only what depends on the changed key; any other key is ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Let's do something a preference value changes
		if (key.equals("remote_sync_provider")) {
			ListPreference remoteSyncProviderLabel = (ListPreference) findPreference("remote_sync_provider");
			remoteSyncProviderLabel.setSummary(getString(R.string.prefs_remote_sync_provider_sum) + ": " +
					remoteSyncProviderLabels.get(prefs.getString("remote_sync_provider", "None")));
			CheckBoxPreference remoteSyncKeys = (CheckBoxPreference)findPreference("remote_sync_keys");
			Preference deleteRemoteRepository = findPreference("delete_remote_repository");
			// The two sync-dependent items are always enabled or disabled together, by the same
			// rule used in onCreate.
			if (prefs.getString("remote_sync_provider", "None").equals("None")) {
				remoteSyncKeys.setEnabled(false);
				deleteRemoteRepository.setEnabled(false);
			} else {
				remoteSyncKeys.setEnabled(true);
				deleteRemoteRepository.setEnabled(true);
			}
		} else if (key.equals("lock_interval")) {
			// Parsed again so the map lookup below uses the same string form as the resource
			// values.
			lockInterval = Integer.parseInt(prefs.getString("lock_interval", "10"));
			
			ListPreference lockIntervalLabel = (ListPreference) findPreference("lock_interval");
			
			String currentLockIntervalRaw = lockIntervalLabels.get(String
					.valueOf(lockInterval));

			lockIntervalLabel.setTitle(getString(R.string.prefs_lock_interval)
					+ " (" + currentLockIntervalRaw + ")");
		} else if (key.equals("passwd_gen_length")) {
			String currentPasswdGenLength = prefs.getString("passwd_gen_length", "4");
			ListPreference passwdGenLengthLabel = (ListPreference) findPreference("passwd_gen_length");
			passwdGenLengthLabel.setTitle(getString(R.string.prefs_passwd_gen_length) + " (" +
			    getResources().getQuantityString(R.plurals.prefs_passwd_gen_length_suffix,
			    Integer.parseInt(currentPasswdGenLength),
			    Integer.parseInt(currentPasswdGenLength)) + ")");
		} else if (key.equals("themes")) {
			// Theme changes restart the activity so onCreate sets the new theme before its views
			// are built.
			recreateActivity();
		} else if (key.equals("group_separator")) {
			RecordRepository.clearCache();
		}
	}

	@Override
	protected void onStop() {
		// Same guard as onPause, which has already run by the time onStop is called.
		if (shakeLockEnabled && hasAccelerometer) {
			sensorManager.unregisterListener(shakeDetector);
		}
		super.onStop();
	}
}
