/*
 * Shows one stored record read-only. onResume looks up the record by the filename passed in the
 * intent and finds the ordered field names of its template in the shared templates document. It
 * then has populateRecord build a title row followed by one label/value row per present field,
 * each made by createFieldView. While these rows are built, copyText collects a plain-text form of
 * the record, which the menu later copies, mails or texts. Preferences read in onCreate decide
 * whether passwords are masked behind a toggle, whether a long press copies a value, and whether
 * values become links.
 */
package com.cyvivik.portunes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecordShowActivity extends AppBaseActivity {
	/**
	 * Assigned in onResume only after the record views are built; the long-press listeners and the
	 * copy menu item read it when they fire.
	 */
	private ClipboardManager clipboard = null;
	/**
	 * These three flags are read from preferences in onCreate and must be set before
	 * populateRecord runs, since createFieldView checks them while building each row.
	 */
	protected boolean showPassword = false;
	protected boolean tapToCopy = false;
	protected boolean linkify = false;
	/**
	 * Reset to the title line by populateRecord, then extended by one "label: value" line per row
	 * in createFieldView; it stays null until a record has been shown.
	 */
	private String copyText;
	private String recordFilename;
	private ActionBar actionBar;
	private RecordEntry record;
	/**
	 * Set by loadFieldNames from a template's n element and used as the subtitle only when
	 * templateNames holds an empty entry for this type.
	 */
	private String templateName = "";
	/**
	 * Holds the title plus the first key of each note map, filled in onResume.
	 */
	private HashMap<String, String> fieldValues;
	
	/** 
	 * Method that creates the label and value TextView elements based on Template fields
	 */
	private RelativeLayout createFieldView(final String key, String value, final HashMap<String, String> values) {
		// Fixed 36 dp label height converted to pixels for this screen; at a density of 2.0 it
		// becomes 72 px.
		final int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
		
		RelativeLayout mainLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(lp);
		
		// Get string resource by name
		int textId = getResources().getIdentifier("tmpl_text_" + key, "string", getApplicationContext().getPackageName());
		// A key with no tmpl_text_<key> string makes getIdentifier return 0, so that row gets the
		// generic unknown label.
		if (textId <= 0) textId = R.string.tmpl_text_unknown;
		
		// The label's id lets the value view sit to its right through RIGHT_OF; a key with no
		// tmpl_<key>_label id leaves the label with id 0.
		int labelId = getResources().getIdentifier("tmpl_" + key + "_label", "id", getApplicationContext().getPackageName());
		if (labelId <= 0) labelId = 0;
		
		// Appends this row to the text started by populateRecord; for example, a user row holding
		// jo adds the user label, ": jo" and a newline.
		copyText += getText(textId).toString() + ": " + value + "\n";
		
		TextView tv = new TextView(this);
		// The label column is a fixed 100 dp wide, so longer labels wrap inside it.
		int textWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		lp = new RelativeLayout.LayoutParams(textWidth, height);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		tv.setId(labelId);
		tv.setLayoutParams(lp);
		tv.setPadding(10, 10, 10, 10);
		tv.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		tv.setSingleLine(false);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setText(getText(textId).toString());
		mainLayout.addView(tv);
		
		// If we handle login, then add login image to url.
		if (key.equals("url") && (values.get("user") != null || values.get("email") != null || values.get("passwd") != null || values.get("pin") != null)) {
			// The login button appears only on the url row, and only when at least one of user,
			// email, passwd or pin is present, since those are the values it passes on.
			ImageButton ib = new ImageButton(this);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			ib.setPadding(5, 5, 5, 5);
			ib.setLayoutParams(lp);
			// The value view's LEFT_OF rule refers to this id, which keeps the value text clear of
			// the button.
			ib.setId(R.id.tmpl_url_image);
			ib.setBackgroundResource(R.color.selector);
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the url and whichever credential fields are present to
					// WebViewActivity; absent fields are left out of the bundle rather than sent
					// as null.
					Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
					Bundle b = new Bundle();
					if (values.get("url") != null)
						b.putString("url", values.get("url"));
					if (values.get("user") != null)
						b.putString("user", values.get("user"));
					if (values.get("email") != null)
						b.putString("email", values.get("email"));
					if (values.get("passwd") != null)
						b.putString("passwd", values.get("passwd"));
					if (values.get("pin") != null)
						b.putString("pin", values.get("pin"));
					
					// The mru list always names the same four fields in this fixed order,
					// whichever of them the record actually has.
					ArrayList<String> mruFields = new ArrayList<String>();
					mruFields.add(0, "user");
					mruFields.add(1, "email");
					mruFields.add(2, "passwd");
					mruFields.add(3, "pin");
					b.putStringArrayList("mru", mruFields);
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			// Any theme value other than light selects the dark icon.
			if (theme.equals("light"))
				ib.setImageResource(R.drawable.action_web_login_light);
			else
				ib.setImageResource(R.drawable.action_web_login_dark);
			ib.setContentDescription("Login");
			mainLayout.addView(ib);
		}
		
		// If we handle password, then add show/hide image to passwd.
		if (key.equals("passwd") && showPassword == false) {
			// The show/hide button exists only while passwords are masked by preference; with
			// show_password on, the value is drawn as plain text and no button is added.
			ImageButton ib = new ImageButton(this);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			ib.setPadding(5, 5, 5, 5);
			ib.setLayoutParams(lp);
			ib.setId(R.id.tmpl_passwd_show);
			ib.setBackgroundResource(R.color.selector);
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// This lookup finds the value view only if getIdentifier resolved tmpl_passwd
					// when the value view was given its id.
					TextView et = (TextView) findViewById(R.id.tmpl_passwd);
					// A null transformation method counts as SingleLine, meaning the text is
					// currently visible.
					String transformationName = "SingleLine";
					TransformationMethod tm = et.getTransformationMethod();
					ImageButton ib = (ImageButton) findViewById(R.id.tmpl_passwd_show);
					if (tm != null)
						transformationName = tm.toString();
					// Toggle trace: the row starts masked by PasswordTransformationMethod, so the
					// first tap takes the else branch, reveals the text and shows the hide icon;
					// the next tap finds SingleLine in the name, masks the text again and shows
					// the show icon.
					if (transformationName.contains("SingleLine")) {
						if (theme.equals("light"))
							ib.setImageResource(R.drawable.action_show_password_light);
						else
							ib.setImageResource(R.drawable.action_show_password_dark);
						et.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					else {
						if (theme.equals("light"))
							ib.setImageResource(R.drawable.action_hide_password_light);
						else
							ib.setImageResource(R.drawable.action_hide_password_dark);
						et.setTransformationMethod(SingleLineTransformationMethod.getInstance());
					}	
				}
			});
			if (theme.equals("light"))
				ib.setImageResource(R.drawable.action_show_password_light);
			else
				ib.setImageResource(R.drawable.action_show_password_dark);
			ib.setContentDescription("Show");
			mainLayout.addView(ib);
		}
		
		// Get identifier by name
		int valueId = getResources().getIdentifier("tmpl_" + key, "id", getApplicationContext().getPackageName());
		if (valueId <= 0) valueId = 0;
		
		// The value view fills the rest of the row, to the right of the label and, on url and
		// masked passwd rows, to the left of the button whose id it names.
		TextView ev = new TextView(this);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, labelId);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		if (key.equals("url")) {
			lp.addRule(RelativeLayout.LEFT_OF, R.id.tmpl_url_image);
		}
		if (key.equals("passwd") && showPassword == false) {
			lp.addRule(RelativeLayout.LEFT_OF, R.id.tmpl_passwd_show);
			// This input type is replaced below. Masking comes from the transformation method set
			// after the text.
			ev.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		
		ev.setPadding(10, 10, 10, 10);
		ev.setLayoutParams(lp);
		ev.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		ev.setSingleLine(false);
		// The resolved tmpl_<key> id is how the long-press listener and the password toggle find
		// this view again with findViewById.
		ev.setId(valueId);
		ev.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		ev.setGravity(Gravity.CENTER_VERTICAL);
		ev.setText(value);
		// The mask is applied after setText and changes only what is drawn, so getText still
		// returns the real password to the copy listener.
		if (key.equals("passwd") && showPassword == false)
			ev.setTransformationMethod(PasswordTransformationMethod.getInstance());		

		// A long press copies the view's text to the clipboard, flashes the text white for 100 ms,
		// then restores the colors captured here at build time.
		if (tapToCopy) {
			final int valueViewId = valueId;
			final ColorStateList textColors = ev.getTextColors();
			ev.setBackgroundResource(R.color.selector);
			ev.setOnLongClickListener(new OnLongClickListener() {
			    @Override
			    public boolean onLongClick(View v) {
			    	final TextView et = (TextView) findViewById(valueViewId);
		    		clipboard.setText(et.getText().toString());
		    		
			    	et.setTextColor(Color.WHITE);
			    	et.postDelayed(new Runnable() {
			    	     public void run() {
			    	        et.setTextColor(textColors);
			    	     }
			    	}, 100);
			    	
			    	Toast.makeText(getApplicationContext(), R.string.show_to_clipboard, Toast.LENGTH_SHORT).show();
			    	
			    	return true;
			    }
			});
		}
		
		// Only url, email, phone and mobile rows become links, each with its matching pattern;
		// every other key stays plain text.
		if (linkify) {
			if (key.equals("url"))
				Linkify.addLinks(ev, Linkify.WEB_URLS);
			else if (key.equals("email"))
				Linkify.addLinks(ev, Linkify.EMAIL_ADDRESSES);
			else if (key.equals("phone") || key.equals("mobile"))
				Linkify.addLinks(ev, Linkify.PHONE_NUMBERS);
			else if (key.equals("addr")) {
				// addresses are not linkified
			}
		}
		
		mainLayout.addView(ev);
		
		return mainLayout;
	}
	
	/**
	 * Method to print out values for the specified record
	 * The title row is generated first, then a label and value view
	 * for each of the given template fields
	 * @param rec record object
	 * @param mainLayout
	 * @param fields
	 */
	private void populateRecord(RecordEntry rec, LinearLayout mainLayout, ArrayList<String> fields) {
		// Title row: a category icon chosen by the record's type number, then the title on one
		// marquee line.
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	
		ImageView imgView = new ImageView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 10, 20, 5);
		imgView.setLayoutParams(lp);
		// rec.type must be a decimal number, or parseInt throws.
		imgView.setImageResource(PortunesApplication.getCategoryIcon(Integer.parseInt(rec.type)));
		ll.addView(imgView);
	
		TextView titleView = new TextView(this);
		titleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleView.setText(rec.title);
		// This id also marks the views as built; onResume checks for it so the record is not laid
		// out twice.
		titleView.setId(R.id.tmpl_title);
		
		if (tapToCopy) {
			final ColorStateList textColors = titleView.getTextColors();
			titleView.setBackgroundResource(R.color.selector);
			titleView.setOnLongClickListener(new OnLongClickListener() {
			    @Override
			    public boolean onLongClick(View v) {
			    	final TextView et = (TextView) findViewById(R.id.tmpl_title);
		    		clipboard.setText(et.getText().toString());

			    	et.setTextColor(Color.WHITE);
			    	et.postDelayed(new Runnable() {
			    	     public void run() {
			    	        et.setTextColor(textColors);
			    	     }
			    	}, 100);
			    	
			    	Toast.makeText(getApplicationContext(), R.string.show_to_clipboard, Toast.LENGTH_SHORT).show();

			    	return true;
			    }
			});
		}
		ll.addView(titleView);

		mainLayout.addView(ll);
		
		// Starts copyText afresh with the title line; the createFieldView calls below append to
		// it, so this assignment must come before them.
		copyText = getString(R.string.tmpl_text_title) + ": " + rec.title + "\n";
		
		LinearLayout divider = new LinearLayout(this);
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		lp.setMargins(0, 5, 0, 0);
		divider.setLayoutParams(lp);
		
		if (theme.equals("light"))
			divider.setBackgroundColor(Color.rgb(216, 216, 216));
		else
			divider.setBackgroundColor(Color.rgb(57, 60, 63));
		
		mainLayout.addView(divider);
		
		// Print out values
		Iterator<HashMap<String,String>> iter = rec.notes.iterator();
		// Merges every note map into one lookup; where two maps share a key, the later map wins.
		HashMap<String, String> fieldValues = new HashMap<String, String>();
		while (iter.hasNext()) {
		    fieldValues.putAll(iter.next());
		}
		
		// Rows follow the template's field order; fields the record lacks are skipped, so no empty
		// rows or extra dividers appear.
		for (String field : fields) {
			String val = fieldValues.get(field);
			if (val == null)
				continue;
			mainLayout.addView(createFieldView(field, fieldValues.get(field), fieldValues));
			mainLayout.addView(createDivider());
		}
		// If notes exists, print it out
		if (fieldValues.get("note") != null) {
			// The note row is placed after all template fields and gets no divider after it.
			mainLayout.addView(createFieldView("note", fieldValues.get("note"), fieldValues));
		}
	}
	
	/**
	 * Extracts names of fields from Template file
	 * @return ArrayList<String>
	 */
	private ArrayList<String> loadFieldNames(String id) {
		// Template elements are scanned in document order. Inside each, id sets found, n is stored
		// in templateName, and r entries are collected only while found is true, so an id must
		// come before its r elements. The outer loop stops after the template whose id matched.
		ArrayList<String> names = new ArrayList<String>();
		try {
			Element root = templatesDocument.getDocumentElement();
			NodeList templates = root.getElementsByTagName(templateIdKey);
			boolean found = false;
			for (int i = 0; i < templates.getLength() && !found; i++) {
				Node template = templates.item(i);
				NodeList properties = template.getChildNodes();
				for (int j = 0; j < properties.getLength(); j++) {
					Node property = properties.item(j);
					String name = property.getNodeName();
					if (name.equalsIgnoreCase("id")) {
						if (property.getFirstChild().getNodeValue().equals(id))
							found = true;
						else
							found = false;
					}
					else if (name.equals("n")) {
						templateName = property.getFirstChild().getNodeValue();
					}
					else if (name.equals("r") && found) {
						names.add(property.getFirstChild().getNodeValue());
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure, such as a property with no text child, finishes the activity; the names
			// collected so far are still returned.
			finish();
		}
		return names;
	}
	
	/**
	 * CREATES DIVIDER
	 * @return LinearLayout
	 */
	private LinearLayout createDivider() {
		// Same 1 dp themed line as the divider under the title, but without its top margin.
		LinearLayout divider = new LinearLayout(this);
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
		if (theme.equals("light"))
			divider.setBackgroundColor(Color.rgb(216, 216, 216));
		else
			divider.setBackgroundColor(Color.rgb(57, 60, 63));
		return divider;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.tmpl_base);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Read only on creation, so a changed preference applies to activities created afterwards.
		showPassword = prefs.getBoolean("show_password", false);
		tapToCopy = prefs.getBoolean("tap_to_copy", false);
		linkify = prefs.getBoolean("linkify", false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.portunes_show, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_copy_to_clipboard:
			// copyText is null until a record has been populated, so copying is skipped before
			// then.
			if (copyText != null) {
				clipboard.setText(copyText);
				Toast.makeText(getApplicationContext(), R.string.show_to_clipboard, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_send_via_mail:
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_SUBJECT, record.title);
			i.putExtra(Intent.EXTRA_TEXT, copyText);
			startActivity(Intent.createChooser(i, getString(R.string.menu_send_via_mail_intent_title)));
			break;
		case R.id.menu_send_via_sms:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("sms:"));
			intent.setType("vnd.android-dir/mms-sms");
			intent.putExtra("sms_body", copyText); 
			startActivity(Intent.createChooser(intent, getString(R.string.menu_send_via_sms_intent_title)));
			break;
		case R.id.menu_edit:
			Intent editIntent = new Intent(getApplicationContext(), RecordEditActivity.class);
			// Passes the template id and this record's filename; TmplListActivity passes an empty
			// filename when starting a new record.
			editIntent.putExtra("TmplId", record.type);
			editIntent.putExtra("Filename", recordFilename);
			startActivity(editIntent);
			break;
		case R.id.menu_delete:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete_title)
			   .setMessage(R.string.delete_query)
			   .setCancelable(false)
			   .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // Only when retiring the file succeeds is the repository cache cleared and
					   // the main activity brought forward with CLEAR_TOP, which drops this screen
					   // from the stack; on failure the dialog simply closes.
					   if (PortunesApplication.retireEntryFile(RecordShowActivity.this, recordFilename, remoteSyncProvider, false)) {
						   RecordRepository.clearCache();
						   Toast.makeText(getApplicationContext(), R.string.delete_successfully, Toast.LENGTH_SHORT).show();
						   
						   Intent mainIntent = new Intent(RecordShowActivity.this, PortunesActivity.class);
						   mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						   startActivity(mainIntent);
					   }				    	   
				   }
			   })
			   .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   dialog.cancel();
				   }
			   });
			builder.create().show();
			break;
		default:
			break;
		}
		
		// Every item, handled here or not, is still passed to the base class, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Without a keyring the record is not loaded; the lock screen is launched instead.
		if (PortunesApplication.keyring == null) {
			PortunesApplication.launchLockScreen(getApplicationContext());
		} else if (findViewById(R.id.tmpl_title) == null) {
			Intent intent = getIntent();
			Bundle b = intent.getExtras();
			recordFilename = b.getString("recordFilename");
			
			templates = RecordRepository.getRecordMap(getApplicationContext());
			record = templates.get(recordFilename);
			
			fieldValues = new HashMap<String, String>();
			fieldValues.put("title", record.title);
			
			for (HashMap<String, String> note : record.notes) {
				// Each note map is treated as holding a single field, and only its first key is
				// read.
				String field = note.keySet().toArray()[0].toString();
				String value = note.get(field);
				fieldValues.put(field, value);
			}
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.tmpl_base);
			
			ArrayList<String> fields = loadFieldNames(record.type);
			
			// Template ids start at 1, so type 1 reads templateNames[0]; an empty entry there
			// falls back to the name read from the templates document.
			int index = Integer.parseInt(record.type) - 1;
			String templateTitle = templateNames[index];
			
			if (!templateTitle.equals(""))
				actionBar.setSubtitle(templateTitle);
			else
				actionBar.setSubtitle(templateName);
			populateRecord(record, mainLayout, fields);
			// Obtained after the views exist; the listeners read it only when a long press happens
			// later.
			clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		}
	}
}
