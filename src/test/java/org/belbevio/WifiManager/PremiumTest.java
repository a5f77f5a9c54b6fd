/*
 * Checks when the app counts as premium and how the main screen and the purchase screens react to
 * it. premium() asks APList.checkPremium, which reads the state written by
 * APList.savePurchaseState. The main screen shows that state in its title, in the buy menu item
 * and in the ad row it inserts into the network list. The purchase screens are ZBillingActivityV3,
 * started for request 2, and the older ZBillingActivity. IabHelper.sOwned and the DebugSettings
 * check behind the debug menu are static and outlive a test, so the @After method resets both.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belbevio.WifiManager.util.DebugSettings;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7: the premium check, the purchase screen, the purchase restore and the ads. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	/**
	 * Three networks; for an unpaid user the list adds an ad row after the second, making four
	 * rows.
	 */
	private static final String[] NETWORKS = {
			"HomeNet, 00:1a:2b:3c:4d:01, [WPA2-PSK-CCMP][ESS], -48, 2437, connected",
			"CoffeeShop, f4:f2:6d:10:20:30, [ESS], -70, 2412, -",
			"Office, 00:0c:29:aa:bb:cc, [WPA2-EAP-CCMP][ESS], -90, 5240, saved"};

	@After
	public void storeSellsNothing() {
		// The stand-in store is static: a cancelled purchase takes the place of a test's owned one.
		IabHelper.sOwned.addPurchase(new Purchase("prem", 1));
		// Removes the debug marker so the next test starts without the debug menu.
		debugMarker(false);
	}

	private static boolean premium() {
		return APList.checkPremium(WifiHost.context(), null);
	}

	/**
	 * Creates or deletes the marker file on external storage, asserting that the step worked. It
	 * then clears DebugSettings' static gChecked flag so the next query looks at the file again
	 * instead of reusing an earlier answer.
	 */
	private static void debugMarker(boolean present) {
		File marker = new File(Environment.getExternalStorageDirectory(), "kmanWifiManager-debug.txt");
		try {
			// The result of mkdirs is ignored because a directory that already exists serves just
			// as well.
			marker.getParentFile().mkdirs();
			assertTrue(present ? marker.exists() || marker.createNewFile() : !marker.exists() || marker.delete());
		} catch (IOException x) {
			throw new IllegalStateException(x);
		}
		ReflectionHelpers.setStaticField(DebugSettings.class, "gChecked", false);
	}

	/**
	 * Builds a fresh menu and runs both create and prepare, as the framework does, so visibility
	 * set while preparing is seen without opening the menu.
	 */
	private static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Returns the positions of rows whose text starts with the ad_remove label, which is how an ad
	 * row appears in WifiHost.rows.
	 */
	private static List<Integer> adRows(Activity activity) {
		List<Integer> ads = new ArrayList<Integer>();
		List<String> rows = WifiHost.rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(activity.getString(R.string.ad_remove))) {
				ads.add(i);
			}
		}
		return ads;
	}

	/** Clicks the remove button of the list's ad row, as bound by the list's own adapter. */
	private static void clickAdRemove(Activity activity, int position) {
		WifiHost.rowView(activity, position).findViewById(R.id.native_ad_remove).performClick();
	}

	private static void assertOpensPurchaseScreen(Activity activity) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ZBillingActivityV3.class.getName(), started.intent.getComponent().getClassName());
		// Request code 2 keeps the purchase result apart from the settings screen's request 1.
		assertEquals(2, started.requestCode);
	}

	@Test
	public void buyMenuAndAdRemoveOpenThePurchaseScreen() {
		WifiControlActivity activity = WifiHost.launch(NETWORKS).get();
		// clickMenuItem returns true when the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_buy_premium));
		assertOpensPurchaseScreen(activity);
		clickAdRemove(activity, adRows(activity).get(0));
		assertOpensPurchaseScreen(activity);
	}

	@Test
	public void purchaseScreenListsPremiumAndAnAttemptLeavesTheUserUnpaid() {
		WifiControlActivity main = WifiHost.launch(NETWORKS).get();
		shadowOf(main).clickMenuItem(R.id.menu_buy_premium);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// settle lets the billing setup work queued by setup() finish before the views are read.
		ZBillingActivityV3 billing = Robolectric.buildActivity(ZBillingActivityV3.class, started.intent).setup().get();
		WifiHost.settle();

		ViewGroup features = (ViewGroup) billing.findViewById(R.id.billing_text_premium_feature_container);
		assertEquals(5, features.getChildCount());
		assertEquals(billing.getString(R.string.billing_feature_no_ads),
				((TextView) features.getChildAt(0).findViewById(R.id.billing_feature_item_text)).getText().toString());
		// Not purchased: the buy button is offered, no state is shown.
		View buy = billing.findViewById(R.id.billing_buy_button);
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertEquals(View.GONE, billing.findViewById(R.id.billing_state_group).getVisibility());

		// The purchase request cannot succeed here: the state text reports a send error, the buy
		// button stays and premium() stays false.
		buy.performClick();
		WifiHost.settle();
		assertEquals(billing.getString(R.string.billing_state_sent_error),
				((TextView) billing.findViewById(R.id.billing_state_text)).getText().toString());
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertFalse(premium());
		// The negative button of dialog id 1 starts a view of the billing_help_url page.
		billing.showDialog(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		WifiHost.settle();
		assertEquals(billing.getString(R.string.billing_help_url), shadowOf(billing).getNextStartedActivity().getDataString());

		// Back on the main screen the check runs again: still unpaid, then premium once a purchase is saved.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// A cancelled return with nothing saved leaves the plain title; once a state 0 purchase is
		// saved, the next returned result retitles the screen as premium.
		assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
		APList.savePurchaseState(main, "prem", 0);
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(main.getString(R.string.app_name_premium), main.getTitle().toString());
	}

	@Test
	public void olderPurchaseScreenWithoutTheStoreShowsPremiumAndSellsNothing() {
		// As on a device without the store's older billing service: nothing serves its bind.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
				"com.android.vending.billing.MarketBillingService.BIND");
		// With nothing serving the bind, setup shows the cannot-connect dialog, while the feature
		// text still lists backup.
		ZBillingActivity screen = Robolectric.buildActivity(ZBillingActivity.class).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.billing_text_premium)).getText().toString()
				.contains(screen.getString(R.string.billing_feature_backup)));
		assertEquals(View.GONE, screen.findViewById(R.id.billing_state_group).getVisibility());
		AlertDialog cannotConnect = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.billing_cannot_connect_title), shadowOf(cannotConnect).getTitle());
		cannotConnect.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		WifiHost.settle();
		assertEquals(screen.getString(R.string.billing_help_url), shadowOf(screen).getNextStartedActivity().getDataString());

		// The buy button's own handler: the request finds no store either.
		screen.findViewById(R.id.billing_buy_button).performClick();
		// As no store answers, both the state text and a new dialog report that billing is not
		// supported.
		assertEquals(screen.getString(R.string.billing_state_not_supported),
				((TextView) screen.findViewById(R.id.billing_state_text)).getText().toString());
		assertEquals(screen.getString(R.string.billing_not_supported_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(premium());
	}

	@Test
	public void unpaidOnAFreshInstallWithBuyMenuAndOneAdAfterTheSecondNetwork() {
		assertFalse(premium());
		WifiControlActivity activity = WifiHost.launch(NETWORKS).get();
		assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
		assertTrue(menu(activity).findItem(R.id.menu_buy_premium).isVisible());
		// Three networks plus one ad row; the ad sits at index 2, after the second network.
		assertEquals(4, WifiHost.rows(activity).size());
		assertEquals(Collections.singletonList(2), adRows(activity));
	}

	@Test
	public void aSavedPurchaseMakesThePremiumScreenWithoutBuyMenuOrAds() {
		APList.savePurchaseState(WifiHost.context(), "prem", 0);
		WifiControlActivity activity = WifiHost.launch(NETWORKS).get();
		assertEquals(activity.getString(R.string.app_name_premium), activity.getTitle().toString());
		assertFalse(menu(activity).findItem(R.id.menu_buy_premium).isVisible());
		assertEquals(3, WifiHost.rows(activity).size());
		assertTrue(adRows(activity).isEmpty());
		// The hidden item is still handled when clicked and returns true, but no purchase screen
		// starts for a premium user.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_buy_premium));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void onlyPurchasedAndAPendingRequestWithinFourHoursArePremium() {
		Context context = WifiHost.context();
		assertFalse(premium());
		// State 2 is not premium; state 101 is, but only while purchase_time_prem in billing_prefs
		// is less than four hours old.
		APList.savePurchaseState(context, "prem", 2);
		assertFalse(premium());
		APList.savePurchaseState(context, "prem", 101);
		assertTrue(premium());
		// Four hours is 14,400,000 ms.
		long fourHours = 4 * 60 * 60 * 1000L;
		SharedPreferences prefs = context.getSharedPreferences("billing_prefs", 0);
		// Now minus four hours plus one minute puts the request one minute inside the window, so
		// premium holds; one millisecond past the window it is lost.
		prefs.edit().putLong("purchase_time_prem", System.currentTimeMillis() - fourHours + 60000).commit();
		assertTrue(premium());
		prefs.edit().putLong("purchase_time_prem", System.currentTimeMillis() - fourHours - 1).commit();
		assertFalse(premium());
	}

	@Test
	public void debugMenuResetsTheLicenseOnlyWithTheMarkerFile() {
		APList.savePurchaseState(WifiHost.context(), "prem", 0);
		WifiControlActivity activity = WifiHost.launch(NETWORKS).get();
		// Without the marker file the reset item is not in the menu at all, not merely hidden.
		assertNull(menu(activity).findItem(R.id.menu_debug_reset_license));

		debugMarker(true);
		assertNotNull(menu(activity).findItem(R.id.menu_debug_reset_license));
		assertTrue(premium());
		// The reset clears the saved purchase and finishes the main screen.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_debug_reset_license));
		assertTrue(activity.isFinishing());
		assertFalse(premium());
	}

	@Test
	public void aFailedCheckRunsTheRestorerWhichRestoresOnlyAnOwnedPurchase() {
		WifiControlActivity activity = WifiHost.launch(NETWORKS).get();
		assertFalse(premium());
		assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

		IabHelper.sOwned.addPurchase(new Purchase("prem", 0));
		// A result for request 2 makes the main screen check again. With nothing saved it takes
		// the owned state 0 "prem" purchase from IabHelper and saves it, so after settling the
		// title turns premium and the ad row goes.
		shadowOf(activity).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
		WifiHost.settle();
		assertTrue(premium());
		assertEquals(activity.getString(R.string.app_name_premium), activity.getTitle().toString());
		assertTrue(adRows(activity).isEmpty());
	}
}
