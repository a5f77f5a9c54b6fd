package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo, which cannot be had here.
 */
public interface FirebaseRemoteConfigInfo {
    long getFetchTimeMillis();
}
