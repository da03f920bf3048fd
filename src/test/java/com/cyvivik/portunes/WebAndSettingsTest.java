/*
 * Checks the web login screen and the settings screen through the app's own UI. A login record is
 * opened in WebViewActivity, and the tests read the javascript: URLs the screen loads to fill the
 * page, both when loading finishes and from the fill menu. The settings tests use firstRun to get
 * a fresh state, change preferences through their widgets or listeners, and then check titles,
 * summaries, enabled states and the screens that open next.
 */
package com.cyvivik.portunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 10 and 11: web login with autofill, and the settings screen. */
public class WebAndSettingsTest extends AppTestBase {

	private WebViewActivity openLogin(String url, String password) {
		firstRun("secret");
		// Template 3 stores url, user and passwd. The tests pass a URL without a scheme and one
		// with https to check how the scheme is added.
		addRecord("3", "Site", "url", url, "user", "me", "passwd", password);
		ListView list = (ListView) start(PortunesActivity.class, new Intent()).findViewById(R.id.list_templates);
		clickRow(list, 1);
		RecordShowActivity show = follow(RecordShowActivity.class);
		show.findViewById(R.id.tmpl_url_image).performClick();
		return follow(WebViewActivity.class);
	}

	/**
	 * Reaches the native Menu behind the ActionBarSherlock wrapper by reflection. It calls the
	 * private getSherlock, reads that object's mMenu field and unwraps it, so that submenu items
	 * and their ids can be read.
	 */
	private static Menu nativeMenu(WebViewActivity web) throws Exception {
		Method getSherlock = com.actionbarsherlock.app.SherlockActivity.class.getDeclaredMethod("getSherlock");
		getSherlock.setAccessible(true);
		java.lang.reflect.Field menu = getSherlock.invoke(web).getClass().getDeclaredField("mMenu");
		menu.setAccessible(true);
		return ((com.actionbarsherlock.internal.view.menu.MenuWrapper) menu.get(getSherlock.invoke(web))).unwrap();
	}

	@Test
	public void loginPageIsFilledByIdAndTheFocusedFieldFromTheMenu() throws Exception {
		WebViewActivity web = openLogin("login.example.com/signin", "p'a\\ss");
		WebView view = (WebView) web.findViewById(R.id.webview);
		ShadowWebView page = shadowOf(view);
		assertEquals("http://login.example.com/signin", page.getLastLoadedUrl());

		// A page finishing on another host does not trigger filling, so the last loaded URL stays
		// the same.
		page.getWebViewClient().onPageFinished(view, "http://elsewhere.example.net/");
		assertEquals("http://login.example.com/signin", page.getLastLoadedUrl());
		page.getWebViewClient().onPageFinished(view, "http://login.example.com/signin");
		// The stored password p'a\ss is escaped for a JavaScript string: the quote becomes \' and
		// the backslash becomes \\.
		assertEquals("javascript: {document.getElementById('password').value = 'p\\'a\\\\ss';};", page.getLastLoadedUrl());

		android.view.SubMenu fill = nativeMenu(web).findItem(R.id.menu_webview_fillit).getSubMenu();
		int passwordItem = -1;
		for (int i = 0; i < fill.size(); i++)
			if (fill.getItem(i).getTitle().toString().equals("[Password]"))
				passwordItem = fill.getItem(i).getItemId();
		assertEquals(2, fill.size());
		((WebViewActivity.JsFillBridge) page.getJavascriptInterface("AndroidFunction")).setFL(1, 3);
		shadowOf(web).clickMenuItem(passwordItem);
		assertEquals("javascript: {top.document.forms[1].elements[3].value = 'p\\'a\\\\ss';};", page.getLastLoadedUrl());
	}

	@Test
	public void loginPageIsFilledByName() {
		WebViewActivity web = openLogin("https://mail.example.org/", "pw");
		WebView view = (WebView) web.findViewById(R.id.webview);
		// The fill happens for a different path on the same host, and here the password field is
		// found by its name passwd.
		shadowOf(view).getWebViewClient().onPageFinished(view, "https://mail.example.org/inbox");
		assertEquals("javascript: {document.getElementsByName('passwd')[0].value = 'pw';};", shadowOf(view).getLastLoadedUrl());
	}

