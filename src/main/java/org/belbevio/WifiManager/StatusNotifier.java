/*
 * Shows or removes one ongoing status-bar notification, id 1972, describing the Wi-Fi state.
 * updateFromPrefs reads its switches from SharedPreferences and updateFromSettings takes them from
 * a ScanSettings snapshot; both pass them to postNotification. That method cancels the
 * notification when it is off, and otherwise builds the title, text, icons and ticker from the
 * APState. The state and SSID of the previous post are kept in static fields under a lock, so the
 * enabling, disabling and connected tickers appear only when the state or SSID changes. Before
 * Lollipop a large icon with a colored signal bar is drawn into one shared bitmap.
 */
package org.belbevio.WifiManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;

public class StatusNotifier {
	/**
	 * Created on first use and reused by every makeLevelIcon call.
	 */
	private static Paint barPaint;
	private static Bitmap barBitmap;
	private static Canvas barCanvas;

	// Signal bar colors, indexed by signal level (1 to 4)
	private final static int[] S_LEVEL_COLOR_LIST = {
		Color.TRANSPARENT,
		0xffcc0000,
		0xffff8800,
		0xffffbb33,
		0xff99cc00
	 };

	/**
	 * Pixel sizes read once from resources; 0 means not loaded yet.
	 */
	private static int iconSize;
	private static int iconLevelSize;

	/**
	 * Guards lastState, lastSsid and the shared bar bitmap, which is drawn only inside the locked
	 * block of postNotification.
	 */
	private static final Object lock = new Object();

	// State and SSID of the last posted notification, -1 when there is none
	private static int lastState = -1;
	private static String lastSsid = null;

	/**
	 * Returns the shared bitmap itself, so the next call draws over the icon returned before.
	 */
	private static Bitmap makeLevelIcon(Context context, int iconResId, int level) {
		Resources res = context.getResources();
		if (iconSize == 0) {
			iconSize      = res.getDimensionPixelSize(R.dimen.notification_icon_size);
			iconLevelSize = res.getDimensionPixelSize(R.dimen.notification_icon_level_size);
		}
		if (barCanvas == null) {
			barBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
			barCanvas = new Canvas(barBitmap);
		}
		if (barPaint == null) {
			barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			barPaint.setStyle(Paint.Style.FILL);
		}

		// Clears the whole bitmap so nothing of the previous icon remains.
		barCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		Drawable draw = res.getDrawable(iconResId);
		int width = draw.getIntrinsicWidth();
		int height = draw.getIntrinsicHeight();
		// Centers the drawable at its intrinsic size; a 48 px drawable in a 64 px icon gives left
		// = top = (64 - 48) / 2 = 8. A larger drawable gets a negative offset and is clipped.
		int left = (iconSize - width) / 2;
		int top = (iconSize - height) / 2;

		draw.setBounds(left, top, width + left, height + top);
		draw.draw(barCanvas);

		// level indexes the color table directly, so it must be 0 to 4; the only caller passes 1
		// to 4.
		barPaint.setColor(S_LEVEL_COLOR_LIST[level]);

		// The bar spans the full width over the bottom iconLevelSize pixels.
		barCanvas.drawRect(
				0,
				iconSize - iconLevelSize,
				iconSize,
				iconSize,
				barPaint);

		return barBitmap;
	}

	public static void updateFromPrefs(
			Context context,
			APState state) {
		// These defaults apply when prefs is null or a key is missing: hidden, state shown, normal
		// priority, signal type 0.
		boolean show = false;
		boolean showState = true;
		boolean minPriority = false;
		int signal_type = 0;
		SharedPreferences prefs = context.getSharedPreferences("org.belbevio.WifiControl.Prefs", Context.MODE_PRIVATE);
		if (prefs != null) {
			show = prefs.getBoolean("managerNotificationIcon", false);
			showState = prefs.getBoolean("managerNotificationState", true);
			minPriority = prefs.getBoolean("managerNotificationMinPriority", false);
			signal_type = prefs.getInt("managerSignalTypeNew", 0);
		}

		postNotification(context, show, showState, minPriority, signal_type, state);
	}

	public static void updateFromSettings(
			Context context,
			ScanSettings snapshot,
			APState state) {
		postNotification(context,
				snapshot.notificationIcon,
				snapshot.notificationState,
				snapshot.notificationMinPriority,
				snapshot.signalDisplayMode,
				state);
	}

