package org.belbevio.WifiManager;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each call to every child in the order the children were added.
 */
public class ScanViewModeCompound extends ScanViewMode {
    private List<ScanViewMode> mList = new ArrayList<ScanViewMode>();
    
    public void addChildMode(ScanViewMode child) {
        mList.add(child);
    }

    public void removeChildMode(ScanViewMode child) {
        mList.remove(child);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The first child that handles the item wins, and later children are not asked.
        for (ScanViewMode child : mList) {
            if (child.onContextItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Every child may add entries to the same menu.
        for (ScanViewMode child : mList) {
            child.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public void onNativeAdChange(NativeAds.NativeAd nativeAd) {
        for (ScanViewMode child : mList) {
            child.onNativeAdChange(nativeAd);
        }
    }

    @Override
    public void onUpdateWifiState(Context context, APState wifiState) {
        for (ScanViewMode child : mList) {
            child.onUpdateWifiState(context, wifiState);
        }
    }
    
    @Override
    public void redrawNetworkList(boolean rebuild) {
        for (ScanViewMode child : mList) {
            child.redrawNetworkList(rebuild);
        }
    }
    
    @Override
    public void setSettings(ScanSettings settings, APList apList) {
        for (ScanViewMode child : mList) {
            child.setSettings(settings, apList);
        }
    }
    
    @Override
    public void updateNetworkList(APStateWatcher stateWatcher, APList apList) {
        for (ScanViewMode child : mList) {
            child.updateNetworkList(stateWatcher, apList);
        }
    }
}