	private PrefsActivity openSettings() {
		PortunesActivity main = firstRun("secret");
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		return follow(PrefsActivity.class);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsShowTheirValues() {
		PrefsActivity prefs = openSettings();
		// These expected titles and summaries come from a fresh first run with no sync provider,
		// so the sync-related entries and shake lock are off.
		assertEquals("Lock interval (10 seconds)", prefs.findPreference("lock_interval").getTitle().toString());
		assertEquals("Generated password length (8 characters)", prefs.findPreference("passwd_gen_length").getTitle().toString());
		assertEquals("Provider: None", prefs.findPreference("remote_sync_provider").getSummary().toString());
		assertEquals("Theme: Light", prefs.findPreference("themes").getSummary().toString());
		assertEquals("Portunes 1.0", prefs.findPreference("about").getTitle().toString());
		assertFalse(prefs.findPreference("remote_sync_keys").isEnabled());
		assertFalse(prefs.findPreference("delete_remote_repository").isEnabled());
		assertFalse(prefs.findPreference("shake_lock").isEnabled());
		assertEquals(app.getString(R.string.prefs_shake_lock_sum_disabled), prefs.findPreference("shake_lock").getSummary().toString());

		((ListPreference) prefs.findPreference("lock_interval")).setValue("60");
		// A value of 60 seconds is shown as 1 minute, not as 60 seconds.
		assertEquals("Lock interval (1 minute)", prefs.findPreference("lock_interval").getTitle().toString());
		((ListPreference) prefs.findPreference("remote_sync_provider")).setValue("Dropbox");
		assertEquals("Provider: Dropbox", prefs.findPreference("remote_sync_provider").getSummary().toString());
		assertTrue(prefs.findPreference("remote_sync_keys").isEnabled());
		assertTrue(prefs.findPreference("delete_remote_repository").isEnabled());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void defaultDirectoryNeedsFourCharactersAndGetsSlashes() {
		PrefsActivity prefs = openSettings();
		Preference directory = prefs.findPreference("default_directory");
		// Both values are rejected by the listener. A value of three characters shows the
		// too-short dialog, while a value of four is stored by the listener itself with a slash on
		// each side: abcd becomes /abcd/.
		assertFalse(directory.getOnPreferenceChangeListener().onPreferenceChange(directory, "abc"));
		assertEquals(app.getString(R.string.prefs_default_directory_is_short), dialogMessage());
		assertFalse(directory.getOnPreferenceChangeListener().onPreferenceChange(directory, "abcd"));
		assertEquals("/abcd/", PreferenceManager.getDefaultSharedPreferences(app).getString("default_directory", null));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void themeRecreatesAndGroupSeparatorRebuildsTheList() {
		PrefsActivity prefs = openSettings();
		addRecord("4", "Laptop");
		// Drains the activities that addRecord started, so that later follow and start calls see
		// only new starts.
		while (nextStarted() != null)
			;
		// Two items with the group separator on: one group row and the record.
		assertEquals(2, RecordRepository.getItems(app).size());
		((CheckBoxPreference) prefs.findPreference("group_separator")).setChecked(false);
		ListView list = (ListView) start(PortunesActivity.class, new Intent()).findViewById(R.id.list_templates);
		// With the separator off, the rebuilt list holds only the record.
		assertEquals(1, list.getAdapter().getCount());

		((ListPreference) prefs.findPreference("themes")).setValue("dark");
		// Changing the theme finishes settings and opens them again with the dark theme.
		assertTrue(prefs.isFinishing());
		assertEquals(R.style.PortunesThemeDark, follow(PrefsActivity.class).getThemeResId());
	}

	@Test
	public void deleteAllRemovesEveryFileAndOpensTheProviders() {
		PrefsActivity prefs = openSettings();
		addRecord("4", "Laptop");
		@SuppressWarnings("deprecation")
		Preference deleteAll = prefs.findPreference("delete_all");
		deleteAll.getOnPreferenceClickListener().onPreferenceClick(deleteAll);
		confirm();
		// Nothing is left in the app's files folder, and the app goes back to choosing a provider.
		assertEquals(0, app.getFilesDir().list().length);
		follow(InitCloudActivity.class);
	}
}
