package com.cyvivik.portunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;

public class KeyringJobsTest extends AppTestBase {

	@Test
	public void firstRunListsTheProviders() {
		start(LockActivity.class, new Intent(Intent.ACTION_MAIN));
		InitCloudActivity screen = follow(InitCloudActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list_providers);
		assertEquals(3, list.getAdapter().getCount());
		View dropbox = list.getAdapter().getView(2, null, list);
		assertEquals("Dropbox", ((TextView) dropbox.findViewById(R.id.init_cloud_activity_item_text1)).getText().toString());
		ImageView icon = (ImageView) dropbox.findViewById(R.id.init_cloud_activity_item_icon);
		assertEquals(R.drawable.icon_dropbox, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void masterPasswordCreatesTheKeyringAndOpensTheList() {
		PortunesActivity main = firstRun("secret");
		assertTrue(app.getFileStreamPath("keyring.v1").exists());
		assertTrue(PortunesApplication.isUnlocked());
	}
}
