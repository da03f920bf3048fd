/*
 * Shows an editor for one password record, built at runtime from a template in templatesDocument,
 * and saves the record as an XML file. onCreate reads the template id and file name from the
 * intent and loads the password generator settings. When editing, it also copies the stored
 * record's title and notes into templateValues. Only then does addTemplateViews build a title row,
 * one row per template field through createFieldRow, and a note row. Each edit field gets the
 * resource id named "tmpl_" plus its field name, which is how the generate buttons and the save
 * action find the views again.
 */
package com.cyvivik.portunes;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecordEditActivity extends AppBaseActivity 
{	
	/**
	 * Template id read from the "TmplId" extra in onCreate; it selects which template
	 * addTemplateViews draws and is written as the <type> element on save.
	 */
	private String templateId = "0";
	/**
	 * Name of the stored record being edited, or an empty string for a new record; it decides
	 * between the add and edit branches of the save.
	 */
	private String fileName;
	/**
	 * Record looked up by fileName; it stays null for a new record, which makes createFieldRow
	 * skip prefilling.
	 */
	private RecordEntry entry = null;
	/**
	 * Names of the template's "r" fields in display order, filled by addTemplateViews and walked
	 * on save to collect values; addTemplateViews does not add the note row here, so the note is
	 * saved separately.
	 */
	private List<String> fieldNames = new ArrayList<String>();
	/**
	 * Title and note values of the existing record keyed by field name; it stays null for a new
	 * record.
	 */
	private HashMap<String, String> templateValues;
	/**
	 * Character classes and length for the generate buttons; onCreate overwrites them from
	 * preferences.
	 */
	private boolean useUppercase = true, useLowercase = true, useDigits = true, useSymbols = false;
	private int passwordLength = 8;
	
	/**
	* Draw items (imitation of a key-value pairs (aka record) editor) depending on template category, selected by user.
	*/
	private void addTemplateViews(String tid, LinearLayout baseLayout)
	{
		try 
		{
			// Each element named templateIdKey is one template; because the loop condition checks
			// processDocument, it stops after the first template whose id matches tid.
			NodeList records = templatesDocument.getDocumentElement().getElementsByTagName(templateIdKey); 
			boolean processDocument = false;
			for(int i = 0;i < records.getLength() && !processDocument;i++)
			{
				Node record = records.item(i);
				NodeList recordItems = record.getChildNodes();
				String nodeValue = "";
				for(int j = 0;j < recordItems.getLength();j++)
				{
					Node recordItem = recordItems.item(j);
					String nodeName = recordItem.getNodeName();
					// "n" children are skipped.
					if(nodeName.equalsIgnoreCase("n")) {}
					else if(nodeName.equalsIgnoreCase("id"))
					{
						nodeValue = recordItem.getFirstChild().getNodeValue();
						if(nodeValue.equals(tid))
						{
							// Setting the flag here lets the later "r" siblings of this template
							// render, so the id child must come before the fields; "r" children
							// seen before it are ignored.
							processDocument = true;
							int titleId = 0;
							// Template ids start at 1, while templateNames starts at 0, e.g. tid
							// "3" reads templateNames[2]. A non-numeric id throws, and the catch
							// below rethrows it as a RuntimeException.
							int nameIndex = Integer.parseInt(tid) - 1;
							String tmplName = templateNames[nameIndex];
							if(tmplName != "")
								getSupportActionBar().setSubtitle(tmplName);
							LinearLayout titleLayout =  new LinearLayout(RecordEditActivity.this);
							LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							titleLayout.setLayoutParams(titleLayoutParams);
							
							// title icon
							ImageView categoryIcon = new ImageView(RecordEditActivity.this);
							LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							iconParams.setMargins(10, 10, 20, 5);
							categoryIcon.setLayoutParams(iconParams);
							int iconId = PortunesApplication.getCategoryIcon(Integer.parseInt(tid));
							categoryIcon.setImageResource(iconId);
							
							titleLayout.addView(categoryIcon);
							
							// title edit
							EditText titleEditText = new EditText(RecordEditActivity.this);
							ViewGroup.LayoutParams titleTextEditParams = new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							titleEditText.setLayoutParams(titleTextEditParams);
							titleEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
							titleEditText.setGravity(Gravity.CENTER_VERTICAL);
							
							// The title field's id is looked up by the name "tmpl_title" so that
							// the save action can find it as R.id.tmpl_title; 0 is used when no
							// such id resource exists.
							titleId = getResources().getIdentifier("tmpl_title", "id", getApplicationContext().getPackageName());
							if(titleId <= 0)
								titleId = 0;
							titleEditText.setId(titleId);
							titleEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
							titleEditText.setHint(R.string.tmpl_text_title_hint);
							titleEditText.setHintTextColor(getResources().getColor(R.color.tmpl_text_hint));
							titleEditText.setSingleLine(true);
							if(templateValues != null)
								titleEditText.setText(templateValues.get("title"));
							
							titleLayout.addView(titleEditText);
							baseLayout.addView(titleLayout);
							
							// separator
							LinearLayout sep = new LinearLayout(RecordEditActivity.this);
							// Converts 1 dp to pixels for the screen density, e.g. 2 px at density
							// 2.0.
							int sepHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				    				1.0f, getResources().getDisplayMetrics());	
							LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, sepHeight);
							sepParams.setMargins(0, 5, 0, 0);
							sep.setLayoutParams(sepParams);
							// Separator is light grey for the "light" theme and dark grey for any
							// other theme.
							int color = theme.equals("light") 
									    ? Color.rgb(216, 216, 216) : Color.rgb(57, 60, 63);
							sep.setBackgroundColor(color);
							baseLayout.addView(sep);
						}
						else
							processDocument = false;
					}
					else if(nodeName.equalsIgnoreCase("r"))
					{
						if(processDocument)
						{
							// The name is recorded so the save can find this field's EditText by
							// the id "tmpl_" plus the name.
							fieldNames.add(recordItem.getFirstChild().getNodeValue());
							baseLayout.addView(createFieldRow(recordItem.getFirstChild().getNodeValue()));
						}
					}
				}
				// The note row follows the matched template's fields; the flag stays true, so the
				// outer loop ends here.
				if(processDocument)
					baseLayout.addView(createFieldRow("note"));
			}
		}
		catch(Exception exc) {throw new RuntimeException(exc);}
	}
	
	/**
	 * Create a set of widgets for editing a single record item (key-value pair).
	 */
	private RelativeLayout createFieldRow(String label)
	{
		RelativeLayout fieldLayout = new RelativeLayout(RecordEditActivity.this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fieldLayout.setLayoutParams(layoutParams);
		// Label text comes from the string resource "tmpl_text_<label>", e.g. "tmpl_text_email"
		// for "email", or tmpl_text_unknown when none exists.
		int strId = R.string.tmpl_text_unknown;
		int labelStrId = getResources().getIdentifier("tmpl_text_" + label, "string", 
				 getApplicationContext().getPackageName());
		if(labelStrId > 0)
			strId = labelStrId;
		// labelId also anchors the edit field's RIGHT_OF rule below; it is 0 when the id resource
		// is missing.
		int labelId = getResources().getIdentifier("tmpl_" + label + "_label", "id", 
				 getApplicationContext().getPackageName());
		if(labelId <= 0)
			labelId = 0;
		
		TextView labelTextView = new TextView(RecordEditActivity.this);
		// Labels get a fixed width of 100 dp, converted to pixels for the screen density.
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				100.0f, getResources().getDisplayMetrics());		    
		LinearLayout.LayoutParams labelEditTextParams = 
				new LinearLayout.LayoutParams(px, LinearLayout.LayoutParams.WRAP_CONTENT);
		labelTextView.setId(labelId);
		labelTextView.setPadding(10, 12, 0, 10);
		labelTextView.setLayoutParams(labelEditTextParams);
		labelTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
		labelTextView.setTypeface(null, Typeface.BOLD);
		labelTextView.setText(strId);
		fieldLayout.addView(labelTextView);
		
		// generate pass/user button
		if(label.equals("passwd") || label.equals("user"))
		{
			// The password and user rows both give their button the id tmpl_passwd_show; the edit
			// field's LEFT_OF rule resolves against siblings in its own RelativeLayout, so each
			// row finds its own button.
			ImageButton genButton = new ImageButton(RecordEditActivity.this);
			RelativeLayout.LayoutParams genParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			genParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			genParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			genButton.setPadding(5, 5, 5, 5);
			genButton.setLayoutParams(genParams);
			genButton.setId(R.id.tmpl_passwd_show);
			genButton.setBackgroundResource(R.color.selector);

			// fall back to all character classes if none is enabled
			if(!useLowercase && !useUppercase && !useDigits && !useSymbols)
			{
				useLowercase = true;
				useUppercase = true;
				useDigits = true;
				useSymbols = true;
			}			
			if(label.equals("passwd"))
			{
				genButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						// generate password
						String gpass =  PortunesApplication.keyring.
								tpcryptGeneratePassword(passwordLength, useLowercase, useUppercase, useDigits, useSymbols);
						EditText ptmpl = (EditText)findViewById(R.id.tmpl_passwd);
						ptmpl.setText(gpass);
					}				
				}
			);				
			} else if(label.equals("user"))
			{
				genButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						// generate username
						String guser =  PortunesApplication.keyring.
								tpcryptGeneratePassword(passwordLength, useLowercase, useUppercase, useDigits, useSymbols);
						EditText utmpl = (EditText)findViewById(R.id.tmpl_user);
						utmpl.setText(guser);
					}				
				}
			);						
			}
			
			int resId = theme.equals("light")
						    	? R.drawable.action_gen_pass_light :
								R.drawable.action_gen_pass_dark;
			genButton.setImageResource(resId);
			genButton.setContentDescription("Generate");
			fieldLayout.addView(genButton);
		}
		
		// The edit field's id is the resource "tmpl_<label>"; the save and the generate buttons
		// find it by this id. It is 0 when no such resource exists.
		int resId = getResources().getIdentifier("tmpl_" + label, "id", 
				 getApplicationContext().getPackageName());
		if(resId <= 0)
			resId = 0;

		EditText tmplEditText = new EditText(RecordEditActivity.this);
		RelativeLayout.LayoutParams tmplEditTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tmplEditTextParams.addRule(RelativeLayout.RIGHT_OF, labelId);
		if(label.equals("passwd") || label.equals("user"))
			tmplEditTextParams.addRule(RelativeLayout.LEFT_OF, R.id.tmpl_passwd_show);
		tmplEditText.setLayoutParams(tmplEditTextParams);
		
		// setup template edit field additional behaviour depending on the data field type
		// content type
		ArrayList<String> decimals = new ArrayList<String>();
		decimals.add("pin");
		decimals.add("bnum");
		decimals.add("cnum");
		decimals.add("snum");
		if(decimals.contains(label))
			tmplEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		else if(label.equals("email"))
			tmplEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		else if(label.equals("passwd"))
		{
			tmplEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); 			
		}
		else if(label.equals("url"))
			tmplEditText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		else if(label.equals("phone") || label.equals("mobile") || label.equals("expire"))
			tmplEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		else if(!label.equals("user"))
			tmplEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		// single line except for notes
		if(label.equals("note"))
			tmplEditText.setSingleLine(false);
		else
			tmplEditText.setSingleLine(true);
		tmplEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
		tmplEditText.setId(resId);
		tmplEditText.setHint(R.string.tmpl_text_hint);
		tmplEditText.setHintTextColor(getResources().getColor(R.color.tmpl_text_hint));
		// Prefills only when editing; onCreate fills templateValues whenever it sets entry.
		if(entry != null && templateValues.get(label) != null)
			tmplEditText.setText(templateValues.get(label));		
		fieldLayout.addView(tmplEditText);
		
		return fieldLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tmpl_base);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		LinearLayout baseLayout = (LinearLayout)findViewById(R.id.tmpl_base);

		// Both extras must be present, with Filename empty for a new record, because
		// fileName.trim() below runs on the value.
		templateId = getIntent().getExtras().getString("TmplId");
		fileName = getIntent().getExtras().getString("Filename");
		
		// password generator settings
		useUppercase = prefs.getBoolean("passwd_gen_big", true);
		useLowercase = prefs.getBoolean("passwd_gen_small", true);
		useDigits = prefs.getBoolean("passwd_gen_numeric", true);
		useSymbols = prefs.getBoolean("passwd_gen_spec", false);
		// Length is stored as a string preference with default "8"; a non-numeric value makes
		// Integer.parseInt throw here.
		passwordLength = Integer.parseInt(prefs.getString("passwd_gen_length", "8"));
		
		// load record fields, if any
		if(!fileName.trim().equals(""))
		{
			templates = RecordRepository.getRecordMap(getApplicationContext());
			// Looks up the stored record in the map keyed by file name.
			entry = templates.get(fileName);
			templateValues = new HashMap<String, String>();
			templateValues.put("title", entry.title);
			for(HashMap<String, String> note : entry.notes)
			{
	  	  		// Each note map is taken as one key/value pair: only its first key is read.
	  	  		String nkey = note.keySet().toArray()[0].toString();
	  	  		String nval = note.get(nkey);
	  	  		templateValues.put(nkey, nval);
			}
		}

		// Must run after templateValues is filled, because each row is prefilled as it is built.
		addTemplateViews(templateId, baseLayout);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.portunes_edit, menu);
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch(item.getItemId())
		{
			case R.id.menu_save: 
				// The title field is found by the id tmpl_title, which addTemplateViews assigned.
				EditText titleEText = (EditText)findViewById(R.id.tmpl_title); 
				if(titleEText.getText().length() == 0)
				{
					PortunesApplication.showAlertDialog(RecordEditActivity.this,
							R.string.err_add_item_title, R.string.err_add_item_title_empty_text);
					result = false;
					return result;
				}
				
				String title = titleEText.getText().toString();
				// Passes the title together with the record's own trimmed file name, which is
				// empty for a new record.
				if(!PortunesApplication.isTitleUnique(getApplicationContext(), title, fileName.trim()))
				{
					PortunesApplication.showAlertDialog(RecordEditActivity.this, 
							R.string.err_add_item_title, R.string.err_add_item_title_duplicity);
					result = false;
					return result;
				}
				try
				{
					// create the document
					Document xmlDocument = PortunesApplication.createDocument();
					Element mainElement = xmlDocument.createElement("item");
					xmlDocument.appendChild(mainElement);
					// type (template) id
					Element typeElement = xmlDocument.createElement("type");
					typeElement.setTextContent(templateId);
					mainElement.appendChild(typeElement);
					// item title
					Element titleElement = xmlDocument.createElement("title");
					titleElement.setTextContent(titleEText.getText().toString());
					mainElement.appendChild(titleElement);	
					// fields
					for(int i = 0;i < fieldNames.size();i++)
					{
						String name = fieldNames.get(i);
						int nameId = getResources().getIdentifier("tmpl_" + name, "id", 
								getApplicationContext().getPackageName());
						// Fields whose "tmpl_" plus name id is not a resource are skipped, as are
						// fields left empty.
						if(nameId > 0)
						{
							EditText valueEText = (EditText) findViewById(nameId);
							if(valueEText.getText().length() > 0)
							{
								Element newElement = xmlDocument.createElement(name);
								newElement.setTextContent(valueEText.getText().toString());
								mainElement.appendChild(newElement);
							}
						}
					}
					// add notes for record, if any
					EditText noteEditText = (EditText)findViewById(R.id.tmpl_note);
					if(noteEditText.getText().length() > 0)
					{
						Element noteElement = xmlDocument.createElement("note");
						// The note text goes into a CDATA section instead of plain text content.
						noteElement.appendChild(xmlDocument.createCDATASection(noteEditText.getText().toString()));
						mainElement.appendChild(noteElement);
					}
					// save the document
					String privateFileName;
					boolean saveOK;
					if(fileName.trim().equals("")) // add
					{
						// A new record is saved under a freshly generated file name.
						privateFileName = PortunesApplication.generateRecordFileName(getApplicationContext());
						saveOK = PortunesApplication.saveXmlDocument(getApplicationContext(),
								xmlDocument, privateFileName);
					} else	// edit
					{
						// An edit writes a new versioned file, e.g. version "2" gives
						// "<fileName>.v3"; the old file is retired only after the new one was
						// saved.
						privateFileName = fileName + ".v" + String.valueOf(Integer.parseInt(entry.version) + 1);
						saveOK = PortunesApplication.saveXmlDocument(getApplicationContext(), xmlDocument, privateFileName);
						if(saveOK)
							PortunesApplication.retireEntryFile(getApplicationContext(), fileName, remoteSyncProvider, true);						
					}
					// clear cache, if any
					if(saveOK)
					{
						// After a successful save the repository cache is cleared and
						// PortunesActivity is started; FLAG_ACTIVITY_CLEAR_TOP removes activities
						// above an existing instance of it from the stack.
						RecordRepository.clearCache();
						Intent intent = new Intent(this, PortunesActivity.class); 
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent); 
					}
				} catch (IOException e) 
				{
					PortunesApplication.showAlertDialog(RecordEditActivity.this,
							R.string.err_add_item_title, R.string.err_add_item_write_error);					
				}
			break;
		}
		// result stays false on every path that reaches this line, so each item, including save
		// after its work, is passed to the superclass; only the two validation failures return
		// false without it.
		return !result ? super.onOptionsItemSelected(item) : result;
	}	
}
