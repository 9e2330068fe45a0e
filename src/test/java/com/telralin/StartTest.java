/*
 * Checks what a fresh launch shows once the server's categories arrive: the name and percentage on
 * each top-level category row, the lives count, and the image stored for a sub-category.
 */
package com.telralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralin.home.HomeScreen;
import com.telralin.sqlite.DataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheServedTopLevelCategoriesAndLives() {
		HomeScreen home = AndroidHost.launch();
		ListView list = (ListView) home.findViewById(R.id.lv_categories_menu);
		// The list fills only after the categories load, so the adapter is awaited before any row
		// is read.
		AndroidHost.waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty(), "the categories");

		ListAdapter adapter = list.getAdapter();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built from the adapter instead of being read off the screen, so every row
			// is checked, even one that is not laid out.
			View row = adapter.getView(i, null, list);
			shown.append(((TextView) row.findViewById(R.id.tv_category_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.tv_category_percentage)).getText()).append(';');
		}
		assertEquals("Animals 0%;Fruits 0%;Transport 0%;", shown.toString());
		assertEquals("5", ((TextView) home.findViewById(R.id.tv_lives)).getText().toString());
		// a sub-category is stored with its own image, not its parent's
		assertTrue(DataBaseHelper.getInstance(home).getCategory("5").getImage().endsWith("pictures/501"));
	}
}
