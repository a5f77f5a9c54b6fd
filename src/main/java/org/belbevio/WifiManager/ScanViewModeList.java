/*
 * Shows scanned or known Wi-Fi networks in a RecyclerView and handles taps, long presses and
 * context-menu commands on them. updateNetworkList and redrawNetworkList(true) re-read settings,
 * build the item list from the APList through extractAndSortNetworkList and sort it.
 * NetworkListAdapter.rebuildItems then turns that list into rows: one per network (or one per
 * easyKey group in grouped live mode), at most one ad row, and an optional footer that counts
 * excluded networks. Binding reads the current APState from the watcher, so the network that state
 * points at gets its state text and icon. Clicks open network dialogs, cycle the signal display,
 * lift the exclusion filter or open the ad-removal screen. initialize must run first, and
 * updateNetworkList must supply the watcher and list before any redraw.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belbevio.WifiManager.util.FontCompat;
import org.belbevio.WifiManager.util.VendorLookup;

public abstract class ScanViewModeList extends ActivityDelegate {
	private static final String TAG = "ScanViewModeList";

	private ScanSettings mSettings;
	private AdvancedOptions mAdvancedOptions;

	private APStateWatcher mAPStateWatcher;
	/**
	 * Copied from settings.listKind on each extract. The value 0 selects live scan items, the live
	 * id range and the duplicate-name check; any other value selects buildAllItems and the known
	 * id range.
	 */
	private int mViewType;
	private APList mAPList;
	private APList.SsidFilter mExcludeFilter;
	private NetworkListAdapter mNetworkListAdapter;
	private NetworkListView mViewScanResults;

	/**
	 * Output of extractAndSortNetworkList, already in the chosen sort order. rebuildItems walks it
	 * from the front, so this order sets the row order and decides which network first claims a
	 * group's row.
	 */
	private List<APList.Item> mSortedNetworkItemList;

	/**
	 * One adapter row. The type is also the RecyclerView view type: 0 is a network (item set), 1
	 * the excluded footer, 2 a native ad, 3 an express ad and 4 a banner ad (ad set).
	 */
	private static class Row {
		final int type;

		APList.Item item;
		AdHelper.AdViewRenderer ad;

		Row(int type) {
			this.type = type;
		}
	}

	private class NetworkListAdapter extends RecyclerView.Adapter
			implements View.OnClickListener, View.OnLongClickListener {
		private final WifiControlActivity activity;
		private final Resources resources;
		private final LayoutInflater inflater;

		/**
		 * Rows in display order. Positions passed in by RecyclerView index this list directly.
		 */
		private final List<Row> items;
		/**
		 * Rows left over from the previous rebuild. Type-0 rows are reused from here, and the
		 * deque is emptied at the end of each rebuild.
		 */
		private final Deque<Row> recycled;
		/**
		 * Maps easyKey to its row during a single rebuild only. It is cleared before and after, so
		 * no stale keys carry over between rebuilds.
		 */
		private final Map<String, Row> keyMap;

		private VendorLookup vendorLookup;

		/**
		 * Set once a live, ungrouped rebuild sees two items with the same easyKey. Each rebuild
		 * that finds it set calls activity.onListHasDuplicateNames.
		 */
		private boolean hasDuplicateNames;

		private Drawable connectedIcon;
		private Drawable openIcon;
		private Drawable securedIcon;
		private Drawable knownIcon;
		private Drawable[] signalIcons;
		private Drawable noSignalIcon;
		private Drawable hiddenIcon;
		private Drawable lingerIcon;
		private Drawable errorIcon;

		private Object dbmSpan;
		private SpannableStringBuilder dbmBuilder;

		private AdHelper.AdViewRenderer adRenderer;
		/**
		 * Index of the ad row in items, or -1 when the current rebuild added none.
		 */
		private int adPosition;

		NetworkListAdapter(WifiControlActivity activity) {
			this.activity = activity;
			this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.resources = activity.getResources();

			// Stable ids let RecyclerView match rows across notifyDataSetChanged. They depend on
			// getItemId giving each network and each ad or footer row a fixed id.
			setHasStableIds(true);

			Resources.Theme theme = this.activity.getTheme();

			errorIcon = ResourcesCompat.getDrawable(resources, R.drawable.apstate_icon_error, theme);

			int errorIconSize = resources.getDimensionPixelSize(R.dimen.network_list_features_size);
			// setCompoundDrawables draws with the drawable's own bounds, so the error icon must be
			// sized before bindItem attaches it to the features text.
			errorIcon.setBounds(0, 0, errorIconSize, errorIconSize);

			int dbmSize = resources.getDimensionPixelSize(R.dimen.network_list_dbm_size);
			// Styles only the " dBm" suffix of the signal text in bindSignal. A single span and
			// builder are shared by every bind, and the builder is cleared before each use.
			dbmSpan = new TextAppearanceSpan(FontCompat.getThinFontNameOrNull(), 0/* style */, dbmSize, null, null);
			dbmBuilder = new SpannableStringBuilder();

			connectedIcon = ResourcesCompat.getDrawable(resources, R.drawable.apstate_icon_connected, theme);
			openIcon = ResourcesCompat.getDrawable(resources, R.drawable.apstate_icon_open, theme);
			securedIcon = ResourcesCompat.getDrawable(resources, R.drawable.apstate_icon_secured, theme);
			knownIcon = ResourcesCompat.getDrawable(resources, R.drawable.apstate_icon_known, theme);

			signalIcons = new Drawable[4];

			signalIcons[0] = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_1, theme);
			signalIcons[1] = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_2, theme);
			signalIcons[2] = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_3, theme);
			signalIcons[3] = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_4, theme);

			hiddenIcon = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_hidden, theme);
			noSignalIcon = ResourcesCompat.getDrawable(resources, R.drawable.signal_level_none, theme);
			lingerIcon = ResourcesCompat.getDrawable(resources, R.drawable.signal_new_linger, theme);

			items = new ArrayList<>(128);
			recycled = new ArrayDeque<>(128);
			keyMap = new HashMap<>(128);
		}

		private void bindSsid(ItemViewHolder holder, APList.Item item) {
			TextView ssid_text = holder.ssidText;
			ssid_text.setText(item.ssid);

			if (item.excludedByPrefs || item.excludedByRegEx) {
				TextViewCompat.setTextAppearance(ssid_text, R.style.Text_List_SSID_Excluded);
			} else {
				TextViewCompat.setTextAppearance(ssid_text, R.style.Text_List_SSID);
			}

			TextView bssid_text = holder.bssidText;
			// With no BSSID, the known list shows a placeholder meaning any BSSID, and the live
			// list shows the hidden-network label for hidden items. Any other case sets the empty
			// value itself.
			if (TextUtils.isEmpty(item.bss)) {
				// View type 1 is the known networks list, 0 the live scan list
				if (mViewType == 1) {
					bssid_text.setText(R.string.known_bssid_is_any);
				} else if (mViewType == 0 && item.is_hidden) {
					bssid_text.setText(R.string.button_hidden_network);
				} else {
					bssid_text.setText(item.bss);
				}
			} else {
				bssid_text.setText(item.bss);
			}

			TextView readonly_text = holder.readonlyText;
			// The read-only badge appears only in the known list. In live mode it stays hidden
			// even when knownIsReadOnly is set.
			if (mViewType == 1 && item.knownIsReadOnly) {
				readonly_text.setVisibility(View.VISIBLE);
			} else {
				readonly_text.setVisibility(View.GONE);
			}
		}

		private void bindIcon(ItemViewHolder holder, APList.Item item, APState state) {
			ImageView icon_image = holder.stateIcon;

			Drawable drawable;
			// The connected icon needs both an AP_CONNECTED state and this item being the current
			// one. Otherwise the order is known first, then open when security is 0, then secured.
			if (state.state == APState.AP_CONNECTED && state.isCurrent(item)) {
				drawable = connectedIcon;
			} else {
				if (item.is_known) {
					drawable = knownIcon;
				} else {
					if (item.security == 0) {
						drawable = openIcon;
					} else {
						drawable = securedIcon;
					}
				}
			}

			icon_image.setImageDrawable(drawable);
			// Only the connected icon gets a spoken description. The other icons get an empty one,
			// because the features text already says open or secured.
			icon_image.setContentDescription(drawable == connectedIcon ? activity.getString(
					R.string.state_msg_connected) : "");
		}

		private void bindDescription(ItemViewHolder holder, APList.Item item) {
			TextView description_text = holder.descriptionText;
			if (item.advanced != null && !TextUtils.isEmpty(item.advanced.displayName)) {
				description_text.setText(item.advanced.displayName);
				description_text.setVisibility(View.VISIBLE);
			} else {
				description_text.setVisibility(View.GONE);
			}
		}

		private void bindVendor(ItemViewHolder holder, APList.Item item) {
			TextView vendor_text = holder.vendorText;

			if (item.bss != null && vendorLookup != null) {
				boolean show_vendor = false;
				// vendorMode 2 always shows the vendor, 1 shows it only when the description row
				// is hidden, and any other value leaves show_vendor false, so the vendor row is
				// hidden.
				switch (mSettings.vendorMode) {
					case 2:
						// Always show the vendor
						show_vendor = true;
						break;

					case 1:
						// Show the vendor only when there is no description
						show_vendor = (holder.descriptionText.getVisibility() != View.VISIBLE);
						break;
				}

				// Single-pass block. The view becomes visible only when showing is wanted and the
				// lookup finds a name; every other path falls through to GONE below.
				do {
					if (!show_vendor) {
						break;
					}

					String vendor = vendorLookup.lookup(item.bss);
					if (vendor != null) {
						vendor_text.setText(vendor);
						vendor_text.setVisibility(View.VISIBLE);
						return;
					}
				} while (false);
			}

			vendor_text.setVisibility(View.GONE);
		}

		private void bindAddress(ItemViewHolder holder, APList.Item item) {
			TextView address_text = holder.addressText;

			NetworkOptions network_options = activity.getConnector().getNetworkOptions();
			IPAddress address = network_options.getIPAddress(item);
			// A null address or IPAddress.DYNAMIC hides the row, so only a static setting is
			// displayed.
			if (address != null && address != IPAddress.DYNAMIC) {
				address_text.setText(address.toDisplayString());
				address_text.setVisibility(View.VISIBLE);
			} else {
				address_text.setVisibility(View.GONE);
			}
		}

		private void bindProxy(ItemViewHolder holder, APList.Item item) {
			TextView proxy_text = holder.proxyText;

			NetworkOptions network_options = activity.getConnector().getNetworkOptions();
			ProxyConfig proxy = network_options.getProxyConfig(item);
			if (proxy != null && proxy != ProxyConfig.NONE) {
				proxy_text.setText(proxy.toDisplayString());
				proxy_text.setVisibility(View.VISIBLE);
			} else {
				proxy_text.setVisibility(View.GONE);
			}
		}

		private void bindChannel(ItemViewHolder holder, APList.Item item) {
			TextView item_text = holder.channelText;
			// Only live items carry a channel worth showing. Known-only entries show "-".
			if (item.is_live) {
				item_text.setText(item.channelToText());
			} else {
				item_text.setText("-");
			}
		}

		private void bindSignal(ItemViewHolder holder, APList.Item item) {
			TextView signal_text = holder.signalText;
			ImageView signal_image = holder.signalIcon;
			boolean use_graphics = false;

			ScanSettings g_settings = activity.getSettings();

			// Signal mode 0 is graphics, 1 is dBm
			use_graphics = (g_settings.signalDisplayMode == 0);

			// Single-pass block so that break picks one case. In graphics mode the order is live
			// level icon, hidden, linger, none; in text mode it is live formatted text, hidden
			// "?", linger icon, "-".
			do {
				if (use_graphics) {
					if (item.is_live) {
						signal_image.setImageDrawable(WifiUtils.pickSignalDrawable(item.level, signalIcons));
						signal_image.setContentDescription(
								WifiUtils.formatSignal(item.level, 1));
						break;
					}

					if (item.is_hidden) {
						signal_image.setImageDrawable(hiddenIcon);
						signal_image.setContentDescription("?");
						break;
					}

					if (item.is_linger) {
						signal_image.setImageDrawable(lingerIcon);
						signal_image.setContentDescription("-");
						break;
					}

					signal_image.setImageDrawable(noSignalIcon);
					signal_image.setContentDescription("-");
					break;
				}

				if (item.is_live) {
					String signal_s = WifiUtils.formatSignal(item.level, g_settings.signalDisplayMode);

					// Example: for "-65 dBm" l is 7 and d is 4, so the span covers offsets 3 to 7,
					// the " dBm" suffix, and the number keeps the normal style.
					if (signal_s != null &&
							g_settings.signalDisplayMode == 1 &&
							signal_s.endsWith(" dBm")) {
						int l = signal_s.length();
						int d = " dBm".length();

						dbmBuilder.clear();
						dbmBuilder.append(signal_s);
						dbmBuilder.setSpan(dbmSpan, l - d, l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						signal_text.setText(dbmBuilder);
					} else {
						signal_text.setText(signal_s);
					}
					break;
				}

				if (item.is_hidden) {
					signal_text.setText("?");
					break;
				}

				// Text mode still shows the linger icon. Setting use_graphics here makes the
				// visibility switch below show the image and hide the text.
				if (item.is_linger) {
					signal_image.setImageResource(R.drawable.signal_new_linger);
					signal_image.setContentDescription("-");
					use_graphics = true;
					break;
				}

				signal_text.setText("-");
			} while (false);

			// Exactly one of the text and image views is visible after each bind, so a recycled
			// holder never keeps the other mode's view.
			if (use_graphics) {
				signal_text.setVisibility(View.GONE);
				signal_image.setVisibility(View.VISIBLE);
			} else {
				signal_text.setVisibility(View.VISIBLE);
				signal_image.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}

		@Override
		public long getItemId(int position) {
			// Network rows OR their unique id into bit 40 (live) or bit 41 (known). Example: live
			// id 5 gives 1099511627781. Ad and footer rows get fixed negative ids, so each is one
			// stable row.
			Row row = items.get(position);
			long id;

			if (row.item != null) {
				APList.Item item = row.item;

				// Separate id ranges for live and known items
				if (mViewType == 0) {
					id = 1099511627776L | item.uniqueIdLive;
				} else {
					id = 2199023255552L | item.uniqueIdKnown;
				}
			} else if (row.type == 1) {
				id = -10L;
			} else if (row.type == 2) {
				id = -22L;
			} else if (row.type == 3) {
				id = -23L;
			} else if (row.type == 4) {
				id = -24L;
			} else {
				id = -1L;
			}

			return id;
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			View view;

			// Only network rows get long-click, which opens the context menu. The footer gets
			// click only, and ad layouts get no row listener.
			if (type == 0) {
				view = inflater.inflate(R.layout.wifiscan_listitem_description, parent, false);

				view.setOnClickListener(this);
				view.setOnLongClickListener(this);
			} else if (type == 1) {
				view = inflater.inflate(R.layout.wifiscan_listitem_excluded, parent, false);

				view.setOnClickListener(this);
			} else if (type == 2) {
				view = inflater.inflate(R.layout.native_ad_advanced_content, parent, false);
			} else if (type == 3) {
				view = inflater.inflate(R.layout.native_ad_express, parent, false);
			} else if (type == 4) {
				view = inflater.inflate(R.layout.native_ad_banner, parent, false);
			} else {
				throw new IllegalArgumentException("Illegal view type");
			}

			ItemViewHolder holder = new ItemViewHolder(view);

			// Holder fields are filled per type, so bindItem must only read the fields that match
			// the row's type.
			if (type == 0) {
				holder.signalToggle = view.findViewById(R.id.wifi_item_signal_toggle);
				holder.signalToggle.setOnClickListener(this);

				holder.icon = (ImageView) view.findViewById(R.id.wifi_ap_icon);
				holder.ssidText = (TextView) view.findViewById(R.id.wifi_ap_ssid);
				holder.bssidText = (TextView) view.findViewById(R.id.wifi_ap_bssid);
				holder.readonlyText = (TextView) view.findViewById(R.id.wifi_ap_readonly);
				holder.descriptionText = (TextView) view.findViewById(R.id.wifi_ap_description);
				holder.vendorText = (TextView) view.findViewById(R.id.wifi_ap_vendor);
				holder.featuresText = (TextView) view.findViewById(R.id.wifi_ap_features);
				holder.addressText = (TextView) view.findViewById(R.id.wifi_ap_address);
				holder.proxyText = (TextView) view.findViewById(R.id.wifi_ap_proxy);
				holder.channelText = (TextView) view.findViewById(R.id.wifi_ap_chan);
				holder.stateIcon = (ImageView) view.findViewById(R.id.wifi_ap_state);
				holder.signalText = (TextView) view.findViewById(R.id.wifi_ap_signal_text);
				holder.signalIcon = (ImageView) view.findViewById(R.id.wifi_ap_signal_img);
			} else if (type == 1) {
				holder.excludedCountText = (TextView) view.findViewById(R.id.excluded_network_count);
			} else {
				holder.adContainer = (ViewGroup) view;
				holder.adView = view.findViewById(R.id.native_ad_view);
				holder.adRemove = view.findViewById(R.id.native_ad_remove);
				if (holder.adRemove != null) {
					holder.adRemove.setOnClickListener(this);
				}
			}

			CrashLogger.logInfo("NetworkList", "onCreateViewHolder %d", System.identityHashCode(view));

			return holder;
		}

		/**
		 * Maps the watcher state to a message, or returns null for any state not listed. bindItem
		 * then leaves the features text without a suffix.
		 */
		String stateText(APState state) {
			int id;

			switch (state.state) {
				case APState.AP_NOT_CONNECTED:
					id = R.string.state_msg_disconnected;
					break;
				case APState.AP_CONNECTING:
					id = R.string.state_msg_connecting;
					break;
				case APState.AP_AUTHENTICATING:
					id = R.string.state_msg_authenticating;
					break;
				case APState.AP_AUTH_ERROR:
					id = R.string.state_msg_auth_error;
					break;
				case APState.AP_GETTING_IP_ADDRESS:
					id = R.string.state_msg_getting_ip;
					break;
				case APState.AP_CONNECTED:
					id = R.string.state_msg_connected;
					break;
				case APState.AP_DISCONNECTING:
					id = R.string.state_msg_disconnecting;
					break;
				case APState.AP_SCANNING:
					id = R.string.state_msg_scaning;
					break;
				default:
					id = -1;
					break;
			}

			if (id != -1) {
				return activity.getString(id);
			}

			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindItem((ItemViewHolder) viewHolder, position);
		}

		/**
		 * Network rows bind through the helpers. Description must bind before vendor because
		 * vendorMode 1 reads the description's visibility. Ad rows may swap holder.adView for the
		 * view the renderer returns.
		 */
		public void bindItem(ItemViewHolder holder, int position) {
			Row row = items.get(position);

			if (row.item != null) {
				APState state = mAPStateWatcher.getState();
				APList.Item item = row.item;

				ImageView advanced_icon = holder.icon;
				int icon_res = mAdvancedOptions.getIconResource(item.advanced);
				if (icon_res != 0) {
					advanced_icon.setImageResource(icon_res);
					advanced_icon.setVisibility(View.VISIBLE);
				} else {
					advanced_icon.setVisibility(View.GONE);
				}

				bindSsid(holder, item);
				bindDescription(holder, item);
				bindVendor(holder, item);
				bindAddress(holder, item);
				bindProxy(holder, item);

				TextView features_text = holder.featuresText;
				String caps_string = item.getCapsString(activity);

				// The current network gets its connection state appended only when it is live. A
				// network the watcher expects to find in a scan gets the discovering message
				// instead.
				if (state.isCurrent(item)) {
					String state_s = stateText(state);

					if (state_s != null && item.is_live) {
						caps_string = caps_string.concat(" - ").concat(state_s);
					}
				} else if (state.isExpectedScan(item)) {
					caps_string = caps_string + " - " + activity.getString(R.string.state_msg_discovering);
				}

				features_text.setText(caps_string);
				// The error icon marks ad-hoc networks only while adHocMessageShown is set, the same flag
				// that routes clicks to the other dialog.
				if (item.is_ibss && mSettings.adHocMessageShown) {
					features_text.setCompoundDrawables(errorIcon, null, null, null);
				} else {
					features_text.setCompoundDrawables(null, null, null, null);
				}

				bindChannel(holder, item);
				bindIcon(holder, item, state);
				bindSignal(holder, item);
			} else if (row.type == 2) {
				adRenderer.bindNativeAd(holder.adView);
			} else if (row.type == 3) {
				holder.adView = adRenderer.getNativeExpressView(holder.adContainer, holder.adView);
			} else if (row.type == 4) {
				holder.adView = adRenderer.getBannerView(holder.adContainer, holder.adView);
			} else if (row.type == 1) {
				// The footer text uses the filter's count from the last configure, with plural
				// rules applied to that number.
				int excluded = mExcludeFilter.excludedCount;
				String excluded_text = resources.getQuantityString(R.plurals.excluded_network_count, excluded,
						excluded);

				holder.excludedCountText.setText(excluded_text);
			}
		}

		void setAdRenderer(AdHelper.AdViewRenderer renderer) {
			// Rebuilds only when the renderer object actually changes. Passing the same renderer
			// again leaves the rows untouched.
			if (adRenderer != renderer) {
				adRenderer = renderer;
				rebuildItems();
			}
		}

		APList.Item getItem(int position) {
			APList.Item item = null;
			// Returns null for out-of-range positions and for ad or footer rows. Callers use that
			// null to skip non-network rows.
			if (position >= 0 && position < items.size()) {
				item = items.get(position).item;
			}
			return (item);
		}

		private void addAdEntry(AdHelper.AdViewRenderer renderer) {
			Row adRow;

			// Picks the first kind the renderer offers: native, then express, then banner. With
			// none, no row is added and adPosition stays -1.
			if (renderer.hasNativeAd()) {
				adRow = new Row(2);
			} else if (renderer.hasExpressUnit()) {
				adRow = new Row(3);
			} else if (renderer.hasBannerUnit()) {
				adRow = new Row(4);
			} else {
				return;
			}

			adRow.ad = renderer;
			adPosition = items.size();
			items.add(adRow);
		}

		/**
		 * Turns mSortedNetworkItemList into rows and then calls notifyDataSetChanged. Before
		 * updateNetworkList has supplied a list and watcher, it produces an empty list.
		 */
		void rebuildItems() {
			vendorLookup = VendorLookup.get(this.activity);

			keyMap.clear();

			// Old rows move to the recycle deque before items is cleared, so their objects can be
			// reused below instead of allocated again.
			recycled.addAll(items);
			items.clear();

			adPosition = -1;

			if (mSortedNetworkItemList != null && mAPStateWatcher != null) {
				boolean live_mode = (mViewType == 0);
				// Grouping by easyKey applies only to the live list. In the known list every item
				// gets its own row.
				boolean easy_mode = (mSettings.groupEasy && live_mode);

				APState state = mAPStateWatcher.getState();
				AdHelper.AdViewRenderer pendingAdRenderer = adRenderer;

				for (APList.Item item : mSortedNetworkItemList) {
					do {
						if (easy_mode) {
							Row row = keyMap.get(item.easyKey);
							if (row != null) {
								APList.Item row_item = row.item;
								// Within a group, a stronger item replaces the row's item unless
								// the row already holds the current network, and the current
								// network always takes the row. Example: a row holding -70 that is
								// not current gives way to a -60 item.
								if (item.level > row_item.level && (state == null || !state
										.isCurrent(row_item)) || (state != null && state.isCurrent(item))) {
									row.item = item;
								}
								// A merged item adds no row and no map entry, so it does not count
								// toward the ad position.
								break;
							}
						} else if (!hasDuplicateNames && live_mode) {
							Row row = keyMap.get(item.easyKey);
							if (row != null) {
								hasDuplicateNames = true;
							}
						}

						// Only type-0 rows are reused. A recycled ad or footer row is dropped and
						// a fresh network row is made instead.
						Row row = recycled.pollFirst();
						if (row == null || row.type != 0) {
							row = new Row(0);
						}

						row.item = item;

						items.add(row);
						keyMap.put(item.easyKey, row);

						// Native ad placement -- after the second entry
						if (pendingAdRenderer != null && items.size() == 2) {
							// The check runs after each network row, so the ad lands third once
							// two network rows exist. The pending renderer is cleared even when
							// addAdEntry adds nothing, so a renderer without an ad unit is never
							// retried at the bottom.
							addAdEntry(pendingAdRenderer);
							pendingAdRenderer = null;
						}
					} while (false);
				}

				// If we haven't placed any ads so far, try to put it at the bottom of the list
				if (pendingAdRenderer != null) {
					addAdEntry(pendingAdRenderer);
				}

				// The excluded items footer
				if (mExcludeFilter.enabled && mExcludeFilter.excludedCount != 0) {
					items.add(new Row(1));
				}
			}

			// Clearing both leaves no rows or keys held between rebuilds.
			recycled.clear();
			keyMap.clear();

			notifyDataSetChanged();

			if (hasDuplicateNames) {
				activity.onListHasDuplicateNames();
			}
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.wifi_item_signal_toggle) {
				ScanSettings g_settings = activity.getSettings();

				g_settings.cycleSignalMode();
				notifyDataSetChanged();
			} else if (id == R.id.wifi_item_root) {
				// Clicks on a network row go by adapter position. A holder that has no position
				// yet (negative) or a row of another type is ignored.
				ItemViewHolder holder = (ItemViewHolder) mViewScanResults.getChildViewHolder(v);
				if (holder != null) {
					if (holder.getItemViewType() == 0) {
						int position = holder.getAdapterPosition();
						if (position >= 0) {
							onScanListItemClick(v, position);
						}
					}
				}
			} else if (id == R.id.wifi_excluded_footer_root) {
				// Tapping the footer turns the exclusion filter off and re-sorts, so the excluded
				// networks reappear and the footer is gone.
				mExcludeFilter.enabled = false;
				redrawNetworkList(true);
			} else if (id == R.id.native_ad_remove) {
				onNativeAdRemoveClicked();
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// The long press returns whatever showContextMenu reports, which tells the view
			// whether the press was handled.
			return v.showContextMenu();
		}
	}

	/**
	 * Plain view cache. Which fields are set depends on the view type chosen in
	 * onCreateViewHolder; the others stay null.
	 */
	static class ItemViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView ssidText;
		TextView bssidText;
		TextView readonlyText;
		TextView descriptionText;
		TextView vendorText;
		TextView featuresText;
		TextView addressText;
		TextView proxyText;
		TextView channelText;
		ImageView stateIcon;
		TextView signalText;
		ImageView signalIcon;

		View signalToggle;
		TextView excludedCountText;

		ViewGroup adContainer;
		View adView;
		View adRemove;

		ItemViewHolder(View v) {
			super(v);
		}
	}

	@Override
	public void initialize(WifiControlActivity activity, View rootView) {
		super.initialize(activity, rootView);

		mViewScanResults = (NetworkListView) rootView.findViewById(R.id.network_list_list_view);

		mExcludeFilter = activity.getExcludeFilter();
		// The exclusion filter starts enabled on each initialize, whatever state it was left in
		// before.
		mExcludeFilter.enabled = true;

		mSettings = activity.getSettings();

		mAdvancedOptions = activity.getAdvancedOptions();

		mNetworkListAdapter = new NetworkListAdapter(activity);
		mViewScanResults.setAdapter(mNetworkListAdapter);

		// Registering the list for context menus lets onCreateContextMenu and
		// onContextItemSelected receive long presses on rows.
		activity.registerForContextMenu(mViewScanResults);
	}

	//
	// Public methods
	//

	@Override
	public void setSettings(ScanSettings settings, APList apList) {
		// Only the settings are kept. extractAndSortNetworkList reloads them from the activity
		// anyway.
		mSettings = settings;
	}

	@Override
	public void onNativeAdChange(AdHelper.AdViewRenderer renderer) {
		mNetworkListAdapter.setAdRenderer(renderer);
	}

	@Override
	public void onUpdateWifiState(Context context, APState state) {
		CrashLogger.logInfo(TAG, "Updating the list with state = %s", state);

		boolean ok = false;

		do {
			// Fast path: when the first row is the watcher's current network, only that row is
			// refreshed, and its level is updated if connected. Any other case re-sorts and
			// rebuilds the whole list.
			if (mNetworkListAdapter.getItemCount() > 0) {
				APList.Item item = mNetworkListAdapter.getItem(0);
				if (item != null) {
					if (state.isCurrent(item)) {
						if (state.state == APState.AP_CONNECTED) {
							// Update the current level
							item.level = state.level;
						}

						mNetworkListAdapter.notifyItemChanged(0);
						ok = true;
					}
				}
			}
		} while (false);

		if (!ok) {
			redrawNetworkList(true);
		}
	}

	@Override
	public void redrawNetworkList(boolean sort) {
		if (sort) {
			// Without sort, the rows are rebuilt from the previous sorted list, so only binding
			// data such as state and ads refreshes.
			extractAndSortNetworkList();
		}

		CrashLogger.logInfo("NetworkList", "redrawNetworkList");
		mNetworkListAdapter.rebuildItems();
	}

	@Override
	public void updateNetworkList(APStateWatcher stateWatcher, APList apList) {
		mAPStateWatcher = stateWatcher;
		mAPList = apList;

		extractAndSortNetworkList();

		CrashLogger.logInfo("NetworkList", "updateNetworkList");
		mNetworkListAdapter.rebuildItems();
	}

	//
	// More private methods
	//

	void extractAndSortNetworkList() {
		// Settings are re-read on each call, and the filter is configured before the build so the
		// excluded flags and counts match the current preferences.
		mSettings = mActivity.getSettings();
		mExcludeFilter.configure(mSettings);

		mViewType = mSettings.listKind;

		APState state = mAPStateWatcher.getState();

		if (mViewType == 0) {
			mSortedNetworkItemList = mAPList.buildLiveItems(state, mExcludeFilter, mSettings.includeHidden);
		} else {
			mSortedNetworkItemList = mAPList.buildAllItems(state, mExcludeFilter, mSettings.includeHidden);
		}

		// Only orders 0 to 2 sort. Any other value keeps the order the build returned.
		switch (mSettings.listSortOrder) {
			case 0:
				Collections.sort(mSortedNetworkItemList, APList.sortBySsidLevel);
				break;
			case 1:
				Collections.sort(mSortedNetworkItemList, APList.sortBySsid);
				break;
			case 2:
				Collections.sort(mSortedNetworkItemList, APList.sortBySecurityLevelSsid);
				break;
		}
	}

	private void onNativeAdRemoveClicked() {
		Intent intent = new Intent(mActivity, ZBillingActivityV3.class);
		// Request code 2 identifies this result to the activity.
		mActivity.startActivityForResult(intent, 2);
	}

	private void performListCommand(final APList.Item item, int command) {
		// Only the menu ids listed here act; any other id does nothing.
		switch (command) {
			case R.id.menu_advanced_change_address:
				mActivity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ADV_ADDRESS);
				break;
			case R.id.menu_advanced_change_proxy:
				mActivity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ADV_PROXY);
				break;
			case R.id.menu_advanced_change_password:
				mActivity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ADV_PASSWORD);
				break;
			case R.id.menu_advanced_icon:
				mActivity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ADV_ICON);
				break;
			case R.id.menu_advanced_description:
				mActivity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ADV_DESC);
				break;
			case R.id.menu_advanced_exclude_on:
				// Exclusion turns the filter back on first, so the list rebuilt after the change
				// applies exclusions again.
				mExcludeFilter.enabled = true;
				doAdvancedExclude(item, true);
				break;
			case R.id.menu_advanced_exclude_off:
				doAdvancedExclude(item, false);
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Ends early, without filling the menu, when the menu info has no adapter position or the
		// adapter or activity is missing.
		if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			return;
		}

		if (mNetworkListAdapter == null || mActivity == null) {
			return;
		}

		AdapterView.AdapterContextMenuInfo context_menu_info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// getItem returns null for ad and footer rows, so those rows show no menu.
		APList.Item item = mNetworkListAdapter.getItem(context_menu_info.position);
		if (item == null) {
			return;
		}

		mActivity.getMenuInflater().inflate(R.menu.network_list_context_menu, menu);
		menu.setHeaderTitle(mActivity.getString(R.string.ap_actions_caption) + ": " + item.ssid);

		WifiUtils.setMenuItemState(menu, R.id.menu_advanced_change_address, true, item.is_known);
		WifiUtils.setMenuItemState(menu, R.id.menu_advanced_change_proxy, true, item.is_known);
		// Can only change password if it's secured
		WifiUtils.setMenuItemState(menu, R.id.menu_advanced_change_password, true,
				item.is_known && item.security != 0);

		// Exclude and include are offered only for scanned, unknown networks, and only the one
		// that flips the item's current excluded state.
		if (item.bss != null && !item.is_known) {
			boolean is_excluded = item.excludedByPrefs || item.excludedByRegEx;

			if (is_excluded) {
				WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_on, false, false);
				WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_off, true, true);
			} else {
				WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_on, true, true);
				WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_off, false, false);
			}
		} else {
			WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_on, false, false);
			WifiUtils.setMenuItemState(menu, R.id.menu_advanced_exclude_off, false, false);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem mi) {
		final Context c = mActivity;

		ContextMenu.ContextMenuInfo info = mi.getMenuInfo();
		if (!(info instanceof AdapterView.AdapterContextMenuInfo)) {
			return true;
		}

		if (mNetworkListAdapter == null || mActivity == null) {
			return true;
		}

		AdapterView.AdapterContextMenuInfo context_menu_info = (AdapterView.AdapterContextMenuInfo) info;
		final int command_id = mi.getItemId();
		final APList.Item item = mNetworkListAdapter.getItem(context_menu_info.position);
		if (item == null) {
			return true;
		}

		// Address, password and proxy edits skip the premium check but are refused for read-only
		// networks. Every path returns true, so the selection is always treated as handled.
		if (command_id == R.id.menu_advanced_change_address ||
				command_id == R.id.menu_advanced_change_password ||
				command_id == R.id.menu_advanced_change_proxy) {
			if (item.knownIsReadOnly) {
				mActivity.showNetworkIsReadOnlyDialog();
				return true;
			}
			performListCommand(item, command_id);
			return true;
		} else {
			// All other commands go through APList.checkPremium. On failure the callback opens
			// ZBillingActivityV3 from the context captured above.
			APList.checkPremium(mActivity, new ActionCallback() {
				@Override
				public void onSuccess() {
					performListCommand(item, command_id);
				}

				@Override
				public void onFailure() {
					Intent intent = new Intent(c, ZBillingActivityV3.class);
					c.startActivity(intent);
				}
			});

			return true;
		}
	}

	private void onScanListItemClick(View view, int position) {
		CrashLogger.logInfo(TAG, "onScanListItemClick %s, %d ", view, position);

		APList.Item item = mNetworkListAdapter.getItem(position);
		if (item != null) {
			// Ad-hoc networks open the unsupported dialog only while adHocMessageShown is set, the
			// same flag that shows the error icon in bindItem. Otherwise the action dialog opens.
			if (item.is_ibss && mSettings.adHocMessageShown) {
				mActivity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_IBSS_UNSUPPORTED);
			} else {
				mActivity.showNetworkDialog(item, WifiControlActivity.DIALOG_ID_ACTION);
			}
		}
	}

	private void doAdvancedExclude(APList.Item item, boolean exclude) {
		// Including a network that a regex excluded opens the regex exclusion screen with request
		// code 1, instead of changing the per-network setting. Other changes are stored, then the
		// list re-sorts.
		if (!exclude && item.excludedByRegEx) {
			Intent intent = new Intent(mActivity, PrefsActivity.class);

			intent.putExtra(PrefsActivity.EXTRA_SHOW_EXCLUDE_BY_REGEX, true);

			mActivity.startActivityForResult(intent, 1);
		} else {
			mAdvancedOptions.setExcluded(item.ssid, item.bss, exclude);
			redrawNetworkList(true);
		}
	}
}