	private static void postNotification(
			Context context,
			boolean show,
			boolean showState,
			boolean minPriority,
			int signal_type,
			APState state) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// With show false the notification is cancelled and the state is not read.
		if (show) {
			// Only show details if the connection state is enabled in
			// settings
			if (state != null && !showState) {
				state = null;
			}

			// Build the intent
			Intent activityIntent = new Intent(context, WifiControlActivity.class);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			activityIntent.setAction(Intent.ACTION_MAIN);
			activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			// Prepare the notification
			int icon = 0;
			String title = null;
			CharSequence message = null;
			String subText = null;
			String ticker = null;
			Bitmap largeIcon = null;
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras on each post.
			PendingIntent pending = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			String ssid = null;
			int override_icon = 0;

			if (state != null) {
				ssid = state.ssid;
				// Per-network options are looked up by SSID and BSS; a saved display name replaces
				// the SSID in the title, the ticker and lastSsid.
				AdvancedOptions adv_options = AdvancedOptions.getInstance(context);
				AdvancedOptions.ApOptions opt = adv_options.lookup(ssid, state.bss);
				override_icon = adv_options.getIconResource(opt);
				if (AdvancedOptions.displayName(opt) != null) {
					ssid = opt.displayName;
				}
			}

			synchronized (lock) {
				icon = R.drawable.status_icon_v14_enabled;

				if (state != null) {
					title = context.getString(R.string.app_name);

					switch (state.state) {
					case APState.WIFI_DISABLED:
						message = context.getString(R.string.widget_disabled);
						icon = R.drawable.status_icon_v14_disabled;
						break;
					case APState.WIFI_ENABLING:
						ticker = context.getString(R.string.widget_enabling_wifi);
						message = ticker;
						// While the state repeats the ticker is cleared, so it shows only on the
						// change into enabling.
						if (lastState == APState.WIFI_ENABLING) {
							ticker = null;
						}
						break;
					case APState.WIFI_DISABLING:
						ticker = context.getString(R.string.widget_disabling_wifi);
						message = ticker;
						if (lastState == APState.WIFI_DISABLING) {
							ticker = null;
						}
						icon = R.drawable.status_icon_v14_disabled;
						break;
					case APState.AP_CONNECTING:
						message = context.getString(R.string.widget_connecting);
						if (ssid != null) {
							title = ssid;
						}
						break;
					case APState.AP_AUTHENTICATING:
						message = context.getString(R.string.widget_authenticating);
						if (ssid != null) {
							title = ssid;
						}
						break;
					case APState.AP_GETTING_IP_ADDRESS:
						message = context.getString(R.string.widget_getting_ip);
						if (ssid != null) {
							title = ssid;
						}
						break;
					case APState.AP_DISCONNECTING:
						message = context.getString(R.string.widget_disconnecting);
						if (ssid != null) {
							title = ssid;
						}
						break;
					case APState.AP_CONNECTED: {
						String ip = Formatter.formatIpAddress(state.addr);
						int private_icon = 0;

						if (override_icon != 0) {
							icon = override_icon;
						} else {
							icon = R.drawable.status_icon_v14_connected;
						}
						message = context.getString(R.string.widget_connected_arg, ip);

						if (ssid != null) {
							// Still connected to the same SSID as the last post gives no ticker; a
							// new SSID or a change into the connected state shows one.
							if (lastState == APState.AP_CONNECTED
									&& WifiUtils.equalsNullable(lastSsid, ssid)) {
								ticker = null;
							} else {
								ticker = context.getString(R.string.widget_connected_arg, ssid);
							}
							title = ssid;

							if (state.isPrivateIPAddress()) {
								if (ip != null) {
									int p0 = ((String) message).indexOf(ip);
									int p1 = p0 + ip.length();

									if (p0 >= 0 && p1 <= message.length()) {
										SpannableStringBuilder builder = new SpannableStringBuilder(message);
										ForegroundColorSpan color = new ForegroundColorSpan(0xffffbb33);

										builder.setSpan(color, p0, p1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										message = builder;
									}
								}
								private_icon = R.drawable.status_icon_v14_private;
							}

							switch (state.state) {
							case APState.AP_CONNECTED:
								// A private address replaces both the per-network override icon
								// and the default connected icon.
								if (private_icon != 0) {
									icon = private_icon;
								}
								break;

							default:
								break;
							}

							// -200 means no level reading, so no bar icon is drawn.
							if (state.level != -200) {
								int signalLevel = WifiUtils.signalLevel(state.level);
								if (signalLevel >= 1 && signalLevel <= 4) {
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
										largeIcon = makeLevelIcon(context, icon, signalLevel);
									}
								}
							}

							// Type 0 is formatted as type 1.
							if (signal_type == 0) {
								signal_type = 1;
							}

							StringBuilder sb = new StringBuilder();
							java.util.Formatter formatter = new java.util.Formatter(sb);

							// For speed 54 on a 5 GHz channel the text becomes "54 Mbps, 5 GHz, "
							// followed by the formatted signal.
							formatter.format("%d %s", state.speed, "Mbps");
							if (state.channelIs5GHz) {
								sb.append(", ");
								sb.append("5 GHz");
							}
							sb.append(", ");
							sb.append(WifiUtils.formatSignal(
									state.level,
									signal_type));
							subText = sb.toString();

							formatter.close();
						}
						break;
					}
					case APState.AP_CONNECTION_FAILED:
						icon = R.drawable.status_icon_v14_error;
						message = context.getString(R.string.widget_failed);
						if (ssid != null) {
							title = ssid;
						}
						break;
					default:
						message = context.getString(R.string.widget_enabled_no_conn);
						break;
					}
				} else {
					title = context.getString(R.string.app_name);
					message = context.getString(R.string.notification_icon_message);
					ticker = context.getString(R.string.app_name);
					icon = R.drawable.status_icon_v14_disabled;
				}

				// Recorded only for posted notifications; the cancel branch leaves both values
				// unchanged.
				if (state != null) {
					lastState = state.state;
					lastSsid = ssid;
				} else {
					lastState = -1;
					lastSsid = null;
				}
			}

			// Build the notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(icon);
			builder.setTicker(ticker);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setContentIntent(pending);
			if (subText != null) {
				builder.setSubText(subText);
			}
			if (largeIcon != null) {
				builder.setLargeIcon(largeIcon);
			}
			if (minPriority) {
				builder.setPriority(Notification.PRIORITY_MIN);
			}

			Notification notification = builder.build();
			// The flags keep the notification from being swiped or cleared, and posting again with
			// id 1972 replaces it in place.
			notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

			// Show it!
			nm.notify(1972, notification);
		} else {
			nm.cancel(1972);
		}
	}
}
