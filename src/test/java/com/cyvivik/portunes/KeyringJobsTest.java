/*
 * Runs the master-password flows through real screens: first run from the lock screen to the
 * provider list and password screen, unlock after a simulated restart, quick unlock while typing,
 * a password change that keeps records readable, and locking by menu, by time away and by shaking.
 * Checks cover both screen state and the keyring files in app storage, keyring.v1 after first run
 * and keyring.v2 after a change.
 */
package com.cyvivik.portunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 1, 2, 3, 12 and 13: first run, master password, unlock, change password, lock. */
public class KeyringJobsTest extends AppTestBase {

	@Test
	public void firstRunListsTheProviders() {
		start(LockActivity.class, new Intent(Intent.ACTION_MAIN));
		InitCloudActivity screen = follow(InitCloudActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list_providers);
		assertEquals(3, list.getAdapter().getCount());
		View none = list.getAdapter().getView(1, null, list);
		View dropbox = list.getAdapter().getView(2, null, list);
		assertEquals("None", ((TextView) none.findViewById(R.id.init_cloud_activity_item_text1)).getText().toString());
		assertEquals("Records are kept in your Dropbox folder",
				((TextView) dropbox.findViewById(R.id.init_cloud_activity_item_text2)).getText().toString());
		assertEquals(R.drawable.icon_android, iconOf(none, R.id.init_cloud_activity_item_icon));
		assertEquals(R.drawable.icon_dropbox, iconOf(dropbox, R.id.init_cloud_activity_item_icon));
	}

	@Test
	public void masterPasswordCreatesTheKeyringAndOpensTheList() {
		firstRun("secret");
		assertTrue(app.getFileStreamPath("keyring.v1").exists());
		assertTrue(PortunesApplication.isUnlocked());
	}

	@Test
	public void shortOrUnequalPasswordsAreRefused() {
		// Three characters are refused, while firstRun("1234") elsewhere shows that four are
		// accepted; the second pair has the length but differs in its last character.
		for (String[] pair : new String[][] { { "abc", "abc" }, { "abcd", "abce" } }) {
			start(LockActivity.class, new Intent(Intent.ACTION_MAIN));
			follow(InitCloudActivity.class);
			// The password screen is built directly with the init_cloud extra instead of through a
			// provider row, so each pass starts from the same screen.
			Intent intent = new Intent(app, InitActivity.class).putExtra("init_cloud", true);
			InitActivity init = start(InitActivity.class, intent);
			type(init, R.id.tInitPassword, pair[0]);
			type(init, R.id.tInitPassword2, pair[1]);
			init.findViewById(R.id.bInit).performClick();
			assertEquals(app.getString(R.string.init_password_err_text), dialogMessage());
			assertEquals("", ((EditText) init.findViewById(R.id.tInitPassword)).getText().toString());
			assertEquals("", ((EditText) init.findViewById(R.id.tInitPassword2)).getText().toString());
			assertFalse(app.getFileStreamPath("keyring.v1").exists());
			assertNull(nextStarted());
		}
	}

	@Test
	public void unlockAfterRestartRefusesAWrongPassword() throws Exception {
		firstRun("secret");
		restart();
		// After the restart, opening the password screen first must request the lock screen
		// instead.
		start(InitActivity.class, new Intent()); // the screen a new process may bring back first
		assertEquals(LockActivity.class.getName(), nextStarted().getComponent().getClassName());
		LockActivity lock = start(LockActivity.class, new Intent(Intent.ACTION_MAIN));
		assertNull("a keyring exists: no first-run screen", nextStarted());
		type(lock, R.id.tLockPassword, "wrong");
		lock.findViewById(R.id.bUnlock).performClick();
		assertFalse(PortunesApplication.isUnlocked());
		assertEquals(app.getString(R.string.lock_wrong_password),
				((TextView) lock.findViewById(R.id.tvUnlockMessage)).getText().toString());
		// A wrong password clears the field, so the next attempt starts empty.
		assertEquals("", ((EditText) lock.findViewById(R.id.tLockPassword)).getText().toString());
		assertNull(nextStarted());
		type(lock, R.id.tLockPassword, "secret");
		lock.findViewById(R.id.bUnlock).performClick();
		follow(PortunesActivity.class);
		assertTrue(PortunesApplication.isUnlocked());
	}

