/*
 * Draws a radar-style chart of live Wi-Fi networks, with one horizontal line per channel and one
 * oval per network on that line. The oval's size follows the signal level, the fill pattern
 * follows the security value, and the label sits alternately below or above the oval. setSettings
 * fixes the channel range and the extra channel mappings. setNetworkInformation then supplies a
 * level-sorted list, so it must come after setSettings, and onDraw needs both before it runs. Each
 * onDraw matches list items to persistent Blob records by unique id, lays them out, advances their
 * one-second fade, move and resize animations, and posts another frame while any blob is still
 * animating.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belbevio.WifiManager.util.FontCompat;

public class ScanRadarView extends View {
    private static final boolean PROFILE = false;

    /**
     * RGB only; createPaintObjects replaces the top byte of each color with the alpha taken from
     * mBlobAlpha.
     */
    private static final int[] gDefaultBlobColors = {
            0x3366CC, 0x669900, 0xFF9900, 0xCC0000
    };

    /**
     * Each animation runs for this long, and on the first frame past its end updateAnimation snaps
     * the current values to their targets.
     */
    private static final int RESIZE_DURATION_MS = 1000;
    private static final int MOVE_DURATION_MS = 1000;
    private static final int FADE_IN_DURATION_MS = 1000;

    /**
     * Levels at or below the minimum get scale 2 and levels at or above the maximum get scale 5;
     * between them the scale grows linearly in 5 dB steps.
     */
    private static final int OVAL_MIN_LEVEL = -85;
    private static final int OVAL_MAX_LEVEL = -55;
    private static final float OVAL_MIN_SCALE = 2.0f;
    private static final float OVAL_MAX_SCALE = 5.0f;
    private static final float OVAL_LEVEL_STEP = 5.0f;

    /**
     * Suffix drawn after each network's numeric level when dBm display is on.
     */
    private static final String DBM = "dbm";

    // Blob state flags
    private static final int FLAG_FADEIN = 1;
    /**
     * Set by onDraw when a blob's target position or label side changes.
     */
    private static final int FLAG_MOVE = 2;
    /**
     * Set by resetKnownItems, or set alone when a blob was missing from the latest list; onDraw
     * rebuilds such a blob on its next sighting.
     */
    private static final int FLAG_STALE = 4;
    private static final int FLAG_RESIZE = 8;
    /**
     * Set only by the Blob constructor; onDraw places a blob directly, with no move or resize,
     * only while flags equal exactly this value.
     */
    private static final int FLAG_FROM_NOTHING = 256;

    private APState mAPState;
    private ScanSettings mSettings;
    /**
     * Live items sorted by descending level, so the strongest network on each channel is laid out
     * first.
     */
    private List<APList.Item> mAPList;

    private int mMinChannel = 1;
    private int mMaxChannel = 12;
    /**
     * Extra channels beyond the min..max range; their count is added to the number of lines drawn.
     */
    private ChannelTable mChannelMappings;

    private int mTextColor;
    private int mTextShadowColor;
    /**
     * Only the top byte is used: it is ORed into every blob color, and shifting it right by 24
     * gives the fill alpha that fade-in ends at.
     */
    private int mBlobAlpha;
    private int[] mBlobColors;

    /**
     * Running counter that hands out color indices; onDraw reduces each index modulo the number of
     * colors.
     */
    private int mNextColorIndex;

    /**
     * Per-network drawing record kept across frames. For center, label side and radii it holds a
     * "from", a target and a "cur" value, and updateAnimation interpolates "cur" from "from"
     * toward the target.
     */
    private static class Blob {
        final String ssid;
        final String bssid;
        final String alias;
        final String label;
        /**
         * Measured once with the network-name paint; drawNetName uses it to place the dBm text
         * after the label.
         */
        float labelWidth;

        // Current animation values
        int flags;
        long moveStartTime;
        long fadeStartTime;
        float fromCenterX;
        float fromCenterY;
        float centerX;
        float centerY;
        float curCenterX;
        float curCenterY;
        int fromIndex;
        int targetIndex;
        /**
         * Label side: the target is +1 or -1, and during a move curIndex passes through 0, so
         * getTextY slides the label across the oval's center.
         */
        float curIndex;
        /**
         * Fill alpha ramps up to the caller's maxAlpha; textAlpha ramps up to 255.
         */
        int alpha;
        int textAlpha;

        // Resize animation values
        long resizeStartTime;
        float fromRadiusX;
        float fromRadiusY;
        float radiusX;
        float radiusY;
        float curRadiusX;
        float curRadiusY;

        // Colors
        int colorIndex;

        // Scan values and update seed
        int level;
        int security;
        /**
         * Copy of mUpdateSeed from the last frame that saw this network in the list; a mismatch
         * marks it stale.
         */
        int seed;

        /**
         * Starts as FLAG_FROM_NOTHING so the first layout sets all positions at once. A non-null
         * alias replaces the SSID as the label.
         */
        Blob(String ssid, String bssid, Paint paint, int colorIndex, String alias) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.alias = alias;
            this.flags = FLAG_FROM_NOTHING;
            this.label = this.alias != null ? this.alias : ssid;
            this.labelWidth = paint.measureText(this.label);
            this.colorIndex = colorIndex;
        }

        public float getLeft() {
            return this.curCenterX - this.curRadiusX;
        }

        /**
         * Bounding box of the oval at its current animated center and radii, filled into the
         * caller's reused rect.
         */
        void fillBounds(RectF rect) {
            rect.set(this.curCenterX - this.curRadiusX, this.curCenterY - this.curRadiusY,
                    this.curCenterX + this.curRadiusX, this.curCenterY + this.curRadiusY);
        }

        /**
         * Returns false only when no flags are set. It returns true even on the call that finishes
         * the last animation, so the caller schedules one more frame showing the final values.
         */
        boolean updateAnimation(long curTime, int maxAlpha) {
            if (this.flags == 0) {
                return false;
            }

            if ((this.flags & FLAG_FADEIN) != 0) {
                if (this.fadeStartTime + FADE_IN_DURATION_MS <= curTime) {
                    this.flags &= ~FLAG_FADEIN;
                    this.alpha = maxAlpha;
                    this.textAlpha = 255;
                }
                else {
                    // Linear ramp, for example 500 ms into the fade with maxAlpha 128 gives 128 *
                    // 500 / 1000 = 64; the clamps cap the result at the maximum.
                    this.alpha = (int) (maxAlpha * (curTime - this.fadeStartTime)
                                               / FADE_IN_DURATION_MS);
                    if (this.alpha > maxAlpha) {
                        this.alpha = maxAlpha;
                    }

                    this.textAlpha = (int) (255 * (curTime - this.fadeStartTime)
                                                / FADE_IN_DURATION_MS);
                    if (this.textAlpha > 255) {
                        this.textAlpha = 255;
                    }
                }
            }

            if ((this.flags & FLAG_MOVE) != 0) {
                // On completion the from, current and target values are made equal, so a later
                // move starts from the resting position.
                if (this.moveStartTime + MOVE_DURATION_MS <= curTime) {
                    this.flags &= ~FLAG_MOVE;
                    this.fromCenterX = this.centerX;
                    this.fromCenterY = this.centerY;
                    this.curCenterX = this.centerX;
                    this.curCenterY = this.centerY;
                    this.fromIndex = this.targetIndex;
                    this.curIndex = this.targetIndex;
                }
                else {
                    // Example: 250 ms in gives frac 0.25, so a move from x = 100 to x = 140 draws
                    // at x = 110.
                    float frac = (float) (curTime - this.moveStartTime) / MOVE_DURATION_MS;
                    if (frac >= 1.0f) {
                        frac = 1.0f;
                    }
                    this.curCenterX = this.fromCenterX + (this.centerX - this.fromCenterX) * frac;
                    this.curCenterY = this.fromCenterY + (this.centerY - this.fromCenterY) * frac;
                    this.curIndex = this.fromIndex + (this.targetIndex - this.fromIndex) * frac;
                }
            }

            if ((this.flags & FLAG_RESIZE) != 0) {
                // Same scheme as the move: snap at the end, otherwise interpolate the radii by
                // elapsed fraction.
                if (this.resizeStartTime + RESIZE_DURATION_MS <= curTime) {
                    this.flags &= ~FLAG_RESIZE;
                    this.fromRadiusX = this.radiusX;
                    this.fromRadiusY = this.radiusY;
                    this.curRadiusX = this.radiusX;
                    this.curRadiusY = this.radiusY;
                }
                else {
                    float frac = (float) (curTime - this.resizeStartTime) / RESIZE_DURATION_MS;
                    if (frac >= 1.0f) {
                        frac = 1.0f;
                    }
                    this.curRadiusX = this.fromRadiusX + (this.radiusX - this.fromRadiusX) * frac;
                    this.curRadiusY = this.fromRadiusY + (this.radiusY - this.fromRadiusY) * frac;
                }
            }

            return true;
        }

        /**
         * Anchor for the label: curIndex 1 gives the oval's bottom edge and -1 gives its top edge,
         * with the current vertical radius as the distance.
         */
        float getTextY() {
            final float gap = this.curRadiusY * this.curIndex;
            return this.curCenterY + gap;
        }

    }

    /**
     * Blobs keyed by the list item's uniqueIdLive; entries are only added or replaced, never
     * removed, so color indices survive stale rebuilds.
     */
    private final android.support.v4.util.LongSparseArray<Blob> mBlobs;

    /**
     * Blobs on one channel, in the order of the sorted list.
     */
    private static class ChannelLine {
        final List<Blob> items = new ArrayList<Blob>();
    }

    /**
     * Indexed by channel index starting at 1, so slot 0 stays unused. The array is reused across
     * frames and its lines are cleared at the start of each onDraw.
     */
    private ChannelLine[] mChannelLines;

    private final AdvancedOptions mAdvancedOptions;
    private final SparseArray<String> mChannelLabelCache;
    /**
     * Grouping is off, so channel numbers and levels print as bare digits with no thousands
     * separators.
     */
    private final NumberFormat mNumberFormat;

    private Paint mPaintHorzLines;
    /**
     * Each color gets three paints: solid fill, checkered fill for security value 0, and a thick
     * outline for the connected network.
     */
    private Paint[] mPaintSolid;
    private Paint[] mPaintCheckered;
    private Paint[] mPaintBright;
    private Paint mPaintChannelText;
    /**
     * Gap between the label and the dBm value, and between the value and the suffix; both rounded
     * to whole pixels.
     */
    private int mDbmValueSpacing;
    private int mDbmSuffixSpacing;

    private Paint.FontMetrics mFmChannelText;
    private Paint mPaintNetName;
    private Paint mPaintNetConnected;
    private Paint mPaintNetDbmValue;
    private Paint mPaintNetDbmSuffix;
    private Paint.FontMetrics mFmNetName;
    private Rect mRectNetName;

    /**
     * Per-frame stamp that onDraw advances; blobs not stamped with the current value are treated
     * as missing from the list.
     */
    private int mUpdateSeed;

    /**
     * Reads colors and alpha from the theme, falling back to defaults, then builds every paint
     * once so onDraw only changes alpha values.
     */
    public ScanRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.WifiTheme);
        this.mTextColor = arr.getColor(R.styleable.WifiTheme_radarTextColor, 0xFF000000);
        this.mTextShadowColor = arr.getColor(R.styleable.WifiTheme_radarTextShadowColor, 0);
        // Read as a color, but only its alpha byte matters; the default gives alpha 0x80 (128).
        this.mBlobAlpha = arr.getColor(R.styleable.WifiTheme_radarBlobAlpha, 0x80000000);

        int blobColorId = arr.getResourceId(R.styleable.WifiTheme_radarBlobColors, 0);
        arr.recycle();

        // Resource arrays are not loaded in the layout editor, so edit mode falls back to the
        // default colors.
        if (blobColorId != 0 && !this.isInEditMode()) {
            Resources res = context.getResources();
            this.mBlobColors = res.getIntArray(blobColorId);
        }

        if (this.mBlobColors == null || this.mBlobColors.length == 0) {
            this.mBlobColors = gDefaultBlobColors;
        }

        this.mBlobs = new android.support.v4.util.LongSparseArray<Blob>();

        this.mAdvancedOptions = AdvancedOptions.getInstance(context);
        this.mChannelLabelCache = new SparseArray<String>();

        this.mNumberFormat = java.text.NumberFormat.getNumberInstance();
        this.mNumberFormat.setGroupingUsed(false);

        this.createPaintObjects(context);

        this.setContentDescription(context.getString(R.string.menu_radar));
    }


    /**
     * Sets the full oval width and height, not radii. The height is the line step times a
     * level-based scale divided by 2.5, and the width is 2.25 times that height.
     */
    private void calculateOvalSize(PointF ovalSize, int width, float height, int level) {
        float size;

        if (level <= OVAL_MIN_LEVEL) {
            size = OVAL_MIN_SCALE;
        }
        else if (level >= OVAL_MAX_LEVEL) {
            size = OVAL_MAX_SCALE;
        }
        else {
            // Scale grows with the level, rounded to whole level steps
            float levelDiff = level - OVAL_MIN_LEVEL;

            // Example: level -62 gives levelDiff 23, which rounds to 5 steps or 25; 25 * 3 / 30 =
            // 2.5, so the scale is 4.5. With a 40 px step the oval is 72 px high and 162 px wide.
            size = OVAL_MIN_SCALE + Math.round(levelDiff / OVAL_LEVEL_STEP) * OVAL_LEVEL_STEP
                    * (OVAL_MAX_SCALE - OVAL_MIN_SCALE) / (OVAL_MAX_LEVEL - OVAL_MIN_LEVEL);
        }

        height = height * size / 2.5f;

        ovalSize.set(height * 2.25f, height);
    }

    @SuppressWarnings("ResourceType")
    private void createPaintObjects(Context context) {
        final Resources res = context.getResources();
        final int blobCount = this.mBlobColors.length;

        this.mPaintSolid = new Paint[blobCount];
        this.mPaintCheckered = new Paint[blobCount];
        this.mPaintBright = new Paint[blobCount];

        for (int i = 0; i < blobCount; i++) {
            // The blob alpha replaces whatever alpha the configured color carried.
            final int colorWithAlpha = this.mBlobAlpha | (this.mBlobColors[i] & 0x00FFFFFF);

            {
                final Paint p = new Paint();
                p.setColor(colorWithAlpha);
                p.setAntiAlias(true);
                p.setStyle(Paint.Style.FILL);
                this.mPaintSolid[i] = p;
            }

            {
                final Paint p = new Paint();
                // A 2x2 bitmap with two transparent diagonal cells makes a checkerboard. Repeat
                // tiling plus a 3x scale gives 3-pixel squares.
                Bitmap bm = Bitmap.createBitmap(new int[]{0, colorWithAlpha, colorWithAlpha, 0}, 2, 2,
                        Bitmap.Config.ARGB_8888);
                BitmapShader shader = new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Matrix m = new Matrix();
                m.setScale(3.0f, 3.0f);
                shader.setLocalMatrix(m);
                p.setShader(shader);
                p.setStyle(Paint.Style.FILL);
                this.mPaintCheckered[i] = p;
            }

            {
                // Adds 1 << 29, which is 0x20, to the alpha byte, so alpha 0x80 becomes 0xA0;
                // onDraw sets this paint to alpha 255 before each use.
                final int brightColor = (colorWithAlpha & 0x00FFFFFF) | (this.mBlobAlpha + (1 << 29));
                final Paint p = new Paint();
                p.setColor(brightColor);
                p.setAntiAlias(true);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(res.getDimension(R.dimen.radar_mode_thick_paint_size));
                this.mPaintBright[i] = p;
            }
        }

        final FontCompat fc = FontCompat.get(context);

        this.mPaintChannelText = new Paint();
        // Text color is forced opaque whatever alpha the theme gave.
        this.mPaintChannelText.setColor(this.mTextColor | 0xFF000000);
        this.mPaintChannelText.setTypeface(fc.fontDefault);
        this.mPaintChannelText.setTextSize(res.getDimension(R.dimen.radar_mode_text_size_channel));
        this.mPaintChannelText.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The copy inherits color, typeface and anti-aliasing from the channel paint; only the
        // size differs.
        this.mPaintNetDbmValue = new Paint(this.mPaintChannelText);
        this.mPaintNetDbmValue.setTextSize(res.getDimension(R.dimen.radar_mode_text_size_dbm_value));

        this.mPaintNetDbmSuffix = new Paint(this.mPaintChannelText);
        this.mPaintNetDbmSuffix.setTextSize(res.getDimension(R.dimen.radar_mode_text_size_dbm_suffix));

        this.mPaintNetName = new Paint();
        this.mPaintNetName.setColor(this.mTextColor | 0xFF000000);
        this.mPaintNetName.setTypeface(Typeface.DEFAULT);
        this.mPaintNetName.setTextSize(res.getDimension(R.dimen.radar_mode_text_size_network));
        this.mPaintNetName.setFlags(Paint.ANTI_ALIAS_FLAG);

        this.mPaintNetConnected = new Paint(this.mPaintNetName);
        this.mPaintNetConnected.setTypeface(fc.fontBold);
        // Falls back to synthetic bold when the bold typeface's style bits share nothing with
        // fc.styleBold.
        final int styleBold = fc.fontBold.getStyle();
        if ((fc.styleBold & styleBold) == 0) {
            this.mPaintNetConnected.setFakeBoldText(true);
        }
        this.mPaintNetConnected.setTextSize(res.getDimension(R.dimen.radar_mode_text_size_current));

        // Only the two name paints get a glow, and only when the theme sets a non-zero shadow
        // color.
        if (this.mTextShadowColor != 0) {
            final float size = res.getDimension(R.dimen.radar_mode_text_shadow_size);
            this.mPaintNetName.setShadowLayer(size, 0f, 0f, this.mTextShadowColor);
            this.mPaintNetConnected.setShadowLayer(size, 0f, 0f, this.mTextShadowColor);
        }

        this.mDbmValueSpacing = (int) (this.mPaintNetName.measureText(" ") + 0.5f);
        this.mDbmSuffixSpacing = (int) (this.mPaintNetDbmValue.measureText(" ") / 2 + 0.5f);

        // Font metrics are cached once here, because onDraw and drawNetName use them every frame.
        this.mFmChannelText = this.mPaintChannelText.getFontMetrics();
        this.mFmNetName = this.mPaintNetName.getFontMetrics();

        this.mRectNetName = new Rect();

        this.mPaintHorzLines = new Paint();
        // Half-transparent gray for the channel lines.
        this.mPaintHorzLines.setColor(0x80808080);
    }

    /**
     * The connected network uses the bold paint at its own alpha. Other names share one paint
     * whose alpha is reset to each blob's textAlpha before drawing, and the dBm text is not faded.
     */
    private void drawNetName(Canvas canvas, Blob blob, boolean isCurrent) {
        final Paint p;

        if (isCurrent) {
            p = this.mPaintNetConnected;
        }
        else {
            p = this.mPaintNetName;
            p.setAlpha(blob.textAlpha);
        }

        final float l = blob.getLeft();
        final float y0 = blob.getTextY();
        p.getTextBounds(blob.label, 0, blob.label.length(), this.mRectNetName);

        float y;
        // Below center, the baseline sits one descent under the bottom edge. Otherwise the
        // baseline is pushed down by the glyph height (rect.top is negative) less the descent, so
        // the text hangs just under the top edge.
        if (y0 > blob.curCenterY) {
            y = y0 + this.mFmNetName.descent;
        } else {
            y = y0 - this.mRectNetName.top - this.mFmNetName.descent;
        }

        canvas.drawText(blob.label, l, y, p);

        if (this.mSettings != null && this.mSettings.showDbmLevels) {
            // The value starts one space after the measured label, and the suffix half a
            // value-space after the value.
            final float x = l + (blob.labelWidth + this.mDbmValueSpacing);
            final String levelText = this.mNumberFormat.format(blob.level);
            canvas.drawText(levelText, x, y, this.mPaintNetDbmValue);
            canvas.drawText(DBM, x + (this.mPaintNetDbmValue.measureText(levelText) + this.mDbmSuffixSpacing), y, this.mPaintNetDbmSuffix);
        }
    }

    /**
     * Channel numbers are formatted once and cached by channel.
     */
    private String getChannelLabel(int channel) {
        String res = this.mChannelLabelCache.get(channel);
        if (res != null) {
            return res;
        }

        res = this.mNumberFormat.format(channel);
        this.mChannelLabelCache.put(channel, res);
        return res;
    }

    /**
     * Hands out 0 through 65536, then wraps to 0; only the value modulo the color count reaches a
     * paint, so consecutive new networks cycle through the colors.
     */
    private int nextColorIndex() {
        int res = this.mNextColorIndex++;
        if (this.mNextColorIndex > 65536) {
            this.mNextColorIndex = 0;
        }
        return res;
    }

    /**
     * Marks every blob stale so the next draw rebuilds each visible one, re-reading aliases and
     * fading it in again, while keeping its color.
     */
    private void resetKnownItems() {
        for (int i = this.mBlobs.size() - 1; i >= 0; i--) {
            this.mBlobs.valueAt(i).flags |= FLAG_STALE;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The step of 7 changes the stamp on every frame, and the modulus keeps it bounded.
        this.mUpdateSeed = (this.mUpdateSeed + 7) % 1048575;

        final Resources res = this.getContext().getResources();
        final int offset2_4 = res.getDimensionPixelOffset(R.dimen.radar_mode_offset_2_4ghz);

        boolean need_animation = false;
        final long curTime = System.currentTimeMillis();
        // mChannelMappings must already be set by setSettings at this point.
        final int extChannels = this.mChannelMappings.size();

        // Example: channels 1 to 12 plus 3 mapped extra channels give 15 lines.
        final int usedChannelCount = this.mMaxChannel - this.mMinChannel + 1 + extChannels;

        final ChannelLine[] lines;

        final int lines_x0;
        // With extra channels the lines start at a different left offset.
        if (extChannels != 0) {
            lines_x0 = res.getDimensionPixelOffset(R.dimen.radar_mode_offset_5_ghz);
        }
        else {
            lines_x0 = offset2_4;
        }

        // Destroy the channel lines, or at least the items within them!
        if (this.mChannelLines == null || this.mChannelLines.length < usedChannelCount + 1) {
            this.mChannelLines = new ChannelLine[usedChannelCount + 1];
        }
        else {
            for (ChannelLine item : this.mChannelLines) {
                if (item == null) {
                    continue;
                }

                item.items.clear();
            }
        }

        lines = this.mChannelLines;

        if (this.mAPList != null) {
            Blob blob;

            for (APList.Item listItem : this.mAPList) {
                if (!listItem.is_live) {
                    continue;
                }

                // Items whose channel maps outside 1..usedChannelCount are not drawn.
                final int channel = ChannelTable.indexOfChannel(listItem.channel, this.mMinChannel, this.mMaxChannel,
                        this.mChannelMappings);
                if (channel <= 0 || channel > usedChannelCount) {
                    continue;
                }

                ChannelLine line = lines[channel];
                if (line == null) {
                    lines[channel] = line = new ChannelLine();
                }

                blob = this.mBlobs.get(listItem.uniqueIdLive);
                // A new or stale entry gets a fresh Blob, so it fades in again from its first
                // layout. A stale blob keeps its old color index.
                if (blob == null || (blob.flags & FLAG_STALE) != 0) {
                    int colorIndex;

                    if (blob != null) {
                        colorIndex = blob.colorIndex;
                    }
                    else {
                        colorIndex = this.nextColorIndex();
                    }

                    final AdvancedOptions.ApOptions adv_item = this.mAdvancedOptions.lookup(listItem.ssid, listItem.bss);

                    final String alias;
                    if (adv_item != null && !TextUtils.isEmpty(adv_item.displayName)) {
                        alias = adv_item.displayName;
                    }
                    else {
                        alias = null;
                    }

                    blob = new Blob(listItem.ssid, listItem.bss, this.mPaintNetName, colorIndex, alias);
                    this.mBlobs.put(listItem.uniqueIdLive, blob);

                    need_animation = true;
                }

                // Scan values are refreshed on every frame for every blob, and the stamp marks the
                // blob as present.
                blob.level = listItem.level;
                blob.security = listItem.security;
                blob.seed = this.mUpdateSeed;

                line.items.add(blob);
            }

            // Blobs not seen this frame become stale. Assigning the flag replaces all other flags,
            // which ends any running animation.
            for (int i = this.mBlobs.size() - 1; i >= 0; i--) {
                final Blob tmp = this.mBlobs.valueAt(i);
                if (tmp.seed != this.mUpdateSeed) {
                    tmp.flags = FLAG_STALE;
                }
            }
        }

        final int width = this.getWidth();
        final int height = this.getHeight();

        final Paint.FontMetrics fm = this.mFmChannelText;
        // Ascent is negative, so subtracting half of ascent plus descent centers the digits
        // vertically on each line.
        final float text_height_center_offset = fm.ascent + fm.descent;

        final float divider = 1.50f;
        // The height is split into usedChannelCount + 1.5 steps, with the first line at 1.25
        // steps. Example: height 401 with 15 lines gives a step of about 24.2 and the first line
        // at about 30.3.
        float vert_step = (height - 1f) / (usedChannelCount + 1f * divider);

        float y = vert_step * 1.25f;

        for (int channel = 1; channel <= usedChannelCount; channel++) {
            canvas.drawLine(lines_x0, y, width, y, this.mPaintHorzLines);
            canvas.drawText(this.getChannelLabel(ChannelTable.channelOfIndex(channel, this.mMinChannel, this.mMaxChannel,
                    this.mChannelMappings)), 0.5f, y - text_height_center_offset / 2f,
                    this.mPaintChannelText);

            final ChannelLine line = lines[channel];
            if (line != null) {
                PointF oval_size = new PointF();
                final List<Blob> items = line.items;
                // Blobs on a line run left to right, each 0.75 of the previous oval's width
                // further on so they overlap. Each one sits 5% of the previous oval's height
                // higher, and label sides alternate.
                float blob_x = lines_x0 + 10.0f;
                float center_y = y;
                int blob_side = 1;

                for (Blob blob : items) {
                    this.calculateOvalSize(oval_size, width, vert_step, blob.level);

                    float center_x = oval_size.x / 2 + blob_x;

                    float rx = oval_size.x / 2;
                    float ry = oval_size.y / 2;

                    // A freshly created blob is placed at its target with no move or resize and
                    // starts fading in.
                    if (blob.flags == FLAG_FROM_NOTHING) {
                        // Just appeared!
                        blob.fromCenterX = blob.centerX = blob.curCenterX = center_x;
                        blob.fromCenterY = blob.centerY = blob.curCenterY = center_y;
                        blob.curIndex = blob.fromIndex = blob.targetIndex = blob_side;
                        blob.fromRadiusX = blob.radiusX = blob.curRadiusX = rx;
                        blob.fromRadiusY = blob.radiusY = blob.curRadiusY = ry;
                        blob.flags = FLAG_FADEIN;
                        blob.fadeStartTime = curTime;
                    }
                    else {
                        // In existence, update if need be...
                        if (Math.abs(blob.centerX - center_x) >= 0.5f
                                || Math.abs(blob.centerY - center_y) >= 0.5f
                                || blob.targetIndex != blob_side) {
                            blob.fromCenterX = blob.curCenterX;
                            blob.fromCenterY = blob.curCenterY;
                            blob.centerX = center_x;
                            blob.centerY = center_y;
                            blob.targetIndex = blob_side;

                            blob.flags |= FLAG_MOVE;
                            blob.moveStartTime = curTime;
                        }
                        // A level change restarts the resize from the current animated radii.
                        if (blob.radiusX != rx || blob.radiusY != ry) {
                            blob.fromRadiusX = blob.curRadiusX;
                            blob.fromRadiusY = blob.curRadiusY;
                            blob.radiusX = rx;
                            blob.radiusY = ry;
                            blob.flags |= FLAG_RESIZE;
                            blob.resizeStartTime = curTime;
                        }
                    }

                    blob_x += oval_size.x * 0.75f;
                    center_y -= oval_size.y * 0.05f;
                    blob_side = -blob_side;
                }
            }

            y += vert_step;
        }

        // Second pass: animations advance after layout has set every target, then ovals are drawn
        // at their current values.
        for (int channel = 1; channel <= usedChannelCount; channel++) {
            final ChannelLine line = lines[channel];
            if (line == null) {
                continue;
            }

            RectF rect = new RectF();

            for (Blob blob : line.items) {
                final int colorIndex = blob.colorIndex % this.mBlobColors.length;
                need_animation |= blob.updateAnimation(curTime, this.mBlobAlpha >>> 24);

                blob.fillBounds(rect);

                Paint p;
                if (blob.security == 0) {
                    p = this.mPaintCheckered[colorIndex];
                }
                else {
                    p = this.mPaintSolid[colorIndex];
                }
                // The paints are shared between blobs, so alpha must be set before every oval.
                p.setAlpha(blob.alpha);
                canvas.drawOval(rect, p);

                // The connected network also gets a full-alpha thick outline in its color.
                if (this.mAPState.state == APState.AP_CONNECTED && this.mAPState.isCurrent(blob.ssid, blob.bssid)) {
                    p = this.mPaintBright[colorIndex];
                    p.setAlpha(255);
                    canvas.drawOval(rect, p);
                }
            }
        }

        // Names are drawn after all ovals so text stays on top. The connected network's name is
        // held back and drawn last in bold; if several blobs match, only the last matching blob is
        // held back and the earlier ones are drawn as plain names.
        Blob selectedBlob = null;

        for (int channel = 1; channel <= usedChannelCount; channel++) {
            final ChannelLine line = lines[channel];
            if (line == null) {
                continue;
            }

            for (Blob blob : line.items) {
                if (this.mAPState.state == APState.AP_CONNECTED && this.mAPState.isCurrent(
                        blob.ssid, blob.bssid)) {
                    if (selectedBlob != null) {
                        this.drawNetName(canvas, selectedBlob, false);
                    }
                    selectedBlob = blob;
                }
                else {
                    this.drawNetName(canvas, blob, false);
                }
            }
        }

        if (selectedBlob != null) {
            this.drawNetName(canvas, selectedBlob, true);
        }

        // Schedules another frame while any blob reported animation or a blob was created this
        // frame.
        if (need_animation) {
            this.postInvalidate();
        }
    }

    /**
     * A zero spec is UNSPECIFIED with size 0 and is passed through unchanged. Otherwise the step
     * comes from the width when the view is wider than tall, so lines are not squeezed. Extra
     * channels shrink the step by 20% and add lines, and the height grows to fit. Example: width
     * 1000 and height 600 with 12 channels give a step of 999 / 13.5 = 74 and a minimum height of
     * 13.5 * 74 + 1 = 1000.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightMeasureSpec != 0) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            final float divider = 1.50f;

            boolean change = false;
            int usedChannelCount = this.mMaxChannel - this.mMinChannel + 1;
            final float stepCount = usedChannelCount + divider;
            int vert_step = (int) ((height - 1f) / stepCount);

            if (width > height) {
                vert_step = (int) ((width - 1f) / stepCount);
                change = true;
            }

            if (this.mChannelMappings != null) {
                int extChannels = this.mChannelMappings.size();
                if (extChannels != 0) {
                    vert_step = (int) (vert_step * 0.8f);
                    usedChannelCount += extChannels;
                    change = true;
                }
            }

            // Grow the height so that every channel line gets its step
            if (change) {
                final int minHeight = Math.max(height, (int) ((usedChannelCount + divider) * vert_step + 1f));
                // Keeps the caller's measure mode and raises only the size; Math.max never shrinks
                // the given height.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(minHeight, MeasureSpec.getMode(heightMeasureSpec));
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void resetNetworkList() {
        this.resetKnownItems();
    }

    /**
     * Reads mSettings, so setSettings must have been called. The list is sorted by descending
     * level before the redraw.
     */
    public void setNetworkInformation(APState currentAp, APList apList) {
        this.mAPState = currentAp;

        this.mAPList = apList.buildLiveItems(currentAp, null, this.mSettings.includeHidden);
        Collections.sort(this.mAPList, (lhs, rhs) -> rhs.level - lhs.level);

        this.invalidate();
    }

    /**
     * Changing the channel range or mappings invalidates the layout. Blobs are marked for rebuild,
     * and the minimum height is cleared so onMeasure recomputes it.
     */
    public void setSettings(ScanSettings settings) {
        this.mSettings = settings;

        this.mMaxChannel = this.mSettings.maxChannel;
        this.mChannelMappings = ChannelTable.forBand(this.mSettings.channelMappingConfig);

        this.resetKnownItems();
        this.setMinimumHeight(0);
        this.requestLayout();
    }

    /**
     * Copies the connected network's fresh level into its list item, so its oval resizes on the
     * next draw without waiting for a new scan list.
     */
    public void updateWifiState(APState wifiState) {
        if (this.mAPList != null && wifiState.state == APState.AP_CONNECTED) {
            for (APList.Item item : this.mAPList) {
                if (wifiState.isCurrent(item)) {
                    item.level = wifiState.level;
                }
            }
        }

        this.invalidate();
    }

}
