/*
 * Shows an editable, drag-reorderable list of priority entries, each a network name plus a signal
 * level, and saves it when the activity finishes. The list ends with a shared sentinel,
 * NetworkListAdapter.addEntry, drawn as an add row. The drag, drop, edit and delete handlers
 * refuse to move or change it, and it is stripped before saving. Clicking a row opens
 * ItemEditDialog, which can only be built after NetworkLoader has delivered the known network
 * names, and which reports back through onItemEditAccept or onItemEditDelete. Across configuration
 * changes the list is kept as a retained instance, and a showing dialog's state goes into the
 * saved bundle and is replayed after the next network load.
 */
package org.belbevio.WifiManager.best;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.belbevio.WifiManager.CrashLogger;
import org.belbevio.WifiManager.NetworkLoader;
import org.belbevio.WifiManager.ScanSettings;
import org.belbevio.WifiManager.R;
import org.belbevio.WifiManager.WifiUtils;
import org.belbevio.WifiManager.compat.ActionBarHelper;
import org.belbevio.WifiManager.util.BackupDataHelper;

public class BestNetworkPriorityListActivity extends Activity implements
	NetworkLoader.NetworksListener {

	/**
	 * Position given to the dialog for a new entry; -1 is never a valid list index, and the dialog
	 * offers no delete button for it.
	 */
	private static final int POSITION_ADD_NEW = -1;
	/**
	 * Bundle key under which a showing edit dialog's state is saved and read back in onCreate.
	 */
	private static final String KEY_ITEM_EDIT_DIALOG = "itemEditDialog";

	private static final String TAG = "BestNetworkPriorityListActivity";

	/**
	 * Called while an item is dragged over another position
	 */
	private boolean onTouchItemDrag(int from, int to) {
		CrashLogger.logInfo(TAG, "drag %d -> %d", from, to);
		// Reports whether position to may take the dragged item: false only when it holds the add
		// sentinel, so the add row keeps its place at the end.
		return mList.get(to) != NetworkListAdapter.addEntry;

	}

	/**
	 * Triggered by cursor up after drag/drop
	 */
	private void onTouchItemDrop(int from, int to) {
		CrashLogger.logInfo(TAG, "drop %d -> %d", from, to);
		// A drop from or onto the add row is ignored, so the sentinel stays last even if the view
		// reports such a move.
		if (mList.get(from) == NetworkListAdapter.addEntry) {
			return;
		}
		if (mList.get(to) == NetworkListAdapter.addEntry) {
			return;
		}
		if (from != to) {
			// Remove, then reinsert at the target index. For example, with [A, B, C, add],
			// dropping 0 -> 2 removes A to give [B, C, add], then inserts it at 2 to give [B, C,
			// A, add].
			BestNetworkSwitcher.PriorityEntry entry = mList.remove(from);
			mList.add(to, entry);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called when a drag starts; returns false only for the add row, which is never offered as a
	 * drag source.
	 */
	private boolean onTouchItemSource(int src) {
		CrashLogger.logInfo(TAG, "source %d", src);
		return mList.get(src) != NetworkListAdapter.addEntry;
	}

	private void onListItemClick(AdapterView<?> parent, View view, int position, long row) {
		// Out-of-range positions are ignored before get, which would otherwise throw.
		if (position < 0 || position >= mList.size())
			return;

		BestNetworkSwitcher.PriorityEntry entry = mList.get(position);
		if (entry == null)
			return;

		if (entry == NetworkListAdapter.addEntry) {
			// The add row opens an empty dialog with level -200, the dialog's value for no level
			// chosen. While names are still loading (set null), showItemEditDialog returns without
			// showing anything. Once names have loaded but the set is empty, a toast is shown
			// instead.
			if (mKnownNameSet == null || !mKnownNameSet.isEmpty()) {
				showItemEditDialog(POSITION_ADD_NEW, null, -200);
			} else {
				WifiUtils.showToast(this, R.string.error_no_networks);
			}
		} else {
			// An existing row seeds the dialog with its index, name and level, so accepting edits
			// that entry in place.
			showItemEditDialog(position, entry.ssid, entry.level);
		}
	}

	private void showItemEditDialog(int position, String ssid, int level) {
		// No dialog until the known names exist, because the dialog's name spinner is built from
		// that set.
		if (mKnownNameSet == null)
			return;

		// Only one edit dialog exists at a time, so any previous one is dismissed first.
		if (mItemEditDialog != null) {
			mItemEditDialog.dismiss();
			mItemEditDialog = null;
		}

		mItemEditDialog = new ItemEditDialog(this, mKnownNameSet);
		// The dismiss listener clears mItemEditDialog, so later checks find no dialog once it
		// closes.
		mItemEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onEditDialogDismissed(dialog);
			}
		});
		mItemEditDialog.setPosition(position);
		mItemEditDialog.setSsid(ssid);
		mItemEditDialog.setLevel(level);

		mItemEditDialog.show();
	}

	final void onEditDialogDismissed(DialogInterface dialog) {
		mItemEditDialog = null;
	}

	void onItemEditAccept(int position, String ssid, int level) {
		// A missing name or the -200 no-level value drops the dialog's result silently.
		if (TextUtils.isEmpty(ssid))
			return;
		if (level == -200)
			return;

		final int size = mList.size();

		if (position == POSITION_ADD_NEW) {
			// They want to add a new item
			if (size > 0 && mList.get(size - 1) == NetworkListAdapter.addEntry) {
				// New entries go just before the trailing add row. For example, [A, B, add] (size
				// 3) gets the entry at index 2, pushing the sentinel to 3. Nothing is added if the
				// list does not end with the sentinel.
				BestNetworkSwitcher.PriorityEntry entry = new BestNetworkSwitcher.PriorityEntry(ssid, level);
				mList.add(size - 1, entry);
				mAdapter.notifyDataSetChanged();
			}
		} else if (position >= 0 && position < size) {
			// Modify existing item

			BestNetworkSwitcher.PriorityEntry entry = mList.get(position);
			// The entry object is changed in place. The shared static sentinel is excluded, so its
			// fields are never edited.
			if (entry != NetworkListAdapter.addEntry) {
				entry.ssid = ssid;
				entry.level = level;

				mAdapter.notifyDataSetChanged();
			}
		}
	}

	void onItemEditDelete(int position) {
		// Out-of-range positions, a null list and the add row are all ignored; only real entries
		// are removed.
		if (mList == null || position < 0 || position >= mList.size()) {
			return;
		}

		BestNetworkSwitcher.PriorityEntry entry = mList.get(position);
		if (entry == NetworkListAdapter.addEntry) {
			return;
		}

		mList.remove(position);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Entries in display order, ending with the add sentinel. The adapter holds this same list, so
	 * each change here is followed by notifyDataSetChanged.
	 */
	private List<BestNetworkSwitcher.PriorityEntry> mList;
	private NetworkListAdapter mAdapter;

	private ActionBarHelper mActionBar;

	/** The network loader instance */
	private NetworkLoader mNetworkLoader;

	/**
	 * Names of configured networks, trimmed and unquoted. It stays null until NetworkLoader first
	 * delivers a non-null list, and the edit dialog is blocked until then.
	 */
	private Set<String> mKnownNameSet;
	/** The edit dialog */
	private ItemEditDialog mItemEditDialog;
	/** The saved state for the edit dialog */
	private Bundle mPendingItemEditDialog;

	@Override
	protected void onCreate(Bundle icicle) {

		// Apply the app theme before the views are created
		WifiUtils.applyTheme(this);
		super.onCreate(icicle);

		if (icicle != null) {
			// A dialog that was showing when state was saved cannot be rebuilt yet, since it needs
			// the known names. Its state is held until onNetworksLoaded.
			mPendingItemEditDialog = icicle.getBundle(KEY_ITEM_EDIT_DIALOG);
		} else {
			mPendingItemEditDialog = null;
		}

		setContentView(R.layout.priority_network_list_activity);

		TouchInterceptorListView list = (TouchInterceptorListView) findViewById(R.id.priority_network_list);

		/*
		 * Restore this activity's list, or get the current list
		 */

		Object instance = getLastNonConfigurationInstance();
		// A retained list already ends with the sentinel, so it is reused as is. Only a freshly
		// read list gets addEntry appended; appending to a retained one would show two add rows.
		if (instance instanceof List) {
			mList = (List<BestNetworkSwitcher.PriorityEntry>) instance;

		} else {
			mList = BestNetworkSwitcher.getPriorityList(this);
			mList.add(NetworkListAdapter.addEntry);
		}

		/*
		 * Set up the list
		 */

		mAdapter = new NetworkListAdapter(this, mList);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
				onListItemClick(parent, view, position, row);
			}
		});
		// Drag-and-drop runs through three callbacks: source when a drag starts, drag while
		// hovering over a position, and drop on release. Each one rejects the add row.
		list.setSourceListener(new TouchInterceptorListView.SourceListener() {
			@Override
			public boolean onSource(int src) {
				return onTouchItemSource(src);
			}
		});
		list.setDragListener(new TouchInterceptorListView.DragListener() {
			@Override
			public boolean onDrag(int from, int to) {
				return onTouchItemDrag(from, to);
			}
		});
		list.setDropListener(new TouchInterceptorListView.DropListener() {
			@Override
			public void onDrop(int from, int to) {
				onTouchItemDrop(from, to);
			}
		});

		// Set up the action bar -- this also enables the home/up button

		mActionBar = ActionBarHelper.create(this);
		mActionBar.enableHomeUp();

		// Load the list of known networks (for the edit dialog)

		mNetworkLoader = new NetworkLoader(this, false, this);
		// Results come back through onNetworksLoaded, which fills mKnownNameSet.
		mNetworkLoader.load();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the loader also turns any later onNetworksLoaded call into a no-op, since that
		// method checks mNetworkLoader.
		if (mNetworkLoader != null) {
			mNetworkLoader.stop();
			mNetworkLoader = null;
		}

		// Dismissed here so the dialog does not outlive the activity's window.
		if (mItemEditDialog != null) {
			mItemEditDialog.dismiss();
			mItemEditDialog = null;
		}
	}

	@Override
	public void onNetworksLoaded(List<WifiConfiguration> known, List<ScanResult> visible) {
		// On devices WifiUtils.isSpecialDevice reports, a null list counts as no known networks.
		// The add row then shows the no-networks toast instead of doing nothing.
		if (known == null && WifiUtils.isSpecialDevice()) {
			known = Collections.emptyList();
		}

		// Skipped after onDestroy (loader null) and when the list is null, leaving mKnownNameSet
		// as it was. Otherwise the set is rebuilt from scratch, while an open dialog keeps the set
		// it was built with.
		if (mNetworkLoader != null && known != null) {
			mKnownNameSet = new HashSet<String>();
			for (WifiConfiguration config : known) {
				if (config.SSID != null) {
					// Names are trimmed and stripped of quotes, and empty results are skipped; the
					// HashSet drops duplicate names.
					String ssid = WifiUtils.stripQuotes(WifiUtils.trimToNull(config.SSID));
					if (!TextUtils.isEmpty(ssid)) {
						mKnownNameSet.add(ssid);
					}
				}
			}

			// If there was a pending edit dialog, show it now.
			if (mPendingItemEditDialog != null && mItemEditDialog == null) {
				mItemEditDialog = new ItemEditDialog(this, mKnownNameSet);
				mItemEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						onEditDialogDismissed(dialog);
					}
				});
				mItemEditDialog.setPendingState(mPendingItemEditDialog);
				mItemEditDialog.show();
				mPendingItemEditDialog = null;
			}
		}
	}

	/**
	 * Handle home button
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && mActionBar != null) {
			// Home/up just finishes, so onPause saves the list exactly as it does on a back press.
			if (mActionBar.isHomeItem(item.getItemId())) {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		/*
		 * Save our list
		 */

		if (isFinishing()) {
			// Runs only when finishing: copy the list without the add sentinel, which must never
			// be stored. A rotation keeps the list through onRetainNonConfigurationInstance
			// instead, and a plain pause saves nothing.
			List<BestNetworkSwitcher.PriorityEntry> list = new ArrayList<BestNetworkSwitcher.PriorityEntry>();
			for (BestNetworkSwitcher.PriorityEntry entry : mList) {
				if (entry != NetworkListAdapter.addEntry) {
					list.add(entry);
				}
			}

			// The backup notice is sent only when savePriorityList reports success.
			if (BestNetworkSwitcher.savePriorityList(this, list)) {
				BackupDataHelper.triggerDataChanged(this);
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the live list, sentinel included, to the next instance, where onCreate reuses it
		// without appending another add row.
		return mList;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while the dialog is visible; onCreate reads it back under
		// KEY_ITEM_EDIT_DIALOG.
		if (mItemEditDialog != null && mItemEditDialog.isShowing()) {
			outState.putBundle(KEY_ITEM_EDIT_DIALOG, mItemEditDialog.onSaveInstanceState());
		}
	}

	/**
	 * Adapter over the activity's own list object, with one row layout for entries and another for
	 * the add row.
	 */
	private static class NetworkListAdapter extends BaseAdapter {

		/**
		 * Shared sentinel for the add row, recognised by identity (==) everywhere. Its null name
		 * and 0 level are never displayed, and it is filtered out before saving.
		 */
		static final BestNetworkSwitcher.PriorityEntry addEntry = new BestNetworkSwitcher.PriorityEntry(null, 0);

		private final LayoutInflater inflater;
		private final Context context;
		private final NumberFormat levelFormat;

		private List<BestNetworkSwitcher.PriorityEntry> entries;

		private final Drawable unfoldIcon;

		NetworkListAdapter(Context context, List<BestNetworkSwitcher.PriorityEntry> entries) {
			super();

			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.levelFormat = new DecimalFormat();
			this.levelFormat.setGroupingUsed(false);

			// The unfold icon follows the dark-theme setting, read once when the adapter is built.
			final boolean dark = new ScanSettings(this.context).isDarkTheme();
			this.unfoldIcon = ContextCompat.getDrawable(this.context, dark ? R.drawable.ic_unfold_more_dark : R.drawable.ic_unfold_more_light);

			this.entries = entries;
		}

		@Override
		public int getCount() {
			return this.entries.size();
		}

		@Override
		public Object getItem(int position) {
			BestNetworkSwitcher.PriorityEntry entry = this.entries.get(position);
			// The sentinel is reported as null so callers don't treat it as data.
			return entry != addEntry ? entry : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			BestNetworkSwitcher.PriorityEntry entry = this.entries.get(position);
			// Type 1 marks the add row and 0 an entry, so a recycled view always has the matching
			// layout. getView fills in only entry rows.
			return entry == addEntry ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions and shift with every reorder, so they are not stable.
			return false;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			BestNetworkSwitcher.PriorityEntry entry = this.entries.get(position);

			if (entry == addEntry) {
				if (view == null) {
					view = this.inflater.inflate(R.layout.priority_network_list_item_add, parent, false);
				}

			} else {
				if (view == null) {
					view = this.inflater.inflate(R.layout.priority_network_list_item, parent, false);
				}

				ImageView image = (ImageView) view.findViewById(R.id.priority_network_list_item_image);
				TextView ssid = (TextView) view.findViewById(R.id.priority_network_list_item_ssid);
				TextView level = (TextView) view.findViewById(R.id.priority_network_list_item_level);

				image.setImageDrawable(this.unfoldIcon);
				ssid.setText(entry.ssid);
				level.setText(WifiUtils.formatSignal(entry.level, 1));
			}
			return view;
		}
	}

	/**
	 * Alert dialog with a name spinner and a level spinner. It edits its own ssid and level fields
	 * and passes them to the activity only on the positive button.
	 */
	private static class ItemEditDialog
		extends AlertDialog
		implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener {

		final BestNetworkPriorityListActivity activity;
		final Set<String> knownSsids;

		/**
		 * Spinner contents; onItemSelected maps a selected index back into these.
		 */
		List<String> ssids;
		String ssid;

		int[] levels;
		/**
		 * -200 means no level chosen: onItemEditAccept rejects it and onSaveInstanceState omits
		 * it.
		 */
		int level;

		int position;

		/**
		 * State applied in onCreate when there is no saved bundle, as when onNetworksLoaded
		 * restores a dialog.
		 */
		Bundle pendingState;

		ItemEditDialog(BestNetworkPriorityListActivity activity, Set<String> knownSsids) {
			super(activity);
			this.activity = activity;
			this.knownSsids = knownSsids;
			this.level = -200;
		}

		void setPosition(int position) {
			this.position = position;
		}

		void setPendingState(Bundle state) {
			this.pendingState = state;
		}

		void setSsid(String ssid) {
			this.ssid = ssid;
		}

		void setLevel(int level) {
			this.level = level;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (this.activity != null) {
				// Positive applies and neutral deletes; negative needs no action, since
				// AlertDialog closes on any button.
				if (which == Dialog.BUTTON_POSITIVE) {
					this.activity.onItemEditAccept(this.position, this.ssid, this.level);
				} else if (which == Dialog.BUTTON_NEUTRAL) {
					this.activity.onItemEditDelete(this.position);
				}
			}
		}

		/**
		 * Reverse an integer array
		 */
		private static void reverseArray(int[] levels) {
			// Swaps from both ends inward. For example, [1, 2, 3] swaps indexes 0 and 2 to give
			// [3, 2, 1], then stops when i = j = 1. An empty array starts with j = -1 and never
			// loops.
			int i = 0;
			int j = levels.length - 1;
			while (i < j) {
				int tmp = levels[j];
				levels[j] = levels[i];
				levels[i] = tmp;
				i++;
				j--;
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTitle(R.string.best_network_priority_edit_title);

			final Context context = getContext();
			final LayoutInflater inflater = getLayoutInflater();
			final View view = inflater.inflate(R.layout.priority_network_list_item_edit, null, false);

			setView(view);

			Bundle state = null;
			// A saved bundle (the dialog itself restored) takes priority over pendingState. Either
			// one overrides the values from setSsid, setLevel and setPosition; missing keys give
			// null, -200 and POSITION_ADD_NEW.
			if (savedInstanceState == null) {
				state = this.pendingState;
			} else {
				state = savedInstanceState;
			}
			if (state != null) {
				this.ssid = state.getString("ssid"); //$NON-NLS-1$
				this.level = state.getInt("level", -200); //$NON-NLS-1$
				this.position = state.getInt("position", POSITION_ADD_NEW); //$NON-NLS-1$
			}

			setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.apply_ok), this);
			setButton(Dialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
			// Delete is offered only for existing rows, since POSITION_ADD_NEW is -1.
			if (this.position >= 0) {
				setButton(Dialog.BUTTON_NEUTRAL, context.getString(R.string.delete), this);
			}

			Spinner ssidSpinner = (Spinner) view.findViewById(R.id.priority_network_list_item_ssid);
			this.ssids = new ArrayList<String>();

			boolean ssidFound = false;
			for (String ssid : this.knownSsids) {
				this.ssids.add(ssid);
				if (this.ssid != null && this.ssid.equals(ssid)) {
					ssidFound = true;
				}
			}

			// The current name is added even when it is not a known network, so an entry naming a
			// network no longer configured can still be shown and kept.
			if (this.ssid != null && !ssidFound) {
				this.ssids.add(this.ssid);
			}
			Collections.sort(this.ssids, ItemComparators.SSID_ORDER);

			ArrayAdapter<String> ssidAdapter = new ArrayAdapter<String>(context, //
					android.R.layout.simple_spinner_item, this.ssids);
			ssidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ssidSpinner.setAdapter(ssidAdapter);

			// Preselect the current name; with no name, the spinner keeps its default selection.
			if (this.ssid != null) {
				for (int i = 0; i < this.ssids.size(); i++) {
					if (this.ssid.equals(this.ssids.get(i))) {
						ssidSpinner.setSelection(i);
						break;
					}
				}
			}

			this.levels = context.getResources().getIntArray(R.array.best_network_priority_level_array_values);
			if (this.level != -200) {
				boolean levelFound = false;
				for (int lvl : this.levels) {
					if (this.level == lvl) {
						levelFound = true;
						break;
					}
				}
				// An entry's level that is not among the resource values is appended so it can
				// still be selected.
				if (!levelFound) {
					int count = this.levels.length;
					this.levels = Arrays.copyOf(this.levels, count + 1);
					this.levels[count] = this.level;
				}
			}

			Arrays.sort(this.levels);
			// Sort ascending, then reverse for descending order. For example, {-80, -60} with -70
			// appended becomes {-80, -70, -60}, then {-60, -70, -80}.
			reverseArray(this.levels);

			String[] levelNames = new String[this.levels.length];
			for (int i = 0; i < this.levels.length; i++) {
				levelNames[i] = WifiUtils.formatSignal(this.levels[i], 1);
			}

			Spinner levelSpinner = (Spinner) view.findViewById(R.id.priority_network_list_item_level);
			ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(context, //
					android.R.layout.simple_spinner_item, levelNames);
			levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			levelSpinner.setAdapter(levelAdapter);

			if (this.level != -200) {
				for (int i = 0; i < this.levels.length; i++) {
					if (this.level == this.levels[i]) {
						levelSpinner.setSelection(i);
						break;
					}
				}
			}

			// Listeners are attached after preselection; selections reach ssid and level only
			// through onItemSelected.
			ssidSpinner.setOnItemSelectedListener(this);
			levelSpinner.setOnItemSelectedListener(this);

			// Called last so AlertDialog's own setup uses the view and buttons set above.
			super.onCreate(savedInstanceState);
		}

		/**
		 * Left empty because state is applied in onCreate from the bundle passed there.
		 */
		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
		}

		@Override
		public Bundle onSaveInstanceState() {
			Bundle state = new Bundle();
			// Unset values are omitted, so the getString and getInt defaults in onCreate bring
			// them back as null and -200.
			if (this.ssid != null) {
				state.putString("ssid", this.ssid); //$NON-NLS-1$
			}
			if (this.level != -200) {
				state.putInt("level", this.level); //$NON-NLS-1$
			}
			state.putInt("position", this.position); //$NON-NLS-1$
			return state;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Both spinners share this listener and are told apart by view id; the index is
			// bounds-checked before use.
			int spinner_id = parent.getId();

			if (spinner_id == R.id.priority_network_list_item_ssid) {
				if (this.ssids != null && position >= 0 && position < this.ssids.size()) {
					this.ssid = this.ssids.get(position);
				}
			} else if (spinner_id == R.id.priority_network_list_item_level) {
				if (this.levels != null && position >= 0 && position < this.levels.length) {
					this.level = this.levels[position];
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			parent.getId();
		}
	}

}
