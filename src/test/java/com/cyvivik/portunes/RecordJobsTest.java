/*
 * Exercises the record screens from the main list: ordering with letter headers, search, new
 * records from templates with generated passwords, the show screen's masking, copy and send, edits
 * that write a new file version, and deletion. Most tests read the record files back from app
 * storage, named r-, digits, a two-digit part and a .v version, to check what was written. Helpers
 * build fixture records, read list rows as text and open a row's context menu by hand.
 */
package com.cyvivik.portunes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.method.PasswordTransformationMethod;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.view.View;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4 to 9: list, search, new, show, edit and delete records. */
public class RecordJobsTest extends AppTestBase {

	/**
	 * Titles differ in case and accent to test ordering; the main screen is started after the adds
	 * so its list includes them.
	 */
	private PortunesActivity mainWithFourRecords() {
		firstRun("secret");
		addRecord("3", "zeta", "url", "zeta.example.com");
		addRecord("2", "bank", "bnum", "123");
		addRecord("5", "\u00c9mail", "email", "me@example.com");
		addRecord("1", "Alibaba", "cnum", "4111");
		return start(PortunesActivity.class, new Intent());
	}

	/**
	 * Header rows have no tmpl_label, so their section text is read instead and a header appears
	 * as its letter between records.
	 */
	private static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView label = (TextView) row.findViewById(R.id.tmpl_label);
			if (label == null)
				label = (TextView) row.findViewById(R.id.list_item_section_text);
			titles.add(label.getText().toString());
		}
		return titles;
	}

	@Test
	public void listIsSortedWithLetterHeadersAndIcons() {
		PortunesActivity main = mainWithFourRecords();
		ListView list = (ListView) main.findViewById(R.id.list_templates);
		// Ordering ignores case and accent: Émail files under E between bank and zeta, and each
		// letter group gets a header row.
		assertEquals(List.of("A", "Alibaba", "B", "bank", "E", "\u00c9mail", "Z", "zeta"), rows(list));
		// Row 1 is Alibaba, made from template "1", and it shows the credit icon.
		assertEquals(R.drawable.i_credit, iconOf(list.getAdapter().getView(1, null, list), R.id.tmpl_icon));
		SectionIndexer sections = (SectionIndexer) list.getAdapter();
		assertArrayEquals(new Object[] { "A", "B", "E", "Z" }, sections.getSections());
		// Section 2 is E, whose header sits at position 4; position 5, Émail, maps back to section
		// 2.
		assertEquals(4, sections.getPositionForSection(2));
		assertEquals(2, sections.getSectionForPosition(5));

		clickRow(list, 3);
		Intent show = nextStarted();
		assertEquals(RecordShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("bank", show.getStringExtra("recordTitle"));

		// The cache is dropped and a new screen built, so the list is made again with
		// group_separator off, leaving titles only.
		RecordRepository.clearCache();
		setPref("group_separator", false);
		main = start(PortunesActivity.class, new Intent());
		assertEquals(List.of("Alibaba", "bank", "\u00c9mail", "zeta"), rows((ListView) main.findViewById(R.id.list_templates)));
	}

	@Test
	public void titleWithNoLatinLetterIsListed() {
		firstRun("secret");
		// A Cyrillic title has no A to Z first letter but must still appear in the list.
		addRecord("4", "\u0416\u0443\u043a");
		PortunesActivity main = start(PortunesActivity.class, new Intent());
		assertTrue(rows((ListView) main.findViewById(R.id.list_templates)).contains("\u0416\u0443\u043a"));
	}

	private EditText openSearch(PortunesActivity main) {
		main.findViewById(R.id.menu_search).performClick();
		// Idling 300 ms lets tasks posted after the search click run, so the search field is in
		// place.
		idle(300);
		return (EditText) main.findViewById(R.id.tSearch);
	}

	@Test
	public void searchFiltersByTitle() {
		PortunesActivity main = mainWithFourRecords();
		ListView list = (ListView) main.findViewById(R.id.list_templates);
		EditText search = openSearch(main);
		search.setText("ba");
		// Matching is anywhere in the title: ba hits Alibaba and bank, and no header rows show
		// while filtering; clearing the text restores all 8 rows, four headers and four records.
		assertEquals(List.of("Alibaba", "bank"), rows(list));
		search.setText("");
		assertEquals(8, list.getAdapter().getCount());

		setPref("search_from_beginning", true);
		main = start(PortunesActivity.class, new Intent());
		list = (ListView) main.findViewById(R.id.list_templates);
		openSearch(main).setText("ba");
		assertEquals(List.of("bank"), rows(list));
	}

	private String[] recordFiles() {
		// Record files start with r-; sorting makes their order stable for array comparisons.
		String[] names = app.getFilesDir().list((dir, name) -> name.startsWith("r-"));
		Arrays.sort(names);
		return names;
	}

	@Test
	public void newRecordFromATemplateIsSavedEncrypted() {
		PortunesActivity main = firstRun("secret");
		// Length 12 with passwd_gen_big off: the generated password must match [a-z0-9]{12}, so no
		// capitals and no symbols in this setup.
		setPref("passwd_gen_length", "12");
		setPref("passwd_gen_big", false);
		shadowOf(main).clickMenuItem(R.id.menu_new);
		TmplListActivity templates = follow(TmplListActivity.class);
		ListView list = (ListView) templates.findViewById(R.id.list_templates);
		// 14 templates; row 2 is Web site, which saves with type 3 below.
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("Web site", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tmpl_label)).getText().toString());
		clickRow(list, 2);
		RecordEditActivity edit = follow(RecordEditActivity.class);
		View passwdRow = (View) edit.findViewById(R.id.tmpl_passwd).getParent();
		// After the button in the password row is clicked the field holds a 12-character value;
		// the same button in the user row puts 12 characters in that field too.
		passwdRow.findViewById(R.id.tmpl_passwd_show).performClick();
		String password = ((TextView) edit.findViewById(R.id.tmpl_passwd)).getText().toString();
		assertTrue(password, password.matches("[a-z0-9]{12}"));
		View userRow = (View) edit.findViewById(R.id.tmpl_user).getParent();
		userRow.findViewById(R.id.tmpl_passwd_show).performClick();
		assertEquals(12, ((TextView) edit.findViewById(R.id.tmpl_user)).getText().length());
		type(edit, R.id.tmpl_title, "Mail");
		type(edit, R.id.tmpl_url, "mail.example.org");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		follow(PortunesActivity.class);

		String[] files = recordFiles();
		assertEquals(1, files.length);
		assertTrue(files[0], files[0].matches("r-\\d+-01\\.v1"));
		RecordEntry saved = RecordRepository.loadRecord(app, files[0]);
		assertEquals("Mail", saved.title);
		assertEquals("3", saved.type);
		// Notes are grouped: group 0 holds only the url, and group 2 holds the password the edit
		// screen showed.
		assertEquals("{url=mail.example.org}", saved.notes.get(0).toString());
		assertEquals(password, saved.notes.get(2).get("passwd"));
	}

	@Test
	public void emptyOrTakenTitleIsRefused() {
		firstRun("secret");
		addRecord("4", "Laptop");
		// An empty title and a title differing from Laptop only in case are both refused with a
		// dialog, leaving a single record file.
		addRecord("4", "");
		assertEquals(app.getString(R.string.err_add_item_title_empty_text), dialogMessage());
		addRecord("4", "LAPTOP");
		assertEquals(app.getString(R.string.err_add_item_title_duplicity), dialogMessage());
		assertEquals(1, recordFiles().length);
	}

	private RecordShowActivity showRecord(PortunesActivity main, String title) {
		ListView list = (ListView) main.findViewById(R.id.list_templates);
		// The title's position among the rows, headers included, is the row clicked.
		clickRow(list, rows(list).indexOf(title));
		return follow(RecordShowActivity.class);
	}

	@Test
	public void showListsTheFieldsMasksThePasswordAndCopies() {
		firstRun("secret");
		// Fields are given out of order, yet the show screen lists them as URL, User, E-mail,
		// Password.
		addRecord("3", "Site", "passwd", "p@ss", "email", "me@example.com", "user", "me", "url", "site.example.com");
		setPref("tap_to_copy", true);
		RecordShowActivity show = showRecord(start(PortunesActivity.class, new Intent()), "Site");
		List<String> labels = new ArrayList<String>();
		android.view.ViewGroup base = (android.view.ViewGroup) show.findViewById(R.id.tmpl_base);
		// Each field row is a RelativeLayout whose first child is the label; other children of
		// tmpl_base are skipped.
		for (int i = 0; i < base.getChildCount(); i++)
			if (base.getChildAt(i) instanceof android.widget.RelativeLayout)
				labels.add(((TextView) ((android.view.ViewGroup) base.getChildAt(i)).getChildAt(0)).getText().toString());
		assertEquals(List.of("URL", "User", "E-mail", "Password"), labels);
		TextView passwd = (TextView) show.findViewById(R.id.tmpl_passwd);
		// The password starts masked, and each click on the show button toggles the mask.
		assertTrue(passwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		show.findViewById(R.id.tmpl_passwd_show).performClick();
		assertFalse(passwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		show.findViewById(R.id.tmpl_passwd_show).performClick();
		assertTrue(passwd.getTransformationMethod() instanceof PasswordTransformationMethod);

		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		shadowOf(show).clickMenuItem(R.id.menu_copy_to_clipboard);
		// Copy-all text is a Title line, then one "Label: value" line per field in display order,
		// each ending in a newline.
		String all = "Title: Site\nURL: site.example.com\nUser: me\nE-mail: me@example.com\nPassword: p@ss\n";
		assertEquals(all, clipboard.getText().toString());
		// With tap_to_copy on, a long click on a field copies only its value.
		show.findViewById(R.id.tmpl_user).performLongClick();
		assertEquals("me", clipboard.getText().toString());

		shadowOf(show).clickMenuItem(R.id.menu_send_via_mail);
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; the SMS
		// path does the same, with the text under sms_body.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(all, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Site", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		shadowOf(show).clickMenuItem(R.id.menu_send_via_sms);
		assertEquals(all, nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra("sms_body"));
	}

	private void contextMenu(PortunesActivity main, int position, int itemId) {
		ListView list = (ListView) main.findViewById(R.id.list_templates);
		// onCreateContextMenu gets the row's view with its position also used as the id, then the
		// chosen item is passed to onContextItemSelected.
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		main.onCreateContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(position, null, list), position, position));
		main.onContextItemSelected(menu.findItem(itemId));
	}

	private void saveEdit(String field, String value) {
		RecordEditActivity edit = follow(RecordEditActivity.class);
		assertEquals("Laptop", ((TextView) edit.findViewById(R.id.tmpl_title)).getText().toString());
		type(edit, idNamed("tmpl_" + field), value);
		shadowOf(edit).clickMenuItem(R.id.menu_save);
	}

	@Test
	public void editWritesTheNextVersionAndDropsTheOld() {
		firstRun("secret");
		addRecord("4", "Laptop", "user", "me", "passwd", "one");
		// Base name without .v1, so each edit can be checked as the same name with the next
		// version number.
		String name = recordFiles()[0].replace(".v1", "");
		contextMenu(start(PortunesActivity.class, new Intent()), 1, R.id.menu_edit);
		saveEdit("passwd", "two");
		// After the edit only .v2 exists; the .v1 file is gone.
		assertArrayEquals(new String[] { name + ".v2" }, recordFiles());

		RecordShowActivity show = showRecord(follow(PortunesActivity.class), "Laptop");
		assertEquals("two", ((TextView) show.findViewById(R.id.tmpl_passwd)).getText().toString());
		// Editing from the show screen also moves to the next version, here .v3.
		shadowOf(show).clickMenuItem(R.id.menu_edit);
		saveEdit("user", "you");
		assertArrayEquals(new String[] { name + ".v3" }, recordFiles());
		show = showRecord(follow(PortunesActivity.class), "Laptop");
		assertEquals("you", ((TextView) show.findViewById(R.id.tmpl_user)).getText().toString());
	}

	@Test
	public void newerVersionWithAnotherTitleReplacesTheOlderRow() throws Exception {
		firstRun("secret");
		// The older row stayed only when the older file is listed first: records are added until
		// one is listed that way.
		boolean olderListedFirst = false;
		// Each pass adds a record, saves an edit with a new title to make .v2, then writes the
		// saved .v1 bytes back so both versions exist; it stops once the directory lists .v1
		// before .v2, an order the file system decides, trying at most 20 times.
		for (int i = 0; i < 20 && !olderListedFirst; i++) {
			List<String> before = Arrays.asList(recordFiles());
			addRecord("4", "Old" + i);
			String v1 = null;
			for (String f : recordFiles())
				if (!before.contains(f))
					v1 = f;
			byte[] older = Files.readAllBytes(app.getFileStreamPath(v1).toPath());
			String name = v1.replace(".v1", "");
			RecordEditActivity edit = start(RecordEditActivity.class,
					new Intent(app, RecordEditActivity.class).putExtra("TmplId", "4").putExtra("Filename", name));
			type(edit, R.id.tmpl_title, "New" + i);
			shadowOf(edit).clickMenuItem(R.id.menu_save);
			Files.write(app.getFileStreamPath(v1).toPath(), older);
			List<String> listed = Arrays.asList(app.getFilesDir().list());
			olderListedFirst = listed.indexOf(v1) < listed.indexOf(name + ".v2");
		}
		assertTrue(olderListedFirst);
		RecordRepository.clearCache();
		// With both versions on disk and the cache cleared, no row may carry an Old title: the
		// higher version wins whatever the listing order.
		for (Map<String, String> row : RecordRepository.getItems(app))
			assertFalse(row.get("title"), row.get("title").startsWith("Old"));
	}

	@Test
	public void contextMenuActsOnTheRowShownWhileSearching() {
		mainWithFourRecords();
		ActivityController<PortunesActivity> controller = Robolectric.buildActivity(PortunesActivity.class).setup();
		PortunesActivity main = controller.get();
		EditText search = openSearch(main);
		search.setText("ba");
		// While filtered, position 1 is bank (Alibaba is 0), and the edit screen opens bank, so
		// the menu maps the filtered position.
		contextMenu(main, 1, R.id.menu_edit);
		assertEquals("bank", ((TextView) follow(RecordEditActivity.class).findViewById(R.id.tmpl_title)).getText().toString());

		search.setText("");
		// With the search cleared and the screen resumed, position 1 is Alibaba below the A
		// header, and that is the record deleted.
		controller.pause().resume();
		contextMenu(main, 1, R.id.menu_delete);
		confirm();
		assertFalse(rows((ListView) main.findViewById(R.id.list_templates)).contains("Alibaba"));
	}

	@Test
	public void deleteAfterConfirmRemovesOrRetiresTheFile() {
		firstRun("secret");
		addRecord("4", "Laptop");
		addRecord("4", "Server");
		String[] files = recordFiles();
		PortunesActivity main = start(PortunesActivity.class, new Intent());
		// Position 1 is Laptop below its header; after confirming, its file is deleted and
		// files[1] is the only one left.
		contextMenu(main, 1, R.id.menu_delete);
		confirm();
		assertArrayEquals(new String[] { files[1] }, recordFiles());
		List<String> left = rows((ListView) main.findViewById(R.id.list_templates));
		assertFalse(left.contains("Laptop"));
		assertTrue(left.contains("Server"));

		// With a remote sync provider set, deleting keeps the file but renames it to version .v0
		// and drops it from the list.
		setPref("remote_sync_provider", "Dropbox");
		RecordShowActivity show = showRecord(start(PortunesActivity.class, new Intent()), "Server");
		shadowOf(show).clickMenuItem(R.id.menu_delete);
		confirm();
		assertArrayEquals(new String[] { files[1].replace(".v1", ".v0") }, recordFiles());
		main = follow(PortunesActivity.class);
		assertEquals(0, ((ListView) main.findViewById(R.id.list_templates)).getAdapter().getCount());
	}

	@Test
	public void recordFileUnderAnotherIdDoesNotOpen() {
		firstRun("secret");
		addRecord("4", "Laptop");
		String name = recordFiles()[0];
		// Renaming -01 to -07 keeps the bytes but changes the id the name carries; the record then
		// no longer loads and the list is empty.
		assertTrue(app.getFileStreamPath(name).renameTo(app.getFileStreamPath(name.replace("-01.", "-07."))));
		RecordRepository.clearCache();
		assertEquals(0, RecordRepository.getItems(app).size());
	}
}
