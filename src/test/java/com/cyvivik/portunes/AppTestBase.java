/*
 * Resets every static piece of app state before each Robolectric test and offers helpers that
 * drive screens as the app chains them. A test builds a screen with start, acts on it with type,
 * clickRow or confirm, and then follow builds the screen the app asked for last from that same
 * intent. firstRun chains these steps through the whole first-run flow, and restart repeats the
 * reset so files in app storage survive while in-memory state is gone.
 */
package com.cyvivik.portunes;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts screens as the app joins them, and resets the process-wide state between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;

	@Before
	public void resetProcessState() throws Exception {
		// Static fields outlive one test, so each one the tests change is set back here before any
		// screen is built.
		app = RuntimeEnvironment.getApplication();
		PortunesApplication.keyring = null;
		PortunesApplication.lock();
		PortunesApplication.setLockPending(false);
		PortunesApplication.clearUnlockTime();
		// The password and the sync root are private statics, so they are written by reflection;
		// set(null, ...) works because they are static.
		Field password = PortunesApplication.class.getDeclaredField("password");
		password.setAccessible(true);
		password.set(null, null);
		Field remoteRoot = com.cyvivik.sync.SyncManager.class.getDeclaredField("remoteRoot");
		remoteRoot.setAccessible(true);
		remoteRoot.set(null, "/");
		AppBaseActivity.setLocked(false);
		AppBaseActivity.setSyncing(false);
		RecordRepository.clearCache();
	}

	/**
	 * Values other than Boolean must be String or the cast fails; commit writes at once, so a
	 * screen built next sees the value.
	 */
	protected void setPref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else e.putString(key, (String) value);
		e.commit();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Starts the screen that the app asked for last (earlier requests are dropped), as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> expected) {
		// The first call gives the latest request and the loop pops the older ones: if the app
		// asked for A and then B, B is built and A is dropped.
		Intent last = nextStarted();
		assertNotNull("no screen was started", last);
		while (nextStarted() != null)
			;
		org.junit.Assert.assertEquals(expected.getName(), last.getComponent().getClassName());
		return start(expected, last);
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Presses the positive button of the dialog shown last. */
	protected static void confirm() {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void clickRow(ListView list, int position) {
		// The row comes straight from the adapter, so no layout pass is needed before
		// performItemClick reaches the list's click listener.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/** First run with provider "None": the start, the provider list, the master password. */
	protected PortunesActivity firstRun(String password) {
		start(LockActivity.class, new Intent(Intent.ACTION_MAIN));
		InitCloudActivity providers = follow(InitCloudActivity.class);
		clickRow((ListView) providers.findViewById(R.id.list_providers), 1);
		InitActivity init = follow(InitActivity.class);
		type(init, R.id.tInitPassword, password);
		type(init, R.id.tInitPassword2, password);
		init.findViewById(R.id.bInit).performClick();
		return follow(PortunesActivity.class);
	}

	protected int idNamed(String name) {
		// An unknown name gives 0, so findViewById returns null and type fails at once.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	protected static String dialogMessage() {
		return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static int iconOf(View row, int id) {
		return shadowOf(((android.widget.ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Fills the edit screen of a template (field, value pairs) and saves it. */
	protected void addRecord(String templateId, String title, String... fieldValues) {
		Intent intent = new Intent(app, RecordEditActivity.class);
		intent.putExtra("TmplId", templateId);
		intent.putExtra("Filename", "");
		RecordEditActivity edit = start(RecordEditActivity.class, intent);
		type(edit, R.id.tmpl_title, title);
		// Pairs of field name and value: "user", "me" types me into tmpl_user; an odd count throws
		// ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < fieldValues.length; i += 2)
			type(edit, idNamed("tmpl_" + fieldValues[i]), fieldValues[i + 1]);
		shadowOf(edit).clickMenuItem(R.id.menu_save);
	}

	/** Forgets the process, as a restart of the app does; the files stay. */
	protected void restart() throws Exception {
		// Files under app storage, such as the keyring and the records, are left as they are.
		resetProcessState();
	}
}
