/*
 * Loads and places ads through the Google Mobile Ads SDK, with Firebase Remote Config deciding
 * what may load. The first helper created starts a background thread that initializes the SDK,
 * then posts markAdsInitialized to the main thread, which calls enableAds on every helper
 * registered in the meantime; helpers created afterwards enable themselves with a posted call.
 * Each helper combines remote values with stored counters to decide whether an interstitial may
 * load, and picks native content, express or banner display, handing a renderer to its
 * AdViewListener. Views built by renderers sit in static weak bags shared by all helpers, so
 * onPause, onResume and onDestroy act on every tracked view. The host drives it through onStart,
 * refreshRemoteConfig, onNetworkConnected and onStop.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.belbevio.WifiManager.util.DebugSettings;
import org.belbevio.WifiManager.util.WeakBag;

public class AdHelper {
    private static final String TAG = "AdHelper";

    /**
     * The inter_count key counts refreshes made without user interaction, and inter_time holds the
     * wall-clock millis of the last shown interstitial.
     */
    private static final String PREF_ADS_NAME = "ads";
    private static final String PREF_INTER_COUNT = "inter_count";
    private static final String PREF_INTER_TIME = "inter_time";

    /**
     * Remote Config keys; the count values are compared with the stored refresh count and the time
     * values with elapsed minutes in applyRemoteConfig.
     */
    private static final String CONFIG_INTER_ON_START_ENABLED = "inter_enabled";
    private static final String CONFIG_INTER_COUNT_MIN = "inter_count_min";
    private static final String CONFIG_INTER_TIME_MIN = "inter_time_min";
    private static final String CONFIG_INTER_COUNT_MAX = "inter_count_max";
    private static final String CONFIG_INTER_TIME_MAX = "inter_time_max";
    private static final String CONFIG_NATIVE_ADS_ENABLED = "native_enabled";

    /**
     * Passed as the cache expiration argument of the fetch in refreshRemoteConfig.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Guards the initialized flag, the one-time handler and thread setup in the constructor, and
     * registration in INSTANCES.
     */
    private static final Object LOCK = new Object();
    /**
     * Helpers created before SDK init finished; the weak keys let a discarded helper be collected,
     * and markAdsInitialized enables the rest and then clears the map.
     */
    private static final WeakHashMap<AdHelper, Boolean> INSTANCES = new WeakHashMap<>();

    /**
     * Set by markAdsInitialized on the main thread after MobileAds.initialize returned; once it is
     * true, new helpers skip registration and enable themselves.
     */
    private static boolean initialized = false;
    /**
     * Main-looper handler created by the first helper; the init thread and later helpers post to
     * it so markAdsInitialized and enableAds run on the UI thread.
     */
    private static Handler handler = null;

    /**
     * Lets the host build or recycle an ad view without knowing the chosen format; the has*
     * methods tell which of the get/bind methods apply to a given renderer.
     */
    public interface AdViewRenderer {
        View getNativeExpressView(ViewGroup parent, View convertView);

        void bindNativeAd(View convertView);

        boolean hasNativeAd();

        View getBannerView(ViewGroup parent, View convertView);

        boolean hasExpressUnit();

        boolean hasBannerUnit();
    }

    /**
     * Receives the renderer for the chosen format, or null from onDestroy.
     */
    public interface AdViewListener {
        void onAdViewReady(AdViewRenderer renderer);
    }

    /**
     * Each factory method fills one ad source and leaves the others null, and the has* methods
     * test exactly those nulls.
     */
    private static class AdViewFactory implements AdViewRenderer {
        /**
         * Every express and banner view created by any factory, held weakly so pauseAll, resumeAll
         * and destroyAll reach the live views without keeping them alive.
         */
        static final WeakBag<NativeExpressAdView> expressViews = new WeakBag<>();
        static final WeakBag<AdView> bannerViews = new WeakBag<>();

        final Context context;
        final LayoutInflater inflater;
        final com.google.android.gms.ads.formats.NativeContentAd nativeAd;

        final String expressSize;
        final String expressUnitId;
        final String bannerSize;
        final String bannerUnitId;

        AdViewFactory(Context context, com.google.android.gms.ads.formats.NativeContentAd nativeAd,
                              String expressSize, String expressUnitId,
                              String bannerSize, String bannerUnitId) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);

            this.nativeAd = nativeAd;

            this.expressSize = expressSize;
            this.expressUnitId = expressUnitId;

            this.bannerSize = bannerSize;
            this.bannerUnitId = bannerUnitId;
        }

        /**
         * Splits at the first 'x', so "320x50" gives a 320 by 50 size; a string without 'x' makes
         * substring throw, and non-digits make parseInt throw.
         */
        private com.google.android.gms.ads.AdSize parseAdSize(String size) {
            // format is XXXxYYY
            int pos = size.indexOf('x');

            int xsize = Integer.parseInt(size.substring(0, pos));
            int ysize = Integer.parseInt(size.substring(pos + 1));

            return new com.google.android.gms.ads.AdSize(xsize, ysize);
        }

        static AdViewFactory forNativeAd(Context context, com.google.android.gms.ads.formats.NativeContentAd nativeAd) {
            return new AdViewFactory(context, nativeAd, null, null, null, null);
        }

        static AdViewFactory forExpressUnit(Context context, String expressSize, String expressUnitId) {
            return new AdViewFactory(context, null, expressSize, expressUnitId, null, null);
        }

        static AdViewFactory forBannerUnit(Context context, String bannerSize, String bannerUnitId) {
            return new AdViewFactory(context, null, null, null, bannerSize, bannerUnitId);
        }

        /**
         * Pauses every tracked view across all helpers, and is called from onPause.
         */
        static void pauseAll() {
            CrashLogger.logInfo(TAG, "onPauseAllAdViews");

            for (NativeExpressAdView adView : expressViews.values()) {
                adView.pause();
            }

            for (AdView adView : bannerViews.values()) {
                adView.pause();
            }
        }

        static void resumeAll() {
            CrashLogger.logInfo(TAG, "onResumeAllAdViews");

            for (NativeExpressAdView adView : expressViews.values()) {
                adView.resume();
            }

            for (AdView adView : bannerViews.values()) {
                adView.resume();
            }
        }

        /**
         * Destroys every tracked view and empties both bags, so views created afterwards start a
         * new set.
         */
        static void destroyAll() {
            CrashLogger.logInfo(TAG, "onDestroyAllAdViews");

            for (NativeExpressAdView adView : expressViews.values()) {
                adView.destroy();
            }
            expressViews.clear();

            for (AdView adView : bannerViews.values()) {
                adView.destroy();
            }
            bannerViews.clear();
        }

        @Override
        public View getNativeExpressView(ViewGroup parent, View convertView) {
            // A null convertView means no view exists yet, so a new one is tracked and inserted at
            // index 1, which requires parent to hold at least one child.
            if (convertView == null) {
                convertView = new NativeExpressAdView(context);
                expressViews.add((NativeExpressAdView) convertView);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                parent.addView(convertView, 1, lp);
            }

            // If we can verify it's already for the right ad unit
            // just move along
            Object tag = convertView.getTag(R.id.native_express_ad_tag);

            // The tag is written at the end of this method, so a matching unit id means this view
            // already requested an ad for the unit; returning avoids a new request on every
            // rebind.
            if (tag instanceof String && expressUnitId.equals(tag)) {
                return convertView;
            }

            NativeExpressAdView adView = (NativeExpressAdView) convertView;

            // Size and unit id are applied only while unset, so a recycled view keeps the values
            // from its first setup.
            if (adView.getAdSize() == null) {
                adView.setAdSize(parseAdSize(expressSize));
            }

            if (adView.getAdUnitId() == null) {
                adView.setAdUnitId(expressUnitId);
            }

            // Video creatives in the express view start muted.
            adView.setVideoOptions(new com.google.android.gms.ads.VideoOptions.Builder()
                    .setStartMuted(true)
                    .build());

            adView.loadAd(buildAdRequest());

            // Marks the view as set up for this unit so the early return above applies next time.
            convertView.setTag(R.id.native_express_ad_tag, expressUnitId);

            return convertView;
        }

        @Override
        public void bindNativeAd(View convertView) {
            // If we can verify it's already for the right nativeAd
            // just move along
            if (convertView.getTag(R.id.native_advanced_content_ad_tag) == nativeAd) {
                // Reference comparison with the tag written at the end: this exact ad object is
                // already bound to the view, so nothing is redone.
                return;
            }

            // The view must be a NativeContentAdView whose layout holds the contentad_* ids, with
            // text slots as TextViews and image and logo as ImageViews, or the casts below throw.
            NativeContentAdView contentAdView = (NativeContentAdView) convertView;

            // Connect the outer view to the views for UI purposes
            contentAdView.setHeadlineView(contentAdView.findViewById(R.id.contentad_headline));
            contentAdView.setImageView(contentAdView.findViewById(R.id.contentad_image));
            contentAdView.setBodyView(contentAdView.findViewById(R.id.contentad_body));
            contentAdView.setCallToActionView(contentAdView.findViewById(R.id.contentad_call_to_action));
            contentAdView.setLogoView(contentAdView.findViewById(R.id.contentad_logo));
            contentAdView.setAdvertiserView(contentAdView.findViewById(R.id.contentad_advertiser));

            // Populate info into the views & then associate them with the ad view
            ((TextView) contentAdView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView) contentAdView.getBodyView()).setText(nativeAd.getBody());
            ((TextView) contentAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            ((TextView) contentAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());

            // Only the first image is shown; a null or empty list leaves whatever image the view
            // already had.
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeAd.getImages();
            if (images != null && !images.isEmpty()) {
                ((ImageView) contentAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }

            com.google.android.gms.ads.formats.NativeAd.Image logo = nativeAd.getLogo();
            // Without a logo the view becomes INVISIBLE rather than GONE, so it keeps its space in
            // the layout.
            if (logo == null) {
                contentAdView.getLogoView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) contentAdView.getLogoView()).setImageDrawable(logo.getDrawable());
                contentAdView.getLogoView().setVisibility(View.VISIBLE);
            }

            contentAdView.setNativeAd(nativeAd);

            // Records which ad this view shows, for the check at the top of the method.
            contentAdView.setTag(R.id.native_advanced_content_ad_tag, nativeAd);
        }

        @Override
        public boolean hasNativeAd() {
            return nativeAd != null;
        }

        @Override
        public View getBannerView(ViewGroup parent, View convertView) {
            // Same flow as getNativeExpressView, but with a banner AdView tracked in bannerViews
            // and keyed by banner_ad_tag; parent again needs at least one child for index 1.
            if (convertView == null) {
                convertView = new AdView(context);
                bannerViews.add((AdView) convertView);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                parent.addView(convertView, 1, lp);
            }

            // If we can verify it's already for the right ad unit
            // just move along
            Object tag = convertView.getTag(R.id.banner_ad_tag);

            if (tag instanceof String && bannerUnitId.equals(tag)) {
                return convertView;
            }

            AdView adView = (AdView) convertView;

            if (adView.getAdSize() == null) {
                adView.setAdSize(parseAdSize(bannerSize));
            }

            if (adView.getAdUnitId() == null) {
                adView.setAdUnitId(bannerUnitId);
            }

            // Banner requests set no video options, unlike the express path.
            adView.loadAd(buildAdRequest());

            convertView.setTag(R.id.banner_ad_tag, bannerUnitId);

            return convertView;
        }

        @Override
        public boolean hasExpressUnit() {
            return expressUnitId != null;
        }

        @Override
        public boolean hasBannerUnit() {
            return bannerUnitId != null;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final AdViewListener listener;

    /**
     * AdUnitIds.current() returns PROD, which supplies the SDK app id and every unit id used here.
     */
    private final AdUnitIds adConfig = AdUnitIds.current();
    /**
     * Set to false in the constructor, as expressEnabled is, so maybeLoadNative can only take its
     * banner branch.
     */
    private final boolean nativeAdvancedEnabled;
    private final String expressSize;
    private final boolean expressEnabled;
    private final String bannerSize;
    /**
     * False when the size resource is empty, which turns off the banner branch.
     */
    private final boolean hasBannerSize;

    private final com.google.firebase.remoteconfig.FirebaseRemoteConfig firebaseConfig;
    private final ConnectivityManager connectivityManager;

    /**
     * True only while onNetworkConnected runs applyRemoteConfig, so that hasConnectivity skips the
     * ConnectivityManager query.
     */
    private boolean connected = false;

    /**
     * Set by enableAds; both maybeLoad methods do nothing until it is true.
     */
    private boolean resumed = false;
    private AdViewRenderer currentAd;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Set when the current interstitial fails to load, letting maybeLoadInterstitial retry, and
     * cleared in onStop.
     */
    private boolean interstitialFailed;
    private com.google.android.gms.ads.AdLoader nativeAdLoader;
    /**
     * Once a native ad has loaded, contentAd stays non-null, which stops maybeLoadNative from
     * starting another load unless nativeFailed is set.
     */
    private com.google.android.gms.ads.formats.NativeAd contentAd;
    private com.google.android.gms.ads.formats.NativeAppInstallAd appInstallAd;
    private com.google.android.gms.ads.formats.NativeContentAd advancedAd;
    /**
     * Recorded when a banner or express renderer is handed out; a non-null id means that format is
     * already set up and is not announced again.
     */
    private String bannerUnitId;
    private String expressUnitId;

    private boolean nativeEnabled;
    private boolean nativeFailed;

    /**
     * Once true it stays true, because applyRemoteConfig re-evaluates it only while it is false.
     */
    private boolean interEligible;
    /**
     * Incremented for each native load, and a failure callback counts only when its id is still
     * the latest.
     */
    private int nativeRequestCount;

    public AdHelper(Context context, AdViewListener listener) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences(PREF_ADS_NAME, Context.MODE_PRIVATE);
        this.listener = listener;

        this.nativeAdvancedEnabled = false;
        this.expressSize = this.context.getString(R.string.ad_native_express_size);
        this.expressEnabled = false;

        // Hack up an override of the banner ad size for tablets
        Configuration config = this.context.getResources().getConfiguration();
        // Screens of at least 1200 by 720 dp, such as a 1280 by 800 dp tablet, get a 728x90
        // banner, while all others use the size resource.
        if (config.screenWidthDp >= 1200 && config.screenHeightDp >= 720) {
            this.bannerSize = "728x90";
        }
        else {
            this.bannerSize = this.context.getString(R.string.ad_banner_size);
        }

        this.hasBannerSize = !TextUtils.isEmpty(this.bannerSize);

        this.firebaseConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Before SDK init finishes, every helper registers for markAdsInitialized; after init, the
        // helper posts its own enableAds instead.
        synchronized (LOCK) {
            if (!initialized) {
                // The handler is null only before the first helper, so a single init thread is
                // started.
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());

                    // The SDK is initialized with the application context rather than the caller's
                    // context.
                    final Context appContext = context.getApplicationContext();

                    // We need a background thread for some things ...
                    new Thread(() -> AdHelper.this.onContextReady(appContext), "AdHelper").start();
                }

                INSTANCES.put(this, true);
            }
            else {
                handler.post(this::enableAds);
            }
        }
    }

    /**
     * Uses a value only when it came from the remote source and has bytes; default or static
     * values, and strings that fail conversion such as "abc" for inter_count_min, fall back to
     * defaultValue, which is 3 there.
     */
    private static long getConfigLong(com.google.firebase.remoteconfig.FirebaseRemoteConfig config, String key, long defaultValue) {
        com.google.firebase.remoteconfig.FirebaseRemoteConfigValue value = config.getValue(key);

        CrashLogger.logInfo(TAG, "getConfigLong %s -> %s", key, describeConfig(value));

        try {
            if (isConfigUsable(value)) {
                return value.asLong();
            }
        }
        catch (IllegalArgumentException ignored) {
        }

        return defaultValue;
    }

    /**
     * Same rules as getConfigLong, for booleans: a value that is not remote or cannot be converted
     * yields defaultValue.
     */
    private static boolean getConfigBoolean(com.google.firebase.remoteconfig.FirebaseRemoteConfig config, String key, boolean defaultValue) {
        com.google.firebase.remoteconfig.FirebaseRemoteConfigValue value = config.getValue(key);

        CrashLogger.logInfo(TAG, "getConfigBoolean %s -> %s", key, describeConfig(value));

        try {
            if (isConfigUsable(value)) {
                return value.asBoolean();
            }
        }
        catch (IllegalArgumentException ignored) {
        }

        return defaultValue;
    }

    /**
     * Formats the value's source and string form for the log line, or "null".
     */
    private static String describeConfig(com.google.firebase.remoteconfig.FirebaseRemoteConfigValue value) {
        return value == null ? "null" : ("[" + value.getSource() + ", " + value.asString() + "]");
    }

    private static boolean isConfigUsable(com.google.firebase.remoteconfig.FirebaseRemoteConfigValue value) {
        return value != null && value.getSource() == com.google.firebase.remoteconfig.FirebaseRemoteConfig.VALUE_SOURCE_REMOTE && value.asByteArray() != null;
    }

    /**
     * Determines if ad is allowed.
     *
     * @param adsOnlyInDebugVersion - Whether ads should be only enabled for debug app versions.
     * @return - {@code true} if ads allowed; otherwise {@code false}.
     * @see DebugSettings#isDebugVersion()
     */
    public static boolean isAdAllowed(boolean adsOnlyInDebugVersion) {
        // Returns true only when SampleNetworks.get() returns null; with adsOnlyInDebugVersion
        // set, the build must also be a debug version.
        SampleNetworks sampleNetworks = SampleNetworks.get();
        boolean noSamples = sampleNetworks == null;
        return noSamples && (!adsOnlyInDebugVersion || DebugSettings.isDebugVersion());
    }

    /**
     * Runs from refreshRemoteConfig, from onNetworkConnected and after a fetch that brought new
     * values; it may try to load each time, and the guards in the load methods stop repeated
     * requests.
     */
    private void applyRemoteConfig() {
        if (!interEligible) {
            boolean interEnabled = getConfigBoolean(firebaseConfig, CONFIG_INTER_ON_START_ENABLED, false);

            long interCountMin = getConfigLong(firebaseConfig, CONFIG_INTER_COUNT_MIN, 3);
            long interTimeMin = getConfigLong(firebaseConfig, CONFIG_INTER_TIME_MIN, 30);

            long interCountMax = getConfigLong(firebaseConfig, CONFIG_INTER_COUNT_MAX, 5);
            long interTimeMax = getConfigLong(firebaseConfig, CONFIG_INTER_TIME_MAX, 60);

            // Reads the same preferences file as the prefs field.
            SharedPreferences prefs = context.getSharedPreferences(PREF_ADS_NAME, Context.MODE_PRIVATE);
            int interCount = prefs.getInt(PREF_INTER_COUNT, 0);
            long interTime = prefs.getLong(PREF_INTER_TIME, 0);

            if (interEnabled) {
                long now = System.currentTimeMillis();
                long delta = TimeUnit.MILLISECONDS.toMinutes(now - interTime);

                // With the defaults 3, 30, 5 and 60, a count of 4 at 20 minutes fails every
                // clause, a count of 4 at 35 minutes passes the first clause, and a count of 5
                // passes on count alone; a max of zero or less passes at once, and with no stored
                // time interTime is 0, so delta counts minutes since the epoch and passes.
                interEligible = interCount >= interCountMin && delta >= interTimeMin
                        || interCountMax <= 0 || interCount >= interCountMax
                        || interTimeMax <= 0 || delta >= interTimeMax;
            }
        }

        if (interEligible) {
            maybeLoadInterstitial();
        }

        if (!nativeEnabled) {
            // Defaults to true, so native display is on unless Remote Config sends false; this
            // method never turns it off again.
            boolean nativeEnabled = getConfigBoolean(firebaseConfig, CONFIG_NATIVE_ADS_ENABLED, true);

            if (nativeEnabled) {
                this.nativeEnabled = true;
            }
        }

        if (nativeEnabled) {
            maybeLoadNative();
        }
    }

    /**
     * Marks the helper ready and tries both loads; it runs from onStart, from markAdsInitialized,
     * or from the post in the constructor.
     */
    private void enableAds() {
        resumed = true;
        maybeLoadInterstitial();
        maybeLoadNative();
    }

    private void maybeLoadInterstitial() {
        if (!resumed || !interEligible) return;

        // Loads only when no interstitial exists or the last one failed; a loaded or pending one
        // is kept until onStop drops it.
        if (interstitialAd == null || interstitialFailed) {
            if (hasConnectivity()) {
                loadInterstitial();
            } else {
                CrashLogger.logInfo(TAG, "Inter ads: no connectivity");
            }
        }
    }

    private void loadInterstitial() {
        final long start = SystemClock.elapsedRealtime();

        final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(context);
        interstitial.setAdUnitId(adConfig.interstitialUnitId);

        // Stored before loading so the failure callback can check whether it still belongs to the
        // current interstitial.
        interstitialAd = interstitial;
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                CrashLogger.logInfo(TAG, "onAdFailedToLoad (inter): %d", errorCode);

                // A failure from an interstitial that a newer load replaced is ignored.
                if (interstitialAd == interstitial) {
                    interstitialFailed = true;
                }
            }

            @Override
            public void onAdLoaded() {
                CrashLogger.logInfo(TAG, "onAdLoaded (inter): load %d ms", SystemClock.elapsedRealtime() - start);
            }
        });

        interstitialAd.loadAd(buildAdRequest());

        CrashLogger.logInfo(TAG, "loadAd (inter): enqueue %d ms", SystemClock.elapsedRealtime() - start);
    }

    private static final String[] testDeviceIds = new String[]{
            "9279515057969C8259733A33084566E7",
            "1965D964D5F1336AA57D185930AF0802",
            "9F28056049DB45608191B4080FD24F24",
            "9B4C9A1BF0DE08317C7CAC0E9BFED474",
            "DEE98E20E2F03395ABBB78AEBECBCB59",
            "2E49D55959D3FEE9A10B3B4C71392DCA",
            "FFA8AF127AA86D84EABD376F50B37DE2",
            "DE305BBE5B93D83926C0BCC4732939BE",
            "8A22BCA475BFC783CEE8CF1B9CEF6F50",
            "2C04C90A6E34869884A07EBCC7512539"
    };

    /**
     * Builds the request for every format, interstitial, native, express and banner, and registers
     * each listed id as a test device.
     */
    private static com.google.android.gms.ads.AdRequest buildAdRequest() {
        final com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();

        for (String deviceId : testDeviceIds) {
            builder.addTestDevice(deviceId);
        }

        return builder.build();
    }

    private void maybeLoadNative() {
        if (!resumed || !nativeEnabled) return;

        if (hasConnectivity()) {
            // Formats are tried in order of priority: native content, then express, then banner,
            // and only the first usable branch runs.
            if (nativeAdvancedEnabled && !TextUtils.isEmpty(adConfig.nativeUnitId)) {
                // Loads when nothing has been loaded or requested yet, or when the last request
                // failed.
                if ((contentAd == null && nativeAdLoader == null) || nativeFailed) {
                    loadNativeAd();
                }
            } else if (expressEnabled && !TextUtils.isEmpty(expressSize) && !TextUtils.isEmpty(adConfig.expressUnitId)) {
                // An express view loads its own ad, so only the renderer is created and announced,
                // once per helper.
                if (expressUnitId == null) {
                    // We don't need to load anything just set up the view ...
                    expressUnitId = adConfig.expressUnitId;
                    currentAd = AdViewFactory.forExpressUnit(context, expressSize, expressUnitId);

                    listener.onAdViewReady(currentAd);
                }
            } else if (hasBannerSize && !TextUtils.isEmpty(bannerSize) && !TextUtils.isEmpty(adConfig.bannerUnitId)) {
                // The banner is handled the same way: it is set up and announced once, and the
                // view loads its own ad.
                if (bannerUnitId == null) {
                    // We don't need to load anything just set up the view ...
                    bannerUnitId = adConfig.bannerUnitId;
                    currentAd = AdViewFactory.forBannerUnit(context, bannerSize, bannerUnitId);

                    listener.onAdViewReady(currentAd);
                }
            }
        } else {
            CrashLogger.logInfo(TAG, "Native ads: no connectivity");
        }
    }

    private void loadNativeAd() {
        final long start = SystemClock.elapsedRealtime();
        // Pre-increment gives the first request id 1; the listener compares this id with the
        // counter to ignore failures of superseded requests.
        final int requestId = ++nativeRequestCount;

        Configuration cfg = context.getResources().getConfiguration();

        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(context, adConfig.nativeUnitId);

        // Only content ads are requested, and a loaded ad goes to onNativeAdvancedLoaded.
        builder.forContentAd(nativeAd -> AdHelper.this.onNativeAdvancedLoaded(nativeAd));
        // Passes the configuration's orientation value as the image orientation option.
        builder.withNativeAdOptions(new com.google.android.gms.ads.formats.NativeAdOptions.Builder()
                .setImageOrientation(cfg.orientation)
                .build());

        builder.withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                CrashLogger.logInfo(TAG, "onAdFailedToLoad (native): %d", errorCode);

                if (nativeRequestCount == requestId) {
                    nativeFailed = true;
                }
            }

            @Override
            public void onAdLoaded() {
                CrashLogger.logInfo(TAG, "onAdLoaded (native): load %d ms", SystemClock.elapsedRealtime() - start);
            }
        });

        // Kept in nativeAdLoader so that maybeLoadNative sees a request in flight and does not
        // start another.
        nativeAdLoader = builder.build();
        nativeAdLoader.loadAd(buildAdRequest());

        CrashLogger.logInfo(TAG, "loadAd (native): enqueue %d ms", SystemClock.elapsedRealtime() - start);
    }

    private void onNativeAdvancedLoaded(com.google.android.gms.ads.formats.NativeContentAd nativeAd) {
        CrashLogger.logInfo(TAG, "onNativeAdvancedContentAdLoaded");

        // Destroys any previous ad before replacing it, so each helper keeps at most one native ad
        // alive.
        releaseNativeAds();

        advancedAd = nativeAd;
        contentAd = advancedAd;
        appInstallAd = null;

        // Every loaded ad produces a new renderer that is handed to the listener.
        currentAd = AdViewFactory.forNativeAd(context, advancedAd);
        listener.onAdViewReady(currentAd);
    }

    private void releaseNativeAds() {
        if (advancedAd != null) {
            advancedAd.destroy();
            advancedAd = null;
        }

        if (appInstallAd != null) {
            appInstallAd.destroy();
            appInstallAd = null;
        }
    }

    /**
     * Returns true without asking the system while onNetworkConnected runs; otherwise requires an
     * active network that is connected, and no network counts as offline.
     */
    private boolean hasConnectivity() {
        if (connected) {
            return true;
        }

        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * Posted to the main thread by initMobileAds; once the flag is set under LOCK, later
     * constructors enable themselves, and helpers already registered are enabled here and then
     * forgotten.
     */
    static final void markAdsInitialized() {
        synchronized (LOCK) {
            initialized = true;
        }

        // Notify all weakly tracked instances that ads are now enabled
        for (Map.Entry<AdHelper, Boolean> entry : INSTANCES.entrySet()) {
            if (entry != null) {
                AdHelper instance = entry.getKey();

                if (instance != null) {
                    instance.enableAds();
                }
            }
        }

        INSTANCES.clear();
    }

    /**
     * Initializes the mobile ads SDK on the background thread, then marks
     * initialization as completed on the UI thread.
     *
     * @param context application context
     * @param config  ad unit identifiers
     */
    private static void initMobileAds(Context context, AdUnitIds config) {
        long start = SystemClock.elapsedRealtime();

        // Lowers the priority of the init thread it runs on, so SDK setup competes less with the
        // UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        com.google.android.gms.ads.MobileAds.initialize(context, config.appId);
        CrashLogger.logInfo(TAG, "Init mobile ads = %d ms, scheme tel = %s", SystemClock.elapsedRealtime() - start, "tel:");

        // Hands completion back to the main thread through the shared handler.
        handler.post(AdHelper::markAdsInitialized);
    }

    /**
     * Resumes every tracked view of every helper, not only this helper's.
     */
    public void onResume() {
        AdViewFactory.resumeAll();
    }

    /**
     * Activates the fetched values, but applies them again only when firebaseConfig.getInfo().getFetchTimeMillis()
     * differs from the value read before the fetch.
     */
    final void onRemoteConfigFetched(final long fetchTime, com.google.android.gms.tasks.Task<Void> task) {
        // fetchTime was read in refreshRemoteConfig before the fetch started; a failed fetch only
        // logs and keeps the active values.
        if (task.isSuccessful()) {
            CrashLogger.logInfo(TAG, "Remote config success");
            firebaseConfig.activateFetched();
            long activatedTime = firebaseConfig.getInfo().getFetchTimeMillis();
            if (activatedTime != fetchTime) {
                applyRemoteConfig();
            }
        } else {
            CrashLogger.logInfo(TAG, "Remote config fetch failure", task.getException());
        }
    }

    // Runs on the background init thread
    final void onContextReady(Context context) {
        initMobileAds(context, adConfig);
    }

    /**
     * Shows a content ad delivered from outside loadNativeAd in the same way as one that loaded.
     */
    final void onNativeAdvanced(com.google.android.gms.ads.formats.NativeContentAd nativeAd) {
        onNativeAdvancedLoaded(nativeAd);
    }

    /**
     * Pauses every tracked view of every helper.
     */
    public void onPause() {
        AdViewFactory.pauseAll();
    }

    public void refreshRemoteConfig(boolean hasUserInteracted) {
        CrashLogger.logInfo(TAG, "Calling firebase config activate fetched");
        // Activates values fetched on an earlier run before the fetch time is read, so this run
        // applies them and the comparison in onRemoteConfigFetched starts from the activated
        // state.
        firebaseConfig.activateFetched();


        final long fetchTime = firebaseConfig.getInfo().getFetchTimeMillis();
        CrashLogger.logInfo(TAG, "Calling firebase config refresh %d", ONE_DAY_MILLIS);

        firebaseConfig.fetch(ONE_DAY_MILLIS).addOnCompleteListener(task -> onRemoteConfigFetched(fetchTime, task));

        // Each refresh without user interaction counts toward the interstitial count thresholds,
        // and onStop resets the count to 0 when an interstitial is shown.
        if (!hasUserInteracted) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_INTER_COUNT, prefs.getInt(PREF_INTER_COUNT, 0) + 1);
            editor.apply();
        }

        // Applies the values active now, without waiting for the fetch to complete.
        applyRemoteConfig();
    }

    public void onNetworkConnected() {
        CrashLogger.logInfo(TAG, "onNetworkConnected");
        connected = true;
        // The finally block resets connected even if applyRemoteConfig throws, so later checks ask
        // the system again.
        try {
            applyRemoteConfig();
        } finally {
            connected = false;
        }
    }

    public void onDestroy() {
        releaseNativeAds();

        interstitialAd = null;
        // A null renderer tells the listener to stop using the previous one.
        listener.onAdViewReady(null);

        // Destroys every tracked view, including those created for other helpers.
        AdViewFactory.destroyAll();
    }

    /**
     * When interstitialAd.isLoaded() is true, show() is called and both eligibility windows restart: counter
     * 0 and time now.
     */
    public void onStop() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();

            long now = System.currentTimeMillis();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_INTER_COUNT, 0);
            editor.putLong(PREF_INTER_TIME, now);
            editor.apply();
        }

        // Dropping the interstitial makes the next maybeLoadInterstitial load a fresh one, whether
        // or not this one was shown.
        interstitialAd = null;
        interstitialFailed = false;
    }

    /**
     * Marks the helper ready and tries both loads.
     */
    final void onStart() {
        enableAds();
    }

    /**
     * nativeUnitId is null in both entries, so the native content branch of maybeLoadNative never
     * has a unit id.
     */
    private enum AdUnitIds {
        DEBUG("Deleted By AllInOne", "Deleted By AllInOne",
                null, "Deleted By AllInOne", "Deleted By AllInOne"),
        PROD("Deleted By AllInOne",
                "Deleted By AllInOne",
                null,
                "Deleted By AllInOne", "Deleted By AllInOne");

        AdUnitIds(String appId, String interstitialUnitId,
                  String nativeUnitId, String expressUnitId, String bannerUnitId) {
            this.appId = appId;
            this.interstitialUnitId = interstitialUnitId;
            this.nativeUnitId = nativeUnitId;
            this.expressUnitId = expressUnitId;
            this.bannerUnitId = bannerUnitId;
        }

        static AdUnitIds current() {
            return PROD;
        }

        final String appId;
        final String interstitialUnitId;
        final String nativeUnitId;
        final String expressUnitId;
        final String bannerUnitId;
    }
}
