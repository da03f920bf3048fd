/*
 * Drives the app's Dropbox sync end to end against a DropboxStandIn that serves a temporary
 * folder, checking the file names the app leaves on the remote side. Two devices are imitated by
 * saving and swapping the app's private files folder and restarting. Each flow goes through the
 * same screens a user would, and follow picks up the activity the last step started. waitForSync
 * polls the static syncing flag of AppBaseActivity, which is what lets a test continue once the
 * background sync has ended.
 */
package com.cyvivik.portunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.cyvivik.stubs.DropboxStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Jobs 14 to 16: Dropbox sync against the stand-in server, remote delete, sign-in. */
public class SyncJobsTest extends AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private DropboxStandIn dropbox;
	private File remote;

	@Before
	public void startStandIn() throws Exception {
		remote = folder.newFolder("dropbox");
		dropbox = new DropboxStandIn(remote, "token");
		setPref("access-token", "token");
	}

	@After
	public void stopStandIn() throws Exception {
		dropbox.close();
	}

	private void waitForSync() throws InterruptedException {
		// Polls every 20 ms for at most 30 seconds. idle(0) runs the main-thread work that the
		// sync posts, and without it the syncing flag could never clear.
		long end = System.currentTimeMillis() + 30000;
		do {
			Thread.sleep(20);
			idle(0);
		} while (AppBaseActivity.getSyncing() && System.currentTimeMillis() < end);
		assertFalse("sync did not finish", AppBaseActivity.getSyncing());
	}

	/** Synchronize from the list, up to the moment the sync is reported done. */
	private void syncUntilDone(PortunesActivity main) throws InterruptedException {
		shadowOf(main).clickMenuItem(R.id.menu_synchronize);
		follow(DropBox.class);
		waitForSync();
	}

	/**
	 * Returns the list screen the app opens once the sync ends.
	 */
	private PortunesActivity sync(PortunesActivity main) throws InterruptedException {
		syncUntilDone(main);
		return follow(PortunesActivity.class);
	}

	private void firstRunWithDropbox() throws InterruptedException {
		start(LockActivity.class, new Intent(Intent.ACTION_MAIN));
		InitCloudActivity providers = follow(InitCloudActivity.class);
		// Row 2 of the provider list is taken to be Dropbox, and choosing it starts the DropBox
		// activity, which syncs straight away.
		clickRow((ListView) providers.findViewById(R.id.list_providers), 2);
		follow(DropBox.class);
		waitForSync();
	}

	private List<String> remoteFiles() {
		// Sorted by name, so that tests can compare against fixed lists and pick entries by index.
		String[] names = new File(remote, "portunes").list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	/** Device A: first run with Dropbox, two records, Synchronize. */
	private void deviceAWithTwoRecordsSynced() throws Exception {
		firstRunWithDropbox();
		InitActivity init = follow(InitActivity.class);
		type(init, R.id.tInitPassword, "secret");
		type(init, R.id.tInitPassword2, "secret");
		init.findViewById(R.id.bInit).performClick();
		follow(PortunesActivity.class);
		addRecord("4", "One", "user", "me");
		addRecord("4", "Two", "user", "you");
		sync(start(PortunesActivity.class, new Intent()));
	}

	/** Keeps this device's files in saved and brings back the ones kept in restored (none if null). */
	private void switchDevice(File saved, File restored) throws Exception {
		// Files.copy throws if the target exists, so saved must not already hold files with these
		// names. Restoring moves the files out, which leaves restored empty for a later save.
		for (File f : app.getFilesDir().listFiles()) {
			if (saved != null)
				Files.copy(f.toPath(), new File(saved, f.getName()).toPath());
			f.delete();
		}
		if (restored != null)
			for (File f : restored.listFiles())
				Files.move(f.toPath(), new File(app.getFilesDir(), f.getName()).toPath());
		restart();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (java.util.Map<String, String> row : RecordRepository.getItems(app))
			if (!"group".equals(row.get("type")))
				titles.add(row.get("title"));
		return titles;
	}

	@Test
	public void secondDeviceGetsTheKeyringAndTheRecords() throws Exception {
		// Four remote files are expected: the keyring, the templates and one file for each of the
		// two records.
		deviceAWithTwoRecordsSynced();
		List<String> uploaded = remoteFiles();
		assertEquals(4, uploaded.size());
		assertTrue(uploaded.containsAll(List.of("keyring.v1", "templates.v1")));

		switchDevice(null, null);
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		setPref("access-token", "token");
		firstRunWithDropbox();
		unlockAfterKeyringChanged("secret");
		assertEquals(List.of("One", "Two"), titles());
	}

	/**
	 * On a device whose keyring was replaced by the downloaded one, sync restarts the lock screen,
	 * shows the keyring-changed dialog and needs the password that was set on the other device.
	 */
	private PortunesActivity unlockAfterKeyringChanged(String password) {
		Intent lock = nextStarted();
		assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
		LockActivity screen = start(LockActivity.class, lock);
		assertEquals(app.getString(R.string.sync_db_keyring_changed), dialogMessage());
		type(screen, R.id.tLockPassword, password);
		screen.findViewById(R.id.bUnlock).performClick();
		return follow(PortunesActivity.class);
	}

	@Test
	public void retirementsAndEditsReachTheOtherDevice() throws Exception {
		// Files move between the two devices like this: A's files are saved into a, and B is set
		// up by its first run. Then B's files are saved into b and A's come back, which empties a.
		// Finally A's files are saved into the now empty a again, and b is restored.
		File deviceA = folder.newFolder("a");
		File deviceB = folder.newFolder("b");
		deviceAWithTwoRecordsSynced();
		switchDevice(deviceA, null);
		firstRunWithDropbox();
		unlockAfterKeyringChanged("secret");

		switchDevice(deviceB, deviceA);
		unlockWith("secret");
		// Rows 1 and 3 of the item list, which also holds group rows, are used as the records One
		// and Two. The titles check at the end depends on this choice.
		String one = RecordRepository.getItems(app).get(1).get("filename");
		String two = RecordRepository.getItems(app).get(3).get("filename");
		RecordShowActivity show = start(RecordShowActivity.class, new Intent().putExtra("recordFilename", one));
		shadowOf(show).clickMenuItem(R.id.menu_delete);
		confirm();
		Intent edit = new Intent(app, RecordEditActivity.class).putExtra("TmplId", "4").putExtra("Filename", two);
		RecordEditActivity editor = start(RecordEditActivity.class, edit);
		type(editor, R.id.tmpl_user, "them");
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		sync(follow(PortunesActivity.class));
		// After the sync, the deleted record is left remotely as a .v0 file, and the edited record
		// goes from .v1 to .v2.
		assertEquals(List.of("keyring.v1", one + ".v0", two + ".v2", "templates.v1"), remoteFiles());

		switchDevice(deviceA, deviceB);
		sync(unlockWith("secret"));
		assertEquals(List.of("Two"), titles());
		assertEquals("them", RecordRepository.getRecordMap(app).get(two).notes.get(0).get("user"));
		// Syncing device A with those remote files removes A's local copy of the deleted record
		// and takes in the edit.
		assertFalse(app.getFileStreamPath(one + ".v1").exists());
	}

	@Test
	public void pruningKeepsTheNewestOfManyVersions() throws Exception {
		deviceAWithTwoRecordsSynced();
		// Entry 1 of the sorted list is a record file, because its name sorts between keyring.v1
		// and templates.v1.
		String one = remoteFiles().get(1).replace(".v1", "");
		File v1 = new File(remote, "portunes/" + one + ".v1");
		// By name the order is v1, v10, v9, v95. The test checks that the app keeps the
		// numerically newest, 95, and removes the other three, which brings the count back to
		// four.
		for (String version : new String[] { "10", "9", "95" }) // listed after v1 in this order
			Files.copy(v1.toPath(), new File(remote, "portunes/" + one + ".v" + version).toPath());
		sync(start(PortunesActivity.class, new Intent()));
		assertEquals(one + ".v95", remoteFiles().get(1));
		assertEquals(4, remoteFiles().size());
		assertTrue(app.getFileStreamPath(one + ".v95").exists());
	}

	/** Restarts the stand-in so that it answers the given call with a server error. */
	private void failing(final String call) throws Exception {
		// The old server is shut down first because the new one binds the same address and port.
		dropbox.close();
		dropbox = new DropboxStandIn(remote, "token") {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Only a path ending in "/" plus the call fails; every other request is answered
				// as before.
				return request.getPath().endsWith("/" + call) ? new MockResponse().setResponseCode(500) : super.dispatch(request);
			}
		};
	}

	@Test
	public void failedListingEndsTheSyncOnceAndFailedPruningDoesNotEndIt() throws Exception {
		deviceAWithTwoRecordsSynced();
		failing("list_folder");
		syncUntilDone(start(PortunesActivity.class, new Intent()));
		// Drains every started intent and counts starts of the list screen. A count of two would
		// mean the failed listing ended the sync twice.
		int entryScreens = 0;
		for (Intent started; (started = nextStarted()) != null;)
			if (started.getComponent().getClassName().equals(PortunesActivity.class.getName()))
				entryScreens++;
		assertEquals(1, entryScreens);

		File dir = new File(remote, "portunes");
		String one = remoteFiles().get(1), two = remoteFiles().get(2);
		// After this, one record has both v1 and v2 remotely, so the app has an older version to
		// delete. The other has only v2, so it must download it.
		Files.copy(new File(dir, one).toPath(), new File(dir, one.replace(".v1", ".v2")).toPath());
		Files.move(new File(dir, two).toPath(), new File(dir, two.replace(".v1", ".v2")).toPath());
		failing("delete");
		syncUntilDone(start(PortunesActivity.class, new Intent()));
		// With delete failing, the pruning of the first record fails, yet the download of the
		// second must still happen.
		assertTrue("the download after the failed removal is done", app.getFileStreamPath(two.replace(".v1", ".v2")).exists());
	}

	/** The start after a restart: the lock screen, then the list. */
	private PortunesActivity unlockWith(String password) {
		LockActivity lock = start(LockActivity.class, new Intent(Intent.ACTION_MAIN));
		type(lock, R.id.tLockPassword, password);
		lock.findViewById(R.id.bUnlock).performClick();
		return follow(PortunesActivity.class);
	}

	@Test
	public void deleteRemoteRepositoryDeletesTheFolderAndReopensSettings() throws Exception {
		deviceAWithTwoRecordsSynced();
		restart();
		unlockWith("secret");
		PrefsActivity prefs = start(PrefsActivity.class, new Intent());
		@SuppressWarnings("deprecation")
		android.preference.Preference delete = prefs.findPreference("delete_remote_repository");
		// Enabled because the first run chose Dropbox as the provider.
		assertTrue(delete.isEnabled());
		delete.getOnPreferenceClickListener().onPreferenceClick(delete);
		confirm();
		// The DropBox activity carries out the remote delete, and settings are opened again
		// afterwards.
		follow(DropBox.class);
		waitForSync();
		assertFalse(new File(remote, "portunes").exists());
		follow(PrefsActivity.class);
	}

	private static final String AUTH_ACTIVITY = "com.dropbox.core.android.AuthActivity";

	@Test
	public void signInStartsWithoutATokenAndFailsWhenNoneComesBack() {
		firstRun("secret");
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("access-token").commit();
		// Without a token, the DropBox screen at once starts the Dropbox SDK's sign-in activity.
		ActivityController<DropBox> sync = Robolectric.buildActivity(DropBox.class).setup();
		assertEquals(AUTH_ACTIVITY, nextStarted().getComponent().getClassName());
		// Pausing and resuming stands for coming back from sign-in. No token came back, so the
		// screen shows the failure toast and finishes.
		sync.pause().resume();
		assertEquals(app.getString(R.string.sync_db_init_login_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(sync.get().isFinishing());
	}

	@Test
	public void rejectedTokenIsDroppedAndSignInStartsAgain() throws Exception {
		firstRun("secret");
		setPref("access-token", "stolen");
		Robolectric.buildActivity(DropBox.class).setup();
		long end = System.currentTimeMillis() + 30000;
		Intent started;
		// The rejection comes from a background request, so the test polls up to 30 s, running
		// main-thread work, until an activity start appears.
		while ((started = nextStarted()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle(0);
		}
		assertEquals(AUTH_ACTIVITY, started.getComponent().getClassName());
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("access-token", null));
		assertEquals(app.getString(R.string.sync_db_init_login_fail), ShadowToast.getTextOfLatestToast());
	}
}
