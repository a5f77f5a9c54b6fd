/*
 * Keeps a process-wide set of (SSID, security) keys and persists it in a private SharedPreferences
 * file as a "count" value plus indexed "ssid_i"/"security_i" pairs. The constructor loads the set
 * once. getInstance hands out one shared instance. setEntry changes only the in-memory set and
 * raises a dirty flag; nothing is written until flush or removeEntries calls save. One lock guards
 * the set and the flag, and the preferences are written outside that lock from a snapshot.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class NetworkKeys {
    private static final Object sLock = new Object();
    private static NetworkKeys sInstance;

    /**
     * Two keys are equal when the security values match and the SSIDs are equal or both null, so
     * the same SSID with a different security value is a separate entry.
     */
    public static class NetworkKey {
        public final String ssid;
        public final int security;

        NetworkKey(String ssid, int security) {
            this.ssid = ssid;
            this.security = security;
        }

        /**
         * Keys with an empty or null SSID, or a negative security value, are rejected on load, in
         * setEntry and in contains; -1 is the load default for a missing security entry.
         */
        boolean isValid() {
            return !TextUtils.isEmpty(this.ssid) && this.security >= 0;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof NetworkKey) {
                NetworkKey other = (NetworkKey) o;

                return this.security == other.security && WifiUtils.equalsNullable(this.ssid, other.ssid);
            }

            return false;
        }

        @Override
        public int hashCode() {
            // The hash is the security value plus the SSID's hash, or just the security value when
            // the SSID is null, which stays consistent with equals.
            int result = security;
            if (this.ssid != null) {
                result += this.ssid.hashCode();
            }
            return result;
        }
    }

    private final SharedPreferences prefs;
    private final Set<NetworkKey> entries;
    private final Object entriesLock;

    /**
     * Set whenever the in-memory set differs from what was last written; save writes only while it
     * is true and clears it inside the lock.
     */
    private boolean dirty;

    private NetworkKeys(Context context) {
        this.prefs = context.getSharedPreferences("forget_when_cycled", Context.MODE_PRIVATE);
        this.entries = new HashSet<>();
        this.entriesLock = new Object();

        final int count = this.prefs.getInt("count", 0);

        // Only indices below "count" are read, so stale pairs left from a larger earlier save are
        // ignored; for example, after count drops from 3 to 2, ssid_2 stays stored but is never
        // loaded.
        for (int i = 0; i < count; i++) {
            String ssid_key = "ssid_" + i;
            String security_key = "security_" + i;
            NetworkKey entry = new NetworkKey(
                    this.prefs.getString(ssid_key, null),
                    this.prefs.getInt(security_key, -1));
            if (entry.isValid()) {
                entries.add(entry);
            }
        }
    }

    public static NetworkKeys getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                // The application context is stored, so the shared instance does not hold on to
                // the caller's context.
                sInstance = new NetworkKeys(context.getApplicationContext());
            }

            return sInstance;
        }
    }

    /**
     * Removes the given keys, then writes everything only if something changed. Removing keys that
     * are absent, with no pending setEntry changes, writes nothing.
     */
    private void save(Collection<NetworkKey> remove) {
        Set<NetworkKey> snapshot;

        synchronized (this.entriesLock) {
            if (remove != null && !remove.isEmpty() && !this.entries.isEmpty()) {
                for (NetworkKey entry : remove) {
                    if (this.entries.remove(entry)) {
                        this.dirty = true;
                    }
                }
            }

            if (!this.dirty) {
                return;
            }

            // The copy lets the preferences be written without holding the lock; later changes
            // mark the set dirty again for the next save.
            snapshot = new HashSet<>(this.entries);
            this.dirty = false;
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("count", snapshot.size());

        int i = 0;
        // HashSet order is arbitrary, so a key's index can change between saves; loading does not
        // depend on the order.
        for (NetworkKey entry : snapshot) {
            String ssid_key = "ssid_" + i;
            String security_key = "security_" + i;
            editor.putString(ssid_key, entry.ssid);
            editor.putInt(security_key, entry.security);
            i++;
        }

        editor.apply();
    }

    /**
     * Returns a copy, so callers can iterate while other threads change the set.
     */
    public Collection<NetworkKey> getEntries() {
        synchronized (this.entriesLock) {
            return new HashSet<>(this.entries);
        }
    }

    public void setEntry(String ssid, int security, boolean add) {
        NetworkKey entry = new NetworkKey(ssid, security);

        if (entry.isValid()) {
            synchronized (this.entriesLock) {
                if (add) {
                    // The flag is OR-ed, so an add or remove that changes nothing leaves an
                    // earlier pending change marked.
                    this.dirty |= this.entries.add(entry);
                } else {
                    this.dirty |= this.entries.remove(entry);
                }
            }
        }
    }

    public void removeEntries(Collection<NetworkKey> entries) {
        save(entries);
    }

    public boolean contains(String ssid, int security) {
        NetworkKey entry = new NetworkKey(ssid, security);

        if (entry.isValid()) {
            synchronized (this.entriesLock) {
                return this.entries.contains(entry);
            }
        }

        return false;
    }

    public void flush() {
        save(null);
    }
}
