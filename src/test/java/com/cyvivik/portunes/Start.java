/*
 * Launches the activity that the package manager names as the launcher entry, then keeps building
 * each activity that the one before it started, so the screen printed is the last one reached. It
 * then walks that screen's content view with print, which writes every visible text to standard
 * output, one line per view group.
 */
package com.cyvivik.portunes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: launches the app's launcher activity under Robolectric, as Android's launcher does,
 * and prints the screen it lands on with what that screen lists.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		// Each setup() may start another activity. For example, a launcher screen that forwards to
		// a lock screen gives one pass here, and the loop ends once nothing new has been started.
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			screen = Robolectric.buildActivity(
					(Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
		View root = screen.findViewById(android.R.id.content);
		print(root);
	}

	/**
	 * List rows are built through the adapter's getView, so rows that are not laid out still
	 * print. Inside any other group, the plain text children are joined into one line with two
	 * spaces between them. Nested groups are printed first, and that line comes after them.
	 */
	private static void print(View view) {
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				print(list.getAdapter().getView(i, null, list));
		} else if (view instanceof ViewGroup) {
			StringBuilder line = new StringBuilder();
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				// EditText is a TextView, so it is excluded here and printed through the recursive
				// call, which prints its text only when it is not empty.
				if (child instanceof TextView && !(child instanceof android.widget.EditText))
					line.append(((TextView) child).getText()).append("  ");
				else
					print(child);
			}
			if (line.toString().trim().length() > 0)
				System.out.println("  " + line.toString().trim());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
	}
}
