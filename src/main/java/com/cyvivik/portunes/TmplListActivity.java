/*
 * Lists the templates defined in the shared templates document and starts a new record from the
 * one tapped. onResume rebuilds the list each time. loadTemplates walks the template elements, and
 * buildTemplateMap turns each one into a name/id map that TemplateAdapter binds to the two text
 * views of a row. A tap opens RecordEditActivity with that template's id and an empty filename.
 */
package com.cyvivik.portunes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Template List Activity
 *
 */
public class TmplListActivity extends AppBaseActivity {
	protected String subtitle = null;
	
	/**************************** 
	 * INTERNAL/PRIVATE METHODS
	 ****************************/

	/**
	 * Extracts the template names & ids from the templates document
	 * @param list receives one map per template
	 */
	private void loadTemplates(ArrayList<Map<String,String>> list) {
		// Any exception ends the scan silently, leaving the templates already added in the list.
		try {
			Element root = templatesDocument.getDocumentElement();
			NodeList templatesNodes = root.getElementsByTagName(templateIdKey);
			for (int i = 0; i < templatesNodes.getLength(); i++) {
				NodeList properties = templatesNodes.item(i).getChildNodes();

				// Reset for each template; a template with no n or id element passes null on to
				// buildTemplateMap.
				String name = null;
				String id = null;
				for (int j = 0; j < properties.getLength(); j++) {
					Node property = properties.item(j);
					String nodeName = property.getNodeName();
					if (nodeName.equalsIgnoreCase("n"))
						name = property.getFirstChild().getNodeValue();
					else if(nodeName.equalsIgnoreCase("id"))
						id = property.getFirstChild().getNodeValue();
				}
				list.add(buildTemplateMap(name, id));
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Helper method for template creation
	 * @param name
	 * @param id
	 * @return map with the template's name and id
	 */
	private HashMap<String, String> buildTemplateMap(String name, String id) {
		HashMap<String, String> template = new HashMap<String, String>();
		
		// id must be a decimal string starting from 1; id 3 reads templateNames[2]. A null or
		// non-numeric id throws, and loadTemplates catches that and stops the scan.
		int index = Integer.parseInt(id) - 1;
		String templateTitle = templateNames[index];
		
		// An empty templateNames entry falls back to the name taken from the document.
		if (!templateTitle.equals(""))
			template.put("name", templateTitle);
		else
			template.put("name", name);
		
		template.put("id", id);
		return template;
	}
	
	/**
	 * Creates the list of templates
	 * @return ArrayList<Map<String, String>> list
	 */
	private ArrayList<Map<String, String>> createTemplateList() {
		ArrayList<Map<String, String>> templateList = new ArrayList<Map<String, String>>();
		loadTemplates(templateList);
		return templateList;
	}
	
	/****************************** 
	 * INTERNAL/PRIVATE METHODS END
	 ******************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.list_templates);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(R.string.new_subtitle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ListView list = (ListView) findViewById(R.id.list_templates);
		// Built afresh on each resume; the click listener reads this same list, so each position
		// maps straight to its row.
		final ArrayList<Map<String, String>> templateList = createTemplateList();
		String[] from = new String[] {"name", "id"};
		
		int[] to = new int[] {R.id.tmpl_label, R.id.tmpl_desc};
		
		ListAdapter adapter = new TemplateAdapter(
				this,
				templateList,
				R.layout.list_item_img_name,
				from,
				to);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, String> tmpl = templateList.get(position);
				Intent intent = new Intent(getApplicationContext(), RecordEditActivity.class);
				intent.putExtra("TmplId", tmpl.get("id"));
				// Unlike the edit action in RecordShowActivity, which passes the record's
				// filename, this passes an empty one.
				intent.putExtra("Filename", "");
				startActivity(intent);
			}
		});
	}
}
