package com.cyvivik.portunes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 *
 * Application base activity, hosts global state and methods.
 *
 */

public abstract class AppBaseActivity extends SherlockActivity {
	/** Preference file reference */
	protected SharedPreferences prefs;
	/** Set visual grouping separator */
	protected static boolean groupSeparator = true;
	/** Selected theme name */
	protected String theme;
	/** Lock interval in seconds */
	protected int lockInterval;
	/** Accelerometer shake detection listener */
	protected ShakeDetector shakeDetector;
	/** Sensor manager */
	protected SensorManager sensorManager;
	/** Accelerometer sensor present on device */
	protected boolean hasAccelerometer;
	/** Application locked state */
	protected static boolean locked = false;
	/** Cloud initialization requested by intent */
	protected static boolean initCloud = false;
	/** Application synching state */
	protected static boolean syncing = false;
	/** Dropbox account linked state */
	protected static boolean dropboxLinked = false;
	/** Preference key containing templates */
	protected static String templatesKey = "templates.v1";
	/** Preference key containing autofill entries */
	protected static String autofillKey = "autofill.v1";
	/** Template identifier key */
	protected static String templateIdKey = "ti";
	/** Use shake to lock application */
	protected boolean shakeLock = false;
	/** Search list from beginning */
	protected boolean searchFromBeginning = false;
	/** Map of template entries */
	protected HashMap<String, RecordEntry> templates;
	/** Template type names from array resources */
	protected String[] templateNames;
	/** Remote sync provider name */
	protected String remoteSyncProvider;
	/** Document used for building templates */
	protected static Document templatesDocument = null;
	/** Document used for template autofill*/
	protected static Document autofillDocument = null;

	/**
	 * Provide key for preference retrieval
	 *
	 * @param name identifier for preference key
	 * @return String
	 */
	public static String keyFor( String name ){
		return name.equals("autofill") ? autofillKey : templatesKey;
	}

	/**
	 * Set key for preference retrieval
	 *
	 * @param key preference key
	 * @param name identifier for preference key
	 */
	public static void setKeyFor( String key, String name ){
		if (name.equals("templates"))
			AppBaseActivity.templatesKey = key;
		else if (name.equals("autofill"))
			AppBaseActivity.autofillKey = key;
	}

	/**
	 * Store application locked state
	 */
	public static void setLocked( boolean state ){
		locked = state;
	}

	/**
	 * Get application locked state
	 *
	 * @return boolean
	 */
	public static boolean getLocked(){
		return locked;
	}

	/**
	 * Store application synching state
	 */
	public static void setSyncing( boolean state ){
		syncing = state;
	}

	/**
	 * Store Dropbox account linked state
	 */
	public static void setDropboxLinked( boolean state ){
		dropboxLinked = state;
	}

	/**
	 * Get application synching state
	 *
	 * @return boolean
	 */
	public static boolean getSyncing(){
		return syncing;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		theme = prefs.getString("themes", "light");
		if (theme.equals("dark"))
			setTheme(R.style.PortunesThemeDark);
		super.onCreate(savedInstanceState);
		if (PortunesApplication.keyring == null)
			PortunesApplication.launchLockScreen(getApplicationContext());
		hasAccelerometer = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		if (hasAccelerometer) {
			shakeDetector = new ShakeDetector();
			sensorManager = (SensorManager) getSystemService(
					Context.SENSOR_SERVICE );
			if (shakeLock) {
				if (PortunesApplication.isUnlocked()) {
						sensorManager.registerListener(shakeDetector,
								sensorManager.getDefaultSensor(
												Sensor.TYPE_ACCELEROMETER ),
								SensorManager.SENSOR_DELAY_UI);
				}
			}
			shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
				@Override
				public void onShake() {
					PortunesApplication.launchLockScreen(getApplicationContext());
				}
			});
		}
		templateNames = this.getResources().getStringArray(
				R.array.templates_names);
	}

	/**
	 * Callback after action bar or menu item is tapped
	 *
	 * @param item selected menu item
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return false;
	}

	/**
	 * Callback after activity losing its focus.
	 */
	@Override
	protected void onPause() {
		if (shakeLock && hasAccelerometer) {
			sensorManager.unregisterListener(shakeDetector);
		}
		super.onPause();
		PortunesApplication.markUnlockTime();
	}

	/**
	 * Callback after activity resuming.
	 */
	@Override
	protected void onResume() {
		if (PortunesApplication.keyring == null) {
			PortunesApplication.launchLockScreen(getApplicationContext());
		}
		try {
			initCloud = getIntent().getExtras().getBoolean("init_cloud");
			getIntent().removeExtra("init_cloud");
		} catch (Exception e) {}
		if ( PortunesApplication.isUnlocked()
				|| PortunesApplication.isLockPending() || initCloud ) {
		} else {
			PortunesApplication.launchLockScreen(getApplicationContext());
		}
		super.onResume();
		lockInterval = Integer.parseInt(prefs.getString("lock_interval", "10"));
		shakeLock = prefs.getBoolean("shake_lock", false);
		groupSeparator = prefs.getBoolean("group_separator", true);
		searchFromBeginning = prefs.getBoolean("search_from_beginning", false);
		remoteSyncProvider = prefs.getString("remote_sync_provider", "None");
		long unlock = PortunesApplication.getUnlockTime();
		long now = Calendar.getInstance().getTimeInMillis()/1000;
		if (((now - unlock) > lockInterval)
				&& (unlock > 0)
				&& !PortunesApplication.isLockPending()) {
			PortunesApplication.launchLockScreen(getApplicationContext());
		}
		PortunesApplication.clearUnlockTime();
		if (shakeLock && hasAccelerometer) {
			sensorManager.registerListener(shakeDetector,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onStop() {
		if (shakeLock && hasAccelerometer) {
			sensorManager.unregisterListener(shakeDetector);
		}
		super.onStop();
	}
}
