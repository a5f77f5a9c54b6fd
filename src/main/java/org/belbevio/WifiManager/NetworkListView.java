/*
 * Customises a RecyclerView that lists networks. The constructor installs a vertical layout
 * manager and an item animator. Long-press context menus are routed so that menu handlers receive
 * an AdapterContextMenuInfo holding the item's adapter position and stable id.
 * showContextMenuForChild builds that info and getContextMenuInfo hands it to the menu framework,
 * so the two share mContextMenuInfo.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

public class NetworkListView extends RecyclerView {

    /**
     * Set only by showContextMenuForChild. It is null when the last request found no usable
     * position or id.
     */
    private AdapterView.AdapterContextMenuInfo mContextMenuInfo;

    public NetworkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new NetworkLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        setItemAnimator(new NetworkItemAnimator(context));
        // Declares that adapter changes never resize the list itself, so layout passes can skip
        // re-measuring the parent.
        setHasFixedSize(true);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Cleared first so that a failed lookup never leaves the previous child's info behind for
        // the next menu.
        mContextMenuInfo = null;

        ViewHolder holder = getChildViewHolder(originalView);
        if (holder != null) {
            int position = holder.getAdapterPosition();
            long id = holder.getItemId();

            // An adapter without stable ids reports NO_ID, so a menu appears only when ids are
            // supplied. A holder being removed reports NO_POSITION and is refused as well.
            if (position != RecyclerView.NO_POSITION && id != RecyclerView.NO_ID) {
                mContextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, id);
                return super.showContextMenuForChild(originalView);
            }
        }

        return false;
    }

    static class NetworkLayoutManager extends LinearLayoutManager {
        NetworkLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean onRequestChildFocus(RecyclerView parent, State state, View child, View focused) {
            int id = child.getId();
            // Returning true skips the default scroll-to-child handling for ad views
            if (id == R.id.native_ad_view || id == R.id.native_ad_wrapper) {
                return true;
            }
            return super.onRequestChildFocus(parent, state, child, focused);
        }
    }

    static class NetworkItemAnimator extends DefaultItemAnimator {

        private int backgroundColor;

        public NetworkItemAnimator(Context context) {
            TypedArray ta = context.obtainStyledAttributes(new int[] {
                    android.R.attr.colorBackground
            });
            // The second argument is the fallback, so a theme without colorBackground yields 0.
            backgroundColor = ta.getColor(0, 0);
            ta.recycle();
            // A zero change duration makes item-change updates redraw at once instead of
            // cross-fading.
            setChangeDuration(0L);
        }

        private void verifyItemView(ViewHolder holder, boolean attached) {
            holder.itemView.getId();
        }

        @Override
        public void onAddStarting(ViewHolder holder) {
            verifyItemView(holder, true);
        }

        @Override
        public void onRemoveFinished(ViewHolder holder) {
            verifyItemView(holder, false);
        }
    }
}
