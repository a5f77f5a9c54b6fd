/*
 * Reads the connected Wi-Fi frequency in MHz where the platform allows it. The implementation is
 * picked once by API level when the class loads.
 */
package org.belbevio.WifiManager.util;

import android.annotation.TargetApi;
import android.net.wifi.WifiInfo;
import android.os.Build;

public class WifiCompat {
    
    private static Impl IMPL;
    
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            IMPL = new Impl_api21();
        } else {
            IMPL = new Impl();
        }
    }

    public static int getFreq(WifiInfo wifiInfo) {
        return IMPL.getFreq(wifiInfo);
    }
    
    /*
     * implementation below here 
     */
    
    private static class Impl {
        /**
         * Before Lollipop the frequency is not read, so 0 means nothing was read.
         */
        int getFreq(WifiInfo wifiInfo) {
            return 0; 
        }
    }
    
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class Impl_api21 extends Impl {
        @Override
        int getFreq(WifiInfo wifiInfo) {
            return wifiInfo.getFrequency();
        }
    }
    
}
