/*
 * Drives the main screen's radar page, options menu, change-log dialog and location prompt through
 * Robolectric, reusing MainScreenTest's network fixtures and helpers. Networks come in through
 * WifiHost.launch. Each test then switches pages, picks menu items through MainScreenTest.menu, or
 * draws the radar onto a bitmap canvas and reads back what the legacy canvas shadow recorded.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.belbevio.WifiManager.MainScreenTest.CAFE;
import static org.belbevio.WifiManager.MainScreenTest.HOME;
import static org.belbevio.WifiManager.MainScreenTest.menu;
import static org.belbevio.WifiManager.MainScreenTest.names;
import static org.belbevio.WifiManager.MainScreenTest.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's radar page and menu, the change log after an update and the location prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainMenuTest {
	/**
	 * 40030001 is above the 40020000 that the change-log test stores, and with it the change log
	 * stays closed in every other test.
	 */
	@Before
	public void changeLogSeen() {
		prefs().edit().putInt("managerChangelogVersion", 40030001).commit();
	}

	@Test
	public void radarPageBySwipeOrMenuDrawsEachNetwork() {
		WifiControlActivity activity = WifiHost.launch(HOME, CAFE).get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		// Page 1 is the radar: moving there saves viewMode 1, shows the radar help button and
		// hides the list kind spinner, while listKind stays 0.
		pager.setCurrentItem(1);
		assertEquals(1, activity.getSettings().viewMode);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_radar_help).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.wifi_list_kind_spinner).getVisibility());
		assertEquals(0, activity.getSettings().listKind);

		ScanRadarView radar = (ScanRadarView) activity.findViewById(R.id.scan_radar_view);
		// The view gets a 320 by 400 frame before drawing, since a view that was never laid out
		// has zero size.
		radar.layout(0, 0, 320, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
		radar.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// The legacy graphics mode lets the canvas shadow record ovals and text calls, so each
		// network's SSID must appear among the drawn texts.
		assertTrue(drawn.getOvalPaintHistoryCount() >= 2);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			texts.add(drawn.getDrawnTextEvent(i).text);
		}
		assertTrue(texts.toString(), texts.contains("HomeNet") && texts.contains("CoffeeShop"));

		activity.findViewById(R.id.button_radar_help).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DlgTextFile);

		menu(activity, R.id.menu_list);
		assertEquals(0, pager.getCurrentItem());
		menu(activity, R.id.menu_radar);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void changeLogOpensOnceAfterAnUpdateAndFromTheMenu() {
		// An older stored version makes the first launch open the change log. The latest dialog is
		// no longer showing after the relaunch, so the relaunch opened none.
		prefs().edit().putInt("managerChangelogVersion", 40020000).commit();
		ActivityController<WifiControlActivity> first = WifiHost.launch(HOME);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DlgTextFile);
		first.pause().stop().destroy();

		WifiControlActivity again = Robolectric.setupActivity(WifiControlActivity.class);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		menu(again, R.id.menu_change_log);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DlgTextFile);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aboutOpensItsDialog() {
		menu(WifiHost.launch(HOME).get(), R.id.menu_about);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DlgAbout);
	}

	@Test
	public void closeTurnsWifiOffOnlyWhenSetTo() {
		WifiControlActivity keep = WifiHost.launch(HOME).get();
		menu(keep, R.id.menu_close);
		assertTrue(keep.isFinishing());
		assertTrue(WifiHost.wifiManager().isWifiEnabled());

		// By default, closing finishes the screen and leaves Wi-Fi on. With managerDisableOnClose
		// stored as 0, the close also turns Wi-Fi off.
		prefs().edit().putInt("managerDisableOnClose", 0).commit();
		WifiControlActivity off = Robolectric.setupActivity(WifiControlActivity.class);
		menu(off, R.id.menu_close);
		assertTrue(off.isFinishing());
		assertFalse(WifiHost.wifiManager().isWifiEnabled());
	}

	@Test
	public void anEmptyScanWithLocationOffAsksToTurnLocationOn() {
		// With location off and no networks, the empty list comes with the prompt to turn location
		// on.
		Settings.Secure.putInt(WifiHost.context().getContentResolver(), "location_mode",
				Settings.Secure.LOCATION_MODE_OFF);
		WifiControlActivity activity = WifiHost.launch().get();
		assertEquals(new ArrayList<String>(), names(activity));
		assertTrue(ShadowDialog.getLatestDialog() instanceof DlgMarshEnableLocation);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
