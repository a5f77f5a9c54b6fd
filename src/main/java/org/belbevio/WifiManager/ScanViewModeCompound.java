/*
 * Combines several ActivityDelegate children into one delegate by forwarding each callback to them
 * in the order they were added. A context-item selection stops at the first child that reports it
 * handled the item. All other callbacks reach every child.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ScanViewModeCompound extends ActivityDelegate {
    /**
     * Children in the order they were added; that order sets the order of every forwarded call.
     */
    private List<ActivityDelegate> mList = new ArrayList<ActivityDelegate>();
    
    public void addChildMode(ActivityDelegate child) {
        mList.add(child);
    }

    public void removeChildMode(ActivityDelegate child) {
        mList.remove(child);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true as soon as any child consumes the item; later children are not asked.
        for (ActivityDelegate child : mList) {
            if (child.onContextItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        for (ActivityDelegate child : mList) {
            child.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public void onNativeAdChange(AdHelper.AdViewRenderer nativeAd) {
        for (ActivityDelegate child : mList) {
            child.onNativeAdChange(nativeAd);
        }
    }

    @Override
    public void onUpdateWifiState(Context context, APState wifiState) {
        for (ActivityDelegate child : mList) {
            child.onUpdateWifiState(context, wifiState);
        }
    }
    
    @Override
    public void redrawNetworkList(boolean rebuild) {
        for (ActivityDelegate child : mList) {
            child.redrawNetworkList(rebuild);
        }
    }
    
    @Override
    public void setSettings(ScanSettings settings, APList apList) {
        for (ActivityDelegate child : mList) {
            child.setSettings(settings, apList);
        }
    }
    
    @Override
    public void updateNetworkList(APStateWatcher stateWatcher, APList apList) {
        for (ActivityDelegate child : mList) {
            child.updateNetworkList(stateWatcher, apList);
        }
    }
}
