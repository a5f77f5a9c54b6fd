/*
 * Drives the best-network priority list editor from the best-network settings screen: a seeded
 * list is shown, rows are added, edited, removed and dragged into a new order, and the order is
 * stored when the editor finishes. rows reads rows straight from the adapter, edit and select
 * drive the row dialog, and drag replays a finger's touch events on the list. The settings screen
 * is paused and resumed at the end so its summary reloads the stored list.
 */
package org.belbevio.WifiManager.best;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belbevio.WifiManager.R;
import org.belbevio.WifiManager.WifiHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BestNetworkPriorityListTest {
	@Before
	public void freshProcess() {
		WifiHost.freshProcess();
	}

	/** Each row as shown: "SSID / level", the add row by its text. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh through getView; a row without a level field is the add row
			// and is read as a plain TextView.
			View row = list.getAdapter().getView(i, null, list);
			TextView level = (TextView) row.findViewById(R.id.priority_network_list_item_level);
			rows.add(level == null ? ((TextView) row).getText().toString()
					: ((TextView) row.findViewById(R.id.priority_network_list_item_ssid)).getText() + " / "
							+ level.getText());
		}
		return rows;
	}

	/** Taps a row, picks an SSID and a level in the edit dialog, and presses a button. */
	private static void edit(ListView list, int position, String ssid, int level, int button) {
		list.performItemClick(null, position, position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		select((Spinner) dialog.findViewById(R.id.priority_network_list_item_ssid), ssid);
		// The level spinner lists entries such as "-80 dBm", so the number is formatted to match.
		select((Spinner) dialog.findViewById(R.id.priority_network_list_item_level), level + " dBm");
		dialog.getButton(button).performClick();
		WifiHost.settle();
	}

	private static void select(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(text)) {
				// Hands the match straight to the spinner's listener; no match leaves the dialog's
				// choice untouched.
				spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
			}
		}
	}

	/** Drags a row by its handle onto another row, as a finger does. */
	private static void drag(ListView list, int from, int to) {
		// The touch starts at the centre of the row's handle image, converted to the list's
		// coordinates so the list sees it on the handle.
		View handle = list.getChildAt(from).findViewById(R.id.priority_network_list_item_image);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		list.offsetDescendantRectToMyCoords(handle, r);
		View target = list.getChildAt(to);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		// Move and release happen at the vertical middle of the target row; all three events share
		// one timestamp.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, r.centerX(),
				(target.getTop() + target.getBottom()) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, r.centerX(),
				(target.getTop() + target.getBottom()) / 2, 0));
		WifiHost.settle();
	}

	@Test
	public void editorAddsEditsReordersAndSavesOnFinish() {
		WifiHost.setNetworks("HomeNet, 00:1a:2b:3c:4d:01, [WPA2-PSK-CCMP][ESS], -60, 2437, connected",
				"Office, 00:0c:29:aa:bb:cc, [WPA2-PSK-CCMP][ESS], -70, 5240, saved",
				"Cafe, f4:f2:6d:10:20:30, [ESS], -80, 2412, saved");
		// Seeds the stored list before the screens open; the summary joins its SSIDs in list
		// order.
		BestNetworkSwitcher.savePriorityList(WifiHost.context(), Arrays.asList(
				new BestNetworkSwitcher.PriorityEntry("Office", -70),
				new BestNetworkSwitcher.PriorityEntry("HomeNet", -65)));
		ActivityController<BestPrefsActivity> prefs = Robolectric.buildActivity(BestPrefsActivity.class,
				BestNetworkSwitcher.createPrefsIntent(WifiHost.context())).setup();
		assertEquals("Office, HomeNet", prefs.get().findPreference("bestNetworkPriorityList").getSummary());

		WifiHost.clickPreference(prefs.get(), "bestNetworkPriorityList");
		ActivityController<BestNetworkPriorityListActivity> editor = Robolectric.buildActivity(
				BestNetworkPriorityListActivity.class, shadowOf(prefs.get()).getNextStartedActivity()).setup();
		WifiHost.settle();
		ListView list = (ListView) editor.get().findViewById(R.id.priority_network_list);
		assertEquals(Arrays.asList("Office / -70 dBm", "HomeNet / -65 dBm", "Add network"), rows(list));

		// Trace from Office, HomeNet, Add: Cafe is added on the add row, HomeNet's neutral button
		// removes it, Office becomes -55, and a negative button discards the later -60 change.
		edit(list, 2, "Cafe", -80, AlertDialog.BUTTON_POSITIVE);
		edit(list, 1, "HomeNet", -65, AlertDialog.BUTTON_NEUTRAL);
		edit(list, 0, "Office", -55, AlertDialog.BUTTON_POSITIVE);
		edit(list, 0, "Office", -60, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("Office / -55 dBm", "Cafe / -80 dBm", "Add network"), rows(list));

		// Cafe is dragged above Office; the second drag onto the add row leaves the order as it
		// is.
		drag(list, 1, 0);
		drag(list, 0, 2);
		assertEquals(Arrays.asList("Cafe / -80 dBm", "Office / -55 dBm", "Add network"), rows(list));

		// Finishing and running the editor down to destroy stores the edited list; the settings
		// screen reloads its summary on resume.
		editor.get().finish();
		editor.pause().stop().destroy();
		prefs.pause().resume();
		assertEquals("Cafe, Office", prefs.get().findPreference("bestNetworkPriorityList").getSummary());
		assertEquals(new BestNetworkSwitcher.PriorityEntry("Cafe", -80),
				BestNetworkSwitcher.getPriorityList(WifiHost.context()).get(0));
	}
}
