/*
 * Parcelable map from key to ShareInfo, delivered to onShare. writeToParcel sends the keys as a
 * string array, followed by a Bundle holding each ShareInfo under its key. The parcel constructor
 * reads the array, then the bundle, and rebuilds the map from them.
 */
package com.minonia.cloud.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Share implements Parcelable {
    public static final Creator CREATOR = new Creator();
    private Map<String, ShareInfo> shares;

    protected Share(Parcel in) {
        shares = new HashMap<>();
        // Starts from an empty HashMap so readShares can fill it.
        readShares(in, ShareInfo.class);
    }

    /**
     * The given map is stored as it is, and getShares returns that same map.
     */
    public Share(Map<String, ShareInfo> shares) {
        this.shares = shares;
    }

    public final Map<String, ShareInfo> getShares() {
        return this.shares;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeShares(dest, new Bundle());
    }

    /**
     * ShareInfo's class loader lets the bundle rebuild ShareInfo values; a key that is absent from
     * the bundle maps to null.
     */
    private void readShares(Parcel source, Class<ShareInfo> tClass) {
        String[] keys = source.createStringArray();
        ClassLoader classLoader = tClass.getClassLoader();
        Bundle bundle = source.readBundle(classLoader);
        for (String key : keys) {
            shares.put(key, tClass.cast(bundle.getParcelable(key)));
        }
    }

    private void writeShares(Parcel dest, Bundle bundle) {
        // A null or empty map is written as an empty array and an empty bundle, so it reads back
        // as an empty map, not null.
        if (shares == null || shares.isEmpty()) {
            dest.writeStringArray(new String[]{});
            dest.writeBundle(Bundle.EMPTY);
        } else {
            for (Map.Entry<String, ShareInfo> stringShareInfoEntry : shares.entrySet()) {
                bundle.putParcelable(stringShareInfoEntry.getKey(), stringShareInfoEntry.getValue());
            }

            Set<String> keySet = shares.keySet();
            // The keys come from the same map as the bundle entries, so every listed key has a
            // value in the bundle.
            String[] keys = keySet.toArray(new String[keySet.size()]);
            dest.writeStringArray(keys);
            dest.writeBundle(bundle);
        }
    }

    static class Creator implements Parcelable.Creator {
        @Override
        public Object createFromParcel(Parcel source) {
            return new Share(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Share[size];
        }
    }
}
