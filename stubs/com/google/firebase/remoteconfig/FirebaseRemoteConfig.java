package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig, which cannot be had here. There is no
 * server: a fetch completes unsuccessfully, nothing is ever fetched, and every value reads as the
 * static default (source VALUE_SOURCE_STATIC, empty string, 0, false).
 */
public final class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private static final FirebaseRemoteConfigValue STATIC_VALUE = new FirebaseRemoteConfigValue() {
        @Override
        public long asLong() {
            return 0;
        }

        @Override
        public String asString() {
            return "";
        }

        @Override
        public byte[] asByteArray() {
            return new byte[0];
        }

        @Override
        public boolean asBoolean() {
            return false;
        }

        @Override
        public int getSource() {
            return VALUE_SOURCE_STATIC;
        }
    };

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Nothing was fetched, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }

    /** No fetch ever succeeds, so the last successful fetch time reads as -1. */
    public FirebaseRemoteConfigInfo getInfo() {
        return () -> -1L;
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<Void>(new Exception("No remote config server"));
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return STATIC_VALUE;
    }
}
