/*
 * Process-wide entry point to network-state tracking: a lazily built singleton picks an INetHelper
 * implementation by API level and forwards each query and listener call to it unchanged.
 */
package com.mi.milink.core.net;

import core.net.state.helper.impl.BrushPreviewImageLoader;

import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.utils.CoreUtils;

public final class CoreNetStateManager {

    private static final String TAG = "CoreNetStateManager";

    private static volatile CoreNetStateManager sInstance;

    /**
     * API 24 and later use BrushPreviewImageLoader, and older levels use CoreNetHelperImplV19.
     * Either one gets a Handler on the shared looper from CoreUtils, so its checks and listener
     * callbacks run on that thread.
     */
    private CoreNetStateManager() {
        final Handler handler = new Handler(CoreUtils.getMiLinkLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mNetHelper = new BrushPreviewImageLoader(handler);
        } else {
            mNetHelper = new CoreNetHelperImplV19(handler);
        }
    }

    /**
     * Double-checked locking on the volatile field builds the instance once, even when first calls
     * arrive concurrently.
     */
    public static CoreNetStateManager getInstance() {
        if (null == sInstance) {
            synchronized (CoreNetStateManager.class) {
                if (null == sInstance) {
                    sInstance = new CoreNetStateManager();
                }
            }
        }
        return sInstance;
    }

    private final INetHelper mNetHelper;

    /**
     * 获取最新的网络
     */
    @NonNull
    public NetState getLatestNetState() {
        return mNetHelper.getLatestNetState();
    }

    /**
     * Queries the system on each call, unlike getLatestNetState, which returns the cached state.
     */
    @NonNull
    public NetState getNetState() {
        return mNetHelper.getCurrentNetState();
    }

    public void registerNetStateChangedListener(final OnNetStateChangedListener listener) {
        mNetHelper.registerNetStateChangedListener(listener);
    }

    public void registerNetStateOrIpChangedListener(final OnNetStateOrIpChangedListener listener) {
        mNetHelper.registerNetStateOrIpChangedListener(listener);
    }

    public void unregisterNetSTateOrIpChangedListener(final OnNetStateOrIpChangedListener listener) {
        mNetHelper.unregisterNetStateOrIpChangedListener(listener);
    }

    public void unregisterNetStateChangedListener(final OnNetStateChangedListener listener) {
        mNetHelper.unregisterNetStateChangedListener(listener);
    }
}
