/*
 * Draws an indeterminate progress bar made of five translucent colored bars that slide
 * horizontally at different speeds and widths, wrapping around at the right edge. Each draw
 * advances mProgress from the animation clock and, while the view is attached and not stopped,
 * schedules the next frame 30 ms later. The inner drawable turns that progress value into bar
 * positions. hide fades the view down to a quarter alpha and then sets it GONE; show cancels the
 * fade and restores full alpha.
 */
package org.belbevio.WifiManager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ColorProgressView extends View {
    /**
     * Progress grows by 0.5 per second of elapsed time, so it resets to zero after 3600 seconds.
     */
    private static final float MAX_PROGRESS = 1800.0f;
    private static final float SCALE = 0.5f;
    private static final float HIDE_ALPHA = 0.25f;
    private static final int HIDE_DURATION = 500;
    private static final int HIDE_DELAY = 100;

    private float mProgress;
    private long mLastTime;
    private ProgressDrawable mDrawable;
    private float mNormalAlpha;

    private ViewPropertyAnimator mHideAnimator;

    private boolean mIsAttached;
    private boolean mIsStopped;

    private int mMinWidth;
    private int mMaxWidth;
    private int mMinHeight;
    private int mMaxHeight;

    private static class ProgressDrawable extends Drawable {
        /**
         * Colors have zero alpha here; the alpha 0xA0 is added when each paint is first created.
         */
        private static final int[] colors = {
            0x00F44336,
            0x004CAF50,
            0x002196F3,
            0x003F51B5,
            0x00FFC107,
        };

        private final Paint[] paints = new Paint[colors.length];
        private int height;
        private int maxWidth;
        private Rect bounds = new Rect();
        private float progress;

        public ProgressDrawable(Context context) {
            Resources res = context.getResources();
            height = res.getDimensionPixelSize(R.dimen.color_progress_min_height);
            maxWidth = res.getDimensionPixelSize(R.dimen.color_progress_max_width);
        }

        public void setProgress(float progress) {
            this.progress = progress;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            int width = bounds.width();
            if (width <= 0) {
                return;
            }

            // Each bar is narrower and moves faster than the one before it, wrapping around
            float p = progress * maxWidth / width;
            float f = 0.5f;
            float m = 1.0f;
            for (int i = 0, max = colors.length; i < max; i++) {
                Paint paint = paints[i];
                if (paint == null) {
                    paints[i] = paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xA0000000 | colors[i]);
                }

                float left = bounds.left + ((int) (p * m * width)) % width;
                float right = left + ((int) (f * width));
                // A bar that runs past the right edge is drawn as two pieces: the tail up to the
                // right edge, and the overflow from the left edge. The overflow math relies on
                // bounds.left being 0, which the view always sets.
                if (right <= bounds.right) {
                    canvas.drawRect(left, bounds.top, right, bounds.bottom, paint);
                }
                else {
                    canvas.drawRect(bounds.left, bounds.top, right - bounds.width(), bounds.bottom,
                            paint);
                    canvas.drawRect(left, bounds.top, bounds.right, bounds.bottom, paint);
                }

                f /= 1.45f;
                m *= 1.25f;
            }
        }
        
        /**
         * Alpha and color filter are ignored; fading is done with the view's own alpha.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
        
        @Override
        public int getIntrinsicHeight() {
            return height;
        }
        
        @Override
        public int getIntrinsicWidth() {
            // Reports no intrinsic width, so onMeasure gets max(mMinWidth, min(mMaxWidth, -1)),
            // which is mMinWidth.
            return -1;
        }
        
        @Override
        protected void onBoundsChange(Rect bounds) {
            this.bounds.set(bounds);
        }
    };

    public ColorProgressView(Context context) {
        super(context);
        init(context, null);
    }

    public ColorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mDrawable = new ProgressDrawable(context);

        mDrawable.setCallback(this);
        // Defaults come from the dimension resources; minWidth, maxWidth, minHeight and maxHeight
        // set in XML override them.
        mMinHeight = mMaxHeight = mDrawable.getIntrinsicHeight();
        mMinWidth = mMaxWidth = mDrawable.maxWidth;

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.minWidth,
                android.R.attr.maxWidth,
                android.R.attr.minHeight,
                android.R.attr.maxHeight,
            });

            mMinWidth = ta.getDimensionPixelSize(0, mMinWidth);
            mMaxWidth = ta.getDimensionPixelSize(1, mMaxWidth);
            mMinHeight = ta.getDimensionPixelSize(2, mMinHeight);
            mMaxHeight = ta.getDimensionPixelSize(3, mMaxHeight);

            ta.recycle();
        }

        mNormalAlpha = 1.0f;
        setAlpha(mNormalAlpha);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        long now = AnimationUtils.currentAnimationTimeMillis();
        // Advances by the time elapsed since the last draw; a 30 ms frame adds 30 * 0.5 / 1000 =
        // 0.015.
        mProgress += ((now - mLastTime) * SCALE / 1000.0f);
        mLastTime = now;

        if (mProgress > MAX_PROGRESS) {
            mProgress = 0.0f;
        }

        int width = getWidth();
        int height = getHeight();

        mDrawable.setBounds(0, 0, width, height);
        mDrawable.setProgress(mProgress);
        mDrawable.draw(canvas);

        // Redraws are rescheduled only while attached and not stopped, so the loop ends on detach,
        // on setStopped(true) or after hideNow.
        if (mIsAttached && !mIsStopped) {
            postInvalidateDelayed(30L);
        }
    }

    /**
     * Fade length is proportional to the alpha left above HIDE_ALPHA: starting from 1.0 it takes
     * 375 ms after a 100 ms delay. Nothing happens if the view is not visible, a fade is already
     * running or alpha is already below 0.25.
     */
    public void hide() {
        if (getVisibility() == View.VISIBLE && mHideAnimator == null) {
            float fromAlpha = getAlpha();
            if (fromAlpha >= HIDE_ALPHA) {
                mHideAnimator = animate()
                        .alpha(HIDE_ALPHA)
                        .setDuration((int) ((fromAlpha - HIDE_ALPHA) * HIDE_DURATION))
                        .setStartDelay(HIDE_DELAY)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (mHideAnimator != null) {
                                    mHideAnimator = null;
                                    setVisibility(View.GONE);
                                }
                            }
                        });
                mHideAnimator.start();
            }
        }
    }

    /**
     * Besides hiding at once, this stops the redraw loop.
     */
    public void hideNow() {
        if (mHideAnimator != null) {
            mHideAnimator.cancel();
            mHideAnimator = null;
        }
        setVisibility(View.GONE);
        mIsStopped = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Progress and time base are reset so the bars restart from zero instead of jumping by the
        // time spent detached; then the frame loop is started.
        mIsAttached = true;
        mProgress = 0.0f;
        mLastTime = AnimationUtils.currentAnimationTimeMillis();
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mIsAttached = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(mMinWidth, Math.min(mMaxWidth, mDrawable.getIntrinsicWidth()));
        int height = Math.max(mMinHeight, Math.min(mMaxHeight, mDrawable.getIntrinsicHeight()));

        // The too-small flag is cleared on the width only, so a narrower width than asked for is
        // accepted without reporting it.
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0) & ~MEASURED_STATE_TOO_SMALL,
                resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    /**
     * Setting false does not trigger a redraw by itself; the loop resumes only after the next draw
     * of the view.
     */
    public void setStopped(boolean isStopped) {
        mIsStopped = isStopped;
    }

    public void show() {
        mIsStopped = false;
        if (mHideAnimator != null) {
            mHideAnimator.cancel();
        }
        setVisibility(View.VISIBLE);
        setAlpha(mNormalAlpha);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets invalidateSelf from the drawable's setProgress invalidate this view.
        return mDrawable == who || super.verifyDrawable(who);
    }
}