	@Test
	public void quickUnlockOpensAsThePasswordIsTyped() throws Exception {
		firstRun("1234");
		restart();
		// Both preferences are set after the restart and before the lock screen is built, so that
		// screen starts with them.
		setPref("quick_unlock", true);
		setPref("numeric_keyboard", true);
		LockActivity lock = start(LockActivity.class, new Intent(Intent.ACTION_MAIN));
		EditText field = (EditText) lock.findViewById(R.id.tLockPassword);
		// Masking with TYPE_MASK_CLASS keeps only the input class, so flags such as a password
		// variation do not affect the check.
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType() & InputType.TYPE_MASK_CLASS);
		// Setting the text alone, with no button press, unlocks once it equals the password; "123"
		// is only a prefix and must not unlock.
		field.setText("123");
		assertFalse(PortunesApplication.isUnlocked());
		field.setText("1234");
		assertTrue(PortunesApplication.isUnlocked());
		follow(PortunesActivity.class);
	}

	@Test
	public void changedPasswordKeepsTheRecordsAndRefusesTheOldOne() throws Exception {
		PortunesActivity main = firstRun("secret");
		// A record saved before the change shows, after the restart, that the new password still
		// opens data written under the old one.
		addRecord("4", "Laptop", "user", "me", "passwd", "pc-pass");
		shadowOf(main).clickMenuItem(R.id.menu_change_password);
		InitActivity init = follow(InitActivity.class);
		type(init, R.id.tInitPassword, "better");
		type(init, R.id.tInitPassword2, "better");
		init.findViewById(R.id.bInit).performClick();
		assertTrue(init.isFinishing());
		// The new keyring is written under the next version name; whether keyring.v1 remains is
		// not checked.
		assertTrue(app.getFileStreamPath("keyring.v2").exists());
		restart();
		LockActivity lock = start(LockActivity.class, new Intent(Intent.ACTION_MAIN));
		type(lock, R.id.tLockPassword, "secret");
		lock.findViewById(R.id.bUnlock).performClick();
		assertFalse(PortunesApplication.isUnlocked());
		type(lock, R.id.tLockPassword, "better");
		lock.findViewById(R.id.bUnlock).performClick();
		assertTrue(PortunesApplication.isUnlocked());
		// Only one record exists, so the first map value is it; index 1 of its notes holds the
		// passwd field.
		RecordEntry laptop = RecordRepository.getRecordMap(app).values().iterator().next();
		assertEquals("Laptop", laptop.title);
		assertEquals("pc-pass", laptop.notes.get(1).get("passwd"));
	}

	@Test
	public void exitAndLogoutLock() {
		PortunesActivity main = firstRun("secret");
		// Exit locks without any screen being awaited, while logout must also request the lock
		// screen.
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		assertFalse(PortunesApplication.isUnlocked());
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		follow(LockActivity.class);
	}

	@Test
	public void comingBackAfterTheLockIntervalLocks() throws Exception {
		firstRun("secret");
		// A second main screen with its own controller lets the test pause and resume it.
		ActivityController<PortunesActivity> main = Robolectric.buildActivity(PortunesActivity.class).setup();
		main.pause().resume();
		assertNull("back at once: still open", nextStarted());
		main.pause();
		Field unlockTime = PortunesApplication.class.getDeclaredField("unlockTime");
		unlockTime.setAccessible(true);
		// unlockTime is in seconds; 11 seconds back is past the interval the default settings
		// give, while resuming at once above stays unlocked.
		unlockTime.set(null, System.currentTimeMillis() / 1000 - 11);
		main.resume();
		follow(LockActivity.class);
	}

	@Test
	public void threeShakesLock() {
		firstRun("secret");
		// The accelerometer feature and a sensor must exist before the main screen starts, so it
		// has something to listen to.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		setPref("shake_lock", true);
		start(PortunesActivity.class, new Intent());
		// Three readings of 20, -20 and 20 on the x axis, all with timestamp 1, count as three
		// shakes.
		for (float g : new float[] { 20, -20, 20 })
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { g, 0, 0 }).setTimestamp(1).build());
		follow(LockActivity.class);
	}
}
