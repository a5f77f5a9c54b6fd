/*
 * Applies an alpha value to a view inside RemoteViews. Below Android P it calls the hidden
 * RemoteViews method setDrawableParameters through reflection, looking it up once and caching the
 * result. From P on it instead sets the view's background to one of eight caller-supplied
 * resources, each covering one band of alpha values.
 */
package org.belbevio.WifiManager;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.RemoteViews;

import java.lang.reflect.Method;

public class RemoteViewsAlpha {
    private static String LOG_TAG = "AlphaHack";
    
    /**
     * Decided once per process from the running SDK level.
     */
    private static final boolean useRemoteAlpha = Build.VERSION.SDK_INT < Build.VERSION_CODES.P;

    private static final Object sLock = new Object();
    /**
     * Set before the lookup, so a failed lookup is never retried; a null sSetDrawableMethod then
     * makes applyAlphaReflect do nothing.
     */
    private static boolean sMethodLookedUp;
    private static Method sSetDrawableMethod;
    
    @SuppressLint("PrivateApi")
    private static void applyAlphaReflect(RemoteViews rv, int viewId, int alpha) {
        synchronized (sLock) {
            if (!sMethodLookedUp) {
                sMethodLookedUp = true;
                
                try {
                    sSetDrawableMethod = RemoteViews.class.getDeclaredMethod(
                            "setDrawableParameters", 
                            Integer.TYPE,
                            Boolean.TYPE,
                            Integer.TYPE,
                            Integer.TYPE,
                            PorterDuff.Mode.class,
                            Integer.TYPE);
                    
                    CrashLogger.logInfo(LOG_TAG, "RemoteViews alpha");
                } catch (Exception x) {
                    CrashLogger.logWarning(LOG_TAG, "getDeclaredMethod", x);
                }
            }
        }
        
        if (sSetDrawableMethod != null) {
            try {
                // Failures are logged and leave the view unchanged.
                sSetDrawableMethod.invoke(rv, viewId, true, alpha, -1, null, -1);
            } catch (Exception x) {
                CrashLogger.logWarning(LOG_TAG, "Method.invoke", x);
            }
        }
    }
    
    /**
     * Values of 240 and above become 255 and, like negative values, change nothing, so only alpha
     * 0 to 239 has an effect. The resource path needs exactly eight ids.
     */
    public static void setAlpha(RemoteViews rv, int viewId, int alpha, int[] resIds) {
        if (alpha >= 240) {
            alpha = 255;
        }
        if (alpha >= 0 && alpha < 255) {
            if (useRemoteAlpha) {
                applyAlphaReflect(rv, viewId, alpha);
            } else {
                if (resIds != null && resIds.length == 8) {
                    setAlphaByResource(rv, viewId, alpha, resIds);
                }
            }
        }
    }

    private static void setAlphaByResource(RemoteViews rv, int viewId, int alpha, int[] resIds) {
        if (alpha >= 240) {
            return;
        }
        // Rounds to the nearest 32-step band: alpha 0 to 15 gives 0, alpha 100 gives 116/32 = 3,
        // and alpha 239 gives 7. For any input below 240 the index therefore stays between 0 and
        // 7.
        int index = (alpha + 16) / 32;
        if (index >= 0 && index < 8) {
            rv.setInt(viewId, "setBackgroundResource", resIds[index]);
        }
    }
}
