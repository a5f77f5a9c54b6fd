package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue, which cannot be had here.
 */
public interface FirebaseRemoteConfigValue {
    long asLong();

    String asString();

    byte[] asByteArray();

    boolean asBoolean();

    int getSource();
}
