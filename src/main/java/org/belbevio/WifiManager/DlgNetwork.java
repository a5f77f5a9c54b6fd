/*
 * Base dialog for one network item. It titles itself with a string resource plus the item's SSID.
 * When it stops, it can notify a handler with the caller's removeArg.
 */
package org.belbevio.WifiManager;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public class DlgNetwork extends AlertDialog {
	protected APList.Item mItem;
	private int mTitleResId;
	private Handler mRemoveHandler;
	private int mRemoveArg;

	/**
	 * No handler and an arg of 0, so onStop sends nothing.
	 */
	protected DlgNetwork(Context context, APList.Item item, int titleResId) {
		this(context, item, titleResId, null, 0);
	}
	
	protected DlgNetwork(Context context, APList.Item item, int titleResId, Handler removeHandler, int removeArg) {
		super(context);
		
		mItem = item;
		mTitleResId = titleResId;
		mRemoveHandler = removeHandler;
		mRemoveArg = removeArg;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		String dialogTitle = context.getString(mTitleResId);
		
		if (mItem != null && mItem.ssid != null) {
			// A title of Proxy and SSID Home give Proxy: Home; with no item or no SSID the plain
			// title is used.
			dialogTitle = dialogTitle.concat(": ").concat(mItem.ssid);
		}
		
        setTitle(dialogTitle);
        
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Sent only when both a handler and a non-zero arg were given; clearing the handler
    	// afterwards limits this to one message even if the dialog stops again.
    	if (mRemoveHandler != null && mRemoveArg != 0) {
    		mRemoveHandler.obtainMessage(4660, mRemoveArg, 0).sendToTarget();
    		mRemoveHandler = null;
    	}
    }
}
