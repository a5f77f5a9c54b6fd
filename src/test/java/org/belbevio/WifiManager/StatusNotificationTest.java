/*
 * Checks the ongoing status notification, read back under id 1972. setUp resets the process and
 * turns on managerNotificationIcon in the app's preferences file. In one test the main screen
 * posts the notification and a result from settings removes it. In the other the boot receiver
 * posts it for a link-local address.
 */
package org.belbevio.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ongoing status notification: from the main screen, off by its setting, back after boot. */
@RunWith(RobolectricTestRunner.class)
public class StatusNotificationTest {
	/**
	 * The frequency 5180 MHz is what the subtext reports as "5 GHz".
	 */
	private static final String HOME = "HomeNet, 00:1a:2b:3c:4d:01, [WPA2-PSK-CCMP][ESS], -48, 5180, connected";
	private final Context context = WifiHost.context();

	@Before
	public void setUp() {
		WifiHost.freshProcess();
		prefs().edit().putBoolean("managerNotificationIcon", true).commit();
	}

	@Test
	public void mainScreenPostsTheConnectionUntilTheSettingTurnsItOff() {
		prefs().edit().putBoolean("managerNotificationMinPriority", true).commit();
		Activity main = WifiHost.launch(HOME).get();
		Notification n = notification();
		// managerNotificationMinPriority gives PRIORITY_MIN, and masking the flags checks
		// FLAG_ONGOING_EVENT alone.
		assertEquals(Notification.PRIORITY_MIN, n.priority);
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals("HomeNet", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Connected, 192.168.1.23", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("72 Mbps, 5 GHz, " + WifiUtils.formatSignal(-48, 1),
				n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		// The setting is turned off behind the open settings screen; the returned result makes the
		// main screen read it again and cancel the notification.
		prefs().edit().putBoolean("managerNotificationIcon", false).commit();
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		assertNull(notification());
	}

	@Test
	public void bootRestoresItMarkingALinkLocalAddress() throws Exception {
		WifiHost.setNetworks(HOME);
		shadowOf(WifiHost.wifiManager().getConnectionInfo())
				.setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 169, (byte) 254, 7, 9}));
		// The receiver is called directly with a boot intent while no activity is running.
		new NotificationIconBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		WifiHost.settle();
		Notification n = notification();
		assertEquals(R.drawable.status_icon_v14_private, n.getSmallIcon().getResId());
		CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
		assertEquals("Connected, 169.254.7.9", text.toString());
		assertTrue(((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class).length == 1);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE);
	}

	private Notification notification() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1972);
	}
}
