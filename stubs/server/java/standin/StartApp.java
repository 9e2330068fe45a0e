/*
 * main() runs run() through JUnitCore, prints failure traces and exits with 1 on failure. run()
 * waits for the categories list to fill, then prints its rows and the lives.
 */
package standin;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.home.HomeScreen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README.md): runs the app on its host here, Robolectric, with the
 * stand-in servers, from the launcher activity to the home screen, and prints what the home screen
 * shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		org.junit.runner.Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		HomeScreen home = AndroidHost.launch();
		ListView list = (ListView) home.findViewById(R.id.lv_categories_menu);
		AndroidHost.waitFor(() -> list != null && list.getAdapter() != null && !list.getAdapter().isEmpty(),
				"the categories list");
		System.out.println("Home screen: " + ((TextView) home.findViewById(R.id.lbl_choose_categories)).getText());
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.tv_category_name)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.tv_category_percentage)).getText());
		}
		System.out.println("Lives: " + ((TextView) home.findViewById(R.id.tv_lives)).getText());
	}
}
