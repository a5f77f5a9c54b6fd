package org.belbevio.WifiManager.best;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.belbevio.WifiManager.R;

/**
 * A list whose rows are dragged by their handle image to a new position. The source listener
 * decides which rows may be picked up, the drag listener which rows may be passed over, and the
 * drop listener gets the move when the finger is lifted.
 */
public class TouchInterceptorListView extends ListView {
	public interface SourceListener {
		boolean onSource(int src);
	}

	public interface DragListener {
		boolean onDrag(int from, int to);
	}

	public interface DropListener {
		void onDrop(int from, int to);
	}

	private SourceListener mSourceListener;
	private DragListener mDragListener;
	private DropListener mDropListener;

	/** The row picked up, or INVALID_POSITION while nothing is dragged. */
	private int mSrcPos = INVALID_POSITION;
	/** The last row the drag listener accepted. */
	private int mDragPos;

	public TouchInterceptorListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSourceListener(SourceListener l) {
		mSourceListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	/**
	 * True when the touch lies on the row's handle image; a touch elsewhere stays a click.
	 */
	private boolean isOnHandle(int pos, int x, int y) {
		View row = getChildAt(pos - getFirstVisiblePosition());
		View handle = (row != null ? row.findViewById(R.id.priority_network_list_item_image) : null);
		if (handle == null) {
			return false;
		}
		Rect r = new Rect();
		handle.getDrawingRect(r);
		offsetDescendantRectToMyCoords(handle, r);
		return r.contains(x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mSourceListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION && isOnHandle(pos, x, y) && mSourceListener.onSource(pos)) {
				mSrcPos = pos;
				mDragPos = pos;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mSrcPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (pos != INVALID_POSITION && pos != mDragPos
					&& (mDragListener == null || mDragListener.onDrag(mSrcPos, pos))) {
				mDragPos = pos;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDropListener != null) {
				mDropListener.onDrop(mSrcPos, mDragPos);
			}
			mSrcPos = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			mSrcPos = INVALID_POSITION;
			break;
		}
		return true;
	}
}
