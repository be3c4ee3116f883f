/*
 * Extends SharedPreferences with Parcelable and byte-array values, an optional Logger and a string
 * Encoder. Its Editor repeats each base put, remove and clear method under a _2 name that returns
 * this richer Editor, so a chain can go on to putParcelable or putBytes. The unsuffixed overrides
 * keep the base return type. edit_2 hands out that Editor, while edit returns it typed as a plain
 * SharedPreferences.Editor.
 */
package com.mi.milink.kv;

import android.content.SharedPreferences;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Set;

public interface MiLinkKVStore extends SharedPreferences {

    /**
     * Receives warning and error messages; Transaction passes its own tag and calls e when a
     * stored transaction stream ends in a broken record.
     */
    interface Logger {

        void w(String tag, String msg);

        void e(String tag, String msg);
    }

    /**
     * Transaction runs every stored string through encode on write and decode on read. This covers
     * keys and, when an encoder is given, numbers and booleans written as text. Decode must
     * therefore give back exactly what was passed to encode, and a null from decode is read as an
     * empty string.
     */
    interface Encoder {
        @Nullable
        String encode(@Nullable String data);

        @Nullable
        String decode(@Nullable String data);
    }

    /**
     * init MiLinkKVStore Logger
     *
     * @param logger Logger
     */
    void setLogger(@Nullable Logger logger);

    /**
     * getParcelable
     *
     * @param key           key
     * @param cls           cls
     * @param defaultValue  defaultValue
     * @param <T>           T
     * @return              T
     */
    <T> T getParcelable(String key, Parcelable.Creator<T> cls, T defaultValue);

    /**
     * getBytes
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return             byte[]
     */
    byte[] getBytes(String key, @Nullable byte[] defaultValue);

    /**
     * edit
     * @return  Editor
     */
    Editor edit_2();

    @Override
    SharedPreferences.Editor edit();

    interface Editor extends SharedPreferences.Editor {

        /**
         * putParcelable
         *
         * @param key    key
         * @param parcel parcel
         * @return       Editor
         */
        Editor putParcelable(String key, @Nullable Parcelable parcel);

        /**
         * putBytes
         *
         * @param key   key
         * @param bytes Bytes
         * @return      Editor
         */
        Editor putBytes(String key, @Nullable byte[] bytes);

        Editor putBoolean_2(String key, boolean value);
        Editor putFloat_2(String key, float value);
        Editor putInt_2(String key, int value);
        Editor putLong_2(String key, long value);
        Editor putString_2(String key, @Nullable String value);
        Editor putStringSet_2(String key, @Nullable Set<String> values);
        Editor remove_2(String key);
        Editor clear_2();

        @Override
        SharedPreferences.Editor putBoolean(String key, boolean value);
        @Override
        SharedPreferences.Editor putFloat(String key, float value);
        @Override
        SharedPreferences.Editor putInt(String key, int value);
        @Override
        SharedPreferences.Editor putLong(String key, long value);
        @Override
        SharedPreferences.Editor putString(String key, @Nullable String value);
        @Override
        SharedPreferences.Editor putStringSet(String key, @Nullable Set<String> values);
        @Override
        SharedPreferences.Editor remove(String key);
        @Override
        SharedPreferences.Editor clear();

        @Override
        void apply();
        @Override
        boolean commit();
    }
}
