package com.mi.milink.kv;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MiLinkKVStores {

    /**
     * One store per path for the life of the process; the shown code never removes an entry.
     */
    private static final Map<String, MiLinkKVStoreImpl> STORE_MAP = new ConcurrentHashMap<>();

    /**
     * get MiLinkKVStore
     *
     * @param context   context
     * @param storeName storeName
     * @return          MiLinkKVStore
     */
    public static MiLinkKVStore get(@NonNull Context context, String storeName) {
        return get(context.getFilesDir().getAbsolutePath(), storeName, null);
    }

    /**
     * get MiLinkKVStore
     *
     * @param context   context
     * @param storeName storeName
     * @param encoder   encoder
     * @return          MiLinkKVStore
     */
    public static MiLinkKVStore get(@NonNull Context context, String storeName, @androidx.annotation.Nullable MiLinkKVStore.Encoder encoder) {
        return get(context.getFilesDir().getAbsolutePath(), storeName, encoder);
    }

    /**
     * get MiLinkKVStore
     *
     * @param rootFolder rootFolder
     * @param storeName  storeName
     * @return           MiLinkKVStore
     */
    public static MiLinkKVStore get(String rootFolder, String storeName) {
        return get(rootFolder, storeName, null);
    }

    /**
     * get MiLinkKVStore
     *
     * @param rootFolder rootFolder
     * @param storeName  storeName
     * @param encoder    encoder
     * @return           MiLinkKVStore
     */
    public static MiLinkKVStore get(String rootFolder, String storeName, @androidx.annotation.Nullable MiLinkKVStore.Encoder encoder) {
        // Null and empty values are both rejected for either argument.
        if (TextUtils.isEmpty(rootFolder) || TextUtils.isEmpty(storeName)) {
            throw new IllegalArgumentException("rootFolder and store Name must be not null.");
        }

        // The key joins the two strings with no separator added, so the same folder written with
        // and without a trailing separator gives two different stores.
        final String path = rootFolder + storeName;
        MiLinkKVStoreImpl miLinkKVStore = STORE_MAP.get(path);
        if (miLinkKVStore == null) {
            synchronized (MiLinkKVStores.class) {
                // Checked again under the lock so two racing first callers still share one
                // instance.
                miLinkKVStore = STORE_MAP.get(path);
                if (miLinkKVStore == null) {
                    // The encoder only takes effect when the store is first created; later calls
                    // for the same path get the cached store with its original encoder.
                    miLinkKVStore = new MiLinkKVStoreImpl(rootFolder, storeName, encoder);
                    STORE_MAP.put(path, miLinkKVStore);
                }
            }
        }

        return miLinkKVStore;
    }
}
