/*
 * Opens a web address in an embedded browser and fills its form fields from values passed in the
 * intent extras. onCreate turns every extra except url and mru into an escaped fill item, picks
 * the autofill record whose url occurs in the target address, and configures the WebView. Each
 * time loading reaches 100 percent, an injected script reports the focused form field through the
 * AndroidFunction bridge into formIndex and fieldIndex. Picking a value from the fill submenu
 * writes it into that field. When a page on the target host finishes loading and a record matched,
 * the user and password fields it names are filled at once.
 */
package com.cyvivik.portunes;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Class for showing URLs in embedded web browser and autofilling.
 * 
 */

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends AppBaseActivity {
	private ActionBar actionBar;
	private WebView webView;
	/**
	 * Kept after onCreate because fillCredentials reads user, email and passwd from it again on
	 * each finished page.
	 */
	private Bundle extras;
	/** Order of the autofill values in the menu */
	private ArrayList<String> mruList;
	/** Autofill key and value pairs taken from the intent extras */
	private ArrayList<HashMap<String, String>> fillItems = new ArrayList<HashMap<String, String>>();
	/** Website address */
	private String targetUrl = "http://www.vendor.example/";
	/** Autofill username */
	private String escapedUser = null;
	/** Autofill password */
	private String escapedPasswd = null;
	/** Autofill button inside action bar */
	protected static MenuItem fillItMenuItem = null;
	/** Menu for inflating buttons */
	private Menu optionsMenu = null;
	/** Autofill template matching the target URL */
	private Map<String, String> currentTemplate = null;
	private String savedUser = null;
	private String savedEmail = null;
	private String savedPasswd = null;
	private String savedType = null;
	private boolean fillPending = false;
	/** Javascript selected form index */
	private int formIndex = -1;
	/** Javascript selected field index */
	private int fieldIndex = -1;
	/** Keys of the intent extras */
	private Set<String> extraKeys;

	/**
	 * Javascript interface exposed to pages as AndroidFunction; only from API 17 on, where pages
	 * reach the @JavascriptInterface methods alone
	 */
	public JsFillBridge jsBridge;

	/**
	 * Create HashMap with target URL and template properties
	 * 
	 * @return HashMap<String, String>
	 */
	private HashMap<String, String> createEntry(String url, String user,
			String passwd, String type) {
		// Properties missing from a record are stored as null.
		HashMap<String, String> retMap = new HashMap<String, String>();
		retMap.put("url", url);
		retMap.put("user", user);
		retMap.put("passwd", passwd);
		retMap.put("type", type);
		return retMap;
	}

	/**
	 * Parse each autofill template record into the given list
	 */
	private void parseEntries(ArrayList<Map<String, String>> entries) {
		// Any exception, such as a null autofillDocument, is swallowed, so the list holds only the
		// records added before the failure, or none.
		try {
			// Each fi element is one record; its children are matched by name ignoring case, so
			// text nodes between them, named #text, are skipped.
			NodeList nodes = autofillDocument.getDocumentElement().getElementsByTagName("fi");
			for (int i = 0; i < nodes.getLength(); i++) {
				NodeList properties = nodes.item(i).getChildNodes();
				String account_url = null,
						account_user = null,
						account_passwd = null,
						account_type = null;
				for (int j = 0; j < properties.getLength(); j ++)
				{
					Node node = properties.item(j);
					String nodeName = node.getNodeName();
					if (nodeName.equalsIgnoreCase("url"))
						account_url = node.getFirstChild().getNodeValue();
					else if (nodeName.equalsIgnoreCase("user"))
						account_user = node.getFirstChild().getNodeValue();
					else if (nodeName.equalsIgnoreCase("passwd"))
						account_passwd = node.getFirstChild().getNodeValue();
					else if (nodeName.equalsIgnoreCase("type"))
						account_type = node.getFirstChild().getNodeValue();
				}
				HashMap<String, String> item = createEntry(
						account_url, account_user,
						account_passwd, account_type);
				entries.add(item);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fill the selected input element with given value
	 */
	private void fillField(String value) {
		// Both indices are -1 until the page reports a focused field; the value was escaped in
		// onCreate so it stays inside the single-quoted string. With form 0 and field 2 the script
		// sets top.document.forms[0].elements[2].value.
		HashMap<String, Integer> indices = getFieldIndices();
		String js = "javascript: {" +
				"top.document.forms[" + indices.get("fL") + "].elements[" + indices.get("iL") + "].value" +
				" = '" + value + "';" +
				"};";
		// Loading a javascript: address runs the script in the current page instead of navigating.
		webView.loadUrl(js);
	}

	/**
	 * Load autofill saved templates
	 * 
	 * @return ArrayList<Map<String, String>>
	 */
	private ArrayList<Map<String, String>> loadEntries() {
		ArrayList<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		parseEntries(entries);
		return entries;
	}

	/**
	 * Fill user and password fields described by the matched template
	 */
	private void fillCredentials() {
		// user takes precedence over email; with no user and an email of a'b, escapedUser becomes
		// a\'b.
		String lookupType = currentTemplate.get("type"),
				user = extras.getString("user");
		final String email = extras.getString("email");
		final String password = extras.getString("passwd");
		if (user == null) {
			// Backslashes are doubled before quotes are escaped, so the backslash added before a
			// quote is not doubled again.
			if (email != null)
				escapedUser = email.replace("\\", "\\\\").replace("'", "\\'");
		} else
			escapedUser = user.replace("\\", "\\\\").replace("'", "\\'");
		if (password != null)
			escapedPasswd = password.replace("\\", "\\\\").replace("'", "\\'");
		// By default the template's user and passwd values are element ids; type name switches to
		// the first element carrying that name attribute.
		String userFill = "document.getElementById('" + currentTemplate.get("user") + "').value = '" + escapedUser + "';";
		String passwdFill = "document.getElementById('" +
				currentTemplate.get("passwd") + "').value = '" + escapedPasswd + "';";
		if (lookupType.equals("name")) {
			userFill = "document.getElementsByName('" + currentTemplate.get("user") + "')[0].value = '" + escapedUser + "';";
			passwdFill = "document.getElementsByName('" + currentTemplate.get("passwd") + "')[0].value = '" + escapedPasswd + "';";
		}
		// A script is injected only for a value that has been set, so a missing password leaves
		// the page's field untouched.
		if (escapedUser != null)
			webView.loadUrl("javascript: {" + userFill + "};");
		if (escapedPasswd != null)
			webView.loadUrl("javascript: {" + passwdFill + "};");
	}

	/**
	 * Check whether the given page address belongs to the host of the target URL
	 * 
	 * @return boolean
	 */
	private boolean isTargetHost(String url) {
		// Only hosts are compared, ignoring case: a different scheme or path on the same host
		// matches, a subdomain of the target host does not.
		if (url == null)
			return false;
		String host = Uri.parse(url).getHost();
		String targetHost = Uri.parse(targetUrl).getHost();
		return host != null && host.equalsIgnoreCase(targetHost);
	}

	/**
	 * Build Javascript that reports the focused form field to the bridge
	 * 
	 * @return String
	 */
	private String buildCheckScript() {
		// The script visits every text, password, email, number and tel element, adds one focus
		// listener per element that reports its form and field index to the bridge, and marks it
		// with a flag so reruns add no duplicates. It also reports the element already focused, if
		// any.
		StringBuffer htmlScript = new StringBuffer();
		htmlScript.append(
				"javascript: function TPcheck(){ " +
						"\tvar selF = -1; " +
						"\tvar selI = -1; " +
						"   var fL = 0; " +
						"   var iL = 0; " +
						"   for(fL = 0; fL < top.document.forms.length; fL++) { " +
						"\t\tfor(iL = 0; iL < top.document.forms[fL].elements.length; iL++) { " +
						"\t        var el = top.document.forms[fL].elements[iL]; " +
						"\t\t\tif( (el.type == 'text') || (el.type == 'password') || (el.type == 'email') || (el.type == 'number') || (el.type == 'tel') ) { " +
						"\t\t    \tif( !el.hasKeeperEventListener ) { " +
						"\t\t\t\t\tel.addEventListener('focus',(function(a,b){return function(){window.AndroidFunction.setFL(a,b);}})(fL,iL)); " +
						"\t\t            el.hasKeeperEventListener=true; " +
						"\t\t            el.formid = fL; " +
						"\t\t            el.fieldid = iL; " +
						"\t\t            if( el == document.activeElement ){ " +
						"\t\t              selF = fL; " +
						"\t\t              selI = iL; " +
						"\t\t            } " +
						"\t\t          } " +
						"\t\t        } " +
						"\t\t      } " +
						"\t\t    } " +
						"\t\t    if( (selF >= 0) && (selI >= 0) ) " +
						"\t\t    { " +
						"\t\t      window.AndroidFunction.setFL(selF,selI); " +
						"\t\t    } " +
						"\t\t    if ( typeof ( document.activeElement ) == 'undefined' ) { top.document.forms[0].elements[0].blur(); top.document.forms[0].elements[0].focus(); }" +
						"\t\t} " +
						"\t\tTPcheck();" +
						"\t\t");
		return htmlScript.toString();
	}

	/**
	 * Provide Javascript selected form and field index
	 * 
	 * @return HashMap<String, Integer>
	 */
	public HashMap<String, Integer> getFieldIndices()
	{
		// Keys fL and iL are the names fillField reads back.
		HashMap<String, Integer> retMap = new HashMap<String, Integer>();
		retMap.put("fL", formIndex);
		retMap.put("iL", fieldIndex);
		return retMap;
	}

	/**
	 * Go back in the web history if possible
	 */
	@Override
	public void onBackPressed() {
		// Back steps through the page history first and leaves the activity only when there is
		// none.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; it enables the window progress bar driven by
		// setSupportProgress.
		requestWindowFeature((long) Window.FEATURE_PROGRESS);

		setContentView(R.layout.web_view_activity);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		extras = getIntent().getExtras();
		extraKeys = extras.keySet();
		// Each fill item's position in fillItems becomes its menu item id, which
		// onMenuItemSelected uses to find it again.
		for (String key : extraKeys)
		{
			if (!key.equals("url") && !key.equals("mru"))
			{
				String value = extras.getString(key).replace(
						"\\", "\\\\").replace("'", "\\'");
				HashMap<String, String> fillItem = new HashMap<String, String>();
				fillItem.put("key", key);
				fillItem.put("value", value);
				fillItems.add(fillItem);
			}
		}
		if (extras.getString("url") != null)
			targetUrl = extras.getString("url");
		if (extras.getStringArrayList("mru") != null)
			mruList = extras.getStringArrayList("mru");
		final ArrayList<Map<String, String>> entries = loadEntries();
		if (Uri.parse(targetUrl).getScheme() == null) {
			targetUrl = "http://" + targetUrl;
		}
		actionBar.setSubtitle(targetUrl);
		// Substring match on the full address; when several records match, the last one in
		// document order wins.
		for (Map<String, String> e : entries) {
			if (targetUrl.contains(e.get("url")))
				currentTemplate = e; 
		}
		webView = (WebView) findViewById(R.id.webview);
		jsBridge = new JsFillBridge();
		// Below API 17 no bridge is registered, so formIndex and fieldIndex keep -1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webView.addJavascriptInterface(jsBridge, "AndroidFunction");
		final WebSettings settings = webView.getSettings();
		// The WebView keeps no passwords, form data or cached pages of its own.
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		settings.setPluginState(WebSettings.PluginState.ON);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The fill menu is enabled once a page finishes; optionsMenu is set in
				// onCreateOptionsMenu.
				optionsMenu.findItem(R.id.menu_webview_fillit).setEnabled(true);
				// Runs on every finished page on the target host, so redirects and reloads there
				// refill the credentials.
				if (currentTemplate != null && isTargetHost(url))
					fillCredentials();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
				// Any certificate error stops the load with no prompt to proceed.
				handler.cancel();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress can reach 100 several times per page; the listener flag in the script
				// keeps repeats harmless.
				if (progress == 100) {
					webView.loadUrl(buildCheckScript());
				}
				// Window progress runs from 0 to 10000, so a WebView progress of 45 becomes 4500.
				setSupportProgress(progress * 100);
			}
		});
		webView.loadUrl(targetUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.portunes_webview, menu);
		fillItMenuItem = menu.findItem(R.id.menu_webview_fillit);
		SubMenu sm = fillItMenuItem.getSubMenu();
		sm.clear();
		for (int i = 0; i < fillItems.size(); i++)
		{
			HashMap<String, String> fillItem = fillItems.get(i);
			// Menu order follows the key's position in mruList, placing recently used keys first.
			int order = mruList.indexOf(fillItem.get("key"));
			// The password value is never shown; a bracketed label stands in for it in the
			// submenu.
			if (fillItem.get("key").equals("passwd") )
				sm.add(0, i, order, "[" + getResources().getString(R.string.tmpl_text_passwd) + "]");
			else
				sm.add(0, i, order, fillItem.get("value"));
		}
		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		HashMap<String, String> fillItem = null;
		// Ids below the item count are fill entries; any other item, such as home, goes to the
		// default handling.
		if (item.getItemId() < fillItems.size())
			fillItem = fillItems.get(item.getItemId());
		if (fillItem == null) {
			return super.onMenuItemSelected(featureId, item);
		} else {
			// The value goes into the field the page last reported as focused.
			fillField(fillItem.get("value"));
			return true;
		}
	}

	/**
	 * Pages reach only the annotated setFL method; WebView calls it on its JavaScript bridge
	 * thread, not the UI thread.
	 */
	class JsFillBridge
	{
		@JavascriptInterface
		public void setFL(int form, int field)
		{
			formIndex = form;
			fieldIndex = field;
		}
	}
}
