/*
 * Manages one client link on top of a LinkConnection and keeps the heartbeat, retry and
 * network-change logic in step with the connection's state. The Builder gathers optional settings
 * and must have connection info and a reader protocol; the constructor fills defaults, creates the
 * connection and registers a state listener. That listener switches between the long-connection
 * heartbeat and the short keep-alive strategy, updates the retry manager and forwards each event
 * to the CoreLinkListener. Call results reported back to this class count consecutive timeouts,
 * and enough of them force a reconnect. connect(true) starts watching network changes and
 * disconnect(true) stops it, so a lost network or an IP change drops a connection that was started
 * actively.
 */
package com.mi.milink.core;

import internal.milink.core.link.connection.LinkClient;
import internal.milink.core.link.connection.LinkConnection;
import internal.milink.core.link.channel.BrushPreviewImageLoader;
import internal.milink.core.link.channel.ChannelListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.core.bean.CoreConnectionInfo;
import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.connection.BaseCoreCallDispatcher;
import com.mi.milink.core.connection.CoreConnectionOptions;
import com.mi.milink.core.connection.Dispatcher;
import com.mi.milink.core.connection.ICallEventListener;
import com.mi.milink.core.connection.ICoreCallDispatcher;
import com.mi.milink.core.connection.ICoreConnection;
import com.mi.milink.core.connection.IReaderProtocol;
import com.mi.milink.core.connection.IRequestDataConverter;
import com.mi.milink.core.connection.OnCallEventListener;
import com.mi.milink.core.connection.OnConnectionChangedListener;
import com.mi.milink.core.connection.OnConnectionStateListener;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.exception.CallTimeoutException;
import com.mi.milink.core.exception.ConnectionClosedByNetChangedException;
import com.mi.milink.core.exception.ConnectionClosedByNetException;
import com.mi.milink.core.exception.ConnectionClosedByShortException;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.heartbeat.BaseHeartbeatStrategy;
import com.mi.milink.core.heartbeat.BaseShortHeartbeatStrategy;
import com.mi.milink.core.heartbeat.DefaultHeartbeatStrategy;
import com.mi.milink.core.heartbeat.DefaultShortHeartbeatStrategy;
import com.mi.milink.core.heartbeat.HeartbeatFactory;
import com.mi.milink.core.heartbeat.OnHeartbeatDeadListener;
import com.mi.milink.core.net.CoreNetStateManager;
import com.mi.milink.core.net.OnNetStateOrIpChangedListener;
import com.mi.milink.log.MiLinkLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts both as the LinkClient that each RealLinkCall is built with and as the ICallEventListener
 * that receives callEnd and callFailed for those calls.
 */
public class CoreLinkClient implements ICoreLinkClient, LinkClient, ICallEventListener {


    private static final String TAG = "CoreLinkClient";

    /**
     * Used for all six per-network timeouts whenever the builder leaves the matching value null.
     */
    private static final int DEFAULT_TIMEOUT = 5_000;

    /**
     * Keep-alive value of 60,000 given to DefaultShortHeartbeatStrategy when the builder supplies
     * no short strategy.
     */
    private static final int DEFAULT_SHORT_KEEP_ALIVE = 60 * 1_000;

    private final ICoreConnection mCoreConnection;

    /**
     * getRequestTimeout picks one of these by mNetState, and mTimeout is the fallback for any
     * state that has no field of its own.
     */
    public int mTimeout = DEFAULT_TIMEOUT;
    public int m2GTimeout = DEFAULT_TIMEOUT;
    public int m3GTimeout = DEFAULT_TIMEOUT;
    public int m4GTimeout = DEFAULT_TIMEOUT;
    public int m5GTimeout = DEFAULT_TIMEOUT;
    public int mWifiTimeOut = DEFAULT_TIMEOUT;
    /**
     * Written by the network listener under the instance lock; onChannelDead compares it with the
     * latest state to tell a dead channel apart from a network switch.
     */
    private volatile NetState mNetState;
    /**
     * Replaced only by updateCoreConnectionInfo; getPort, getHost and getConnectedPort read it, so
     * a null value yields -1 or null.
     */
    private volatile CoreConnectionInfo mCoreConnectionInfo;
    private HeartbeatFactory mHeartbeatFactory;
    private BaseShortHeartbeatStrategy mShortHeartbeatStrategy;
    /**
     * Assigned once in the constructor from mHeartbeatFactory, after initFields has chosen that
     * factory.
     */
    private final BaseHeartbeatStrategy mHeartbeatStrategy;
    private IHeartbeatProtocol mHeartBeatProtocol;
    private IRequestDataConverter mRequestDataConverter;
    /**
     * When false, a long connection reaches the connected state without the heartbeat engine
     * starting, though heartbeat() and startHeartbeatEngine() still work when called directly.
     */
    private volatile boolean mIsAutoHeart = true;
    /**
     * Decides which of the two heartbeat strategies runs while connected; setLongConnection swaps
     * them on a live connection.
     */
    public volatile boolean mIsLongConnection = true;
    public volatile boolean mCanRetryConnect = true;
    /**
     * Created lazily by getCoreRetryConnectManager; volatile so the double-checked lock there sees
     * a fully built instance.
     */
    public volatile CoreRetryConnectManager mCoreRetryConnectManager;
    /**
     * Holds the IP reported by onConnected and is cleared by every other state callback, so
     * getConnectedIp is null unless a connection is up.
     */
    private volatile String mRealIp;
    private Dispatcher mDispatcher;

    private static final int DEFAULT_MAX_FAIL_COUNT = 10;
    private final BrushPreviewImageLoader mChannelInspector;
    /**
     * Starts at -1, and willRetryConnect needs a positive value, so reconnects stay off until the
     * builder sets a maximum.
     */
    private int mMaxRetryTimes = -1;

    public final int mId;

    /**
     * Filled from the builder once and handed out as is by getInterceptors, so additions made
     * later through that list are seen by new calls.
     */
    public final List<Interceptor> mInterceptors = new ArrayList<>();
    private final List<LinkEventListener.Factory> mEventListenerFactories;
    private CoreLinkListener mCoreLinkListener;

    /**
     * Registered only by an active connect. Loss of network and an IP change both disconnect
     * passively, so onDisconnected may schedule a retry; the IP-change exception type is what
     * onDisconnected turns into the first argument of retryConnect.
     */
    private final OnNetStateOrIpChangedListener mNetChangeListener =
            new OnNetStateOrIpChangedListener() {
                @Override
                public void onNetStateOrIpChanged(@NonNull NetState netState, @NonNull String ip,
                        boolean isIpChanged) {
                    synchronized (CoreLinkClient.this) {
                        mNetState = netState;
                    }
                    int connectState = getCurrentState();
                    MiLinkLog.get(mId)
                            .i(TAG,
                                    "onNetStateChanged..." + "netState:" + netState + ",connectState:" + connectState
                                            + ",changed:"
                                            + isIpChanged);
                    // NONE is tested first, so a report with no network and a changed IP is
                    // treated as loss of network.
                    if (netState == NetState.NONE) {
                        disconnect(false, new ConnectionClosedByNetException(-1013, "本地网络关闭"));
                    } else if (isIpChanged) {
                        disconnect(false,
                                new ConnectionClosedByNetChangedException(-1012, "本地网络切换"));
                    }
                }
            };

    /**
     * The order matters: mId is set before initFields because the default short strategy reads
     * getId(), and initFields must run before the heartbeat factory and mShortHeartbeatStrategy
     * are used below.
     */
    public CoreLinkClient(@NonNull Builder builder) {
        this.mId = builder.mId;
        this.mCoreConnectionInfo = builder.mCoreConnectionInfo;
        this.mEventListenerFactories = builder.eventListenerFactories;
        this.mInterceptors.addAll(builder.interceptors);
        // A builder value of zero or less falls back to the default. For example,
        // setMaxFailCount(3) gives a limit of 3, and an unset builder, whose int field is 0, gives
        // 10.
        this.mChannelInspector = new BrushPreviewImageLoader(builder.mMaxFailCount > 0 ?
                builder.mMaxFailCount : DEFAULT_MAX_FAIL_COUNT);
        initFields(builder);
        // A counter passed in through the builder is shared with the new connection; without one,
        // each client starts its own at zero.
        AtomicInteger threadCounter = builder.mThreadCounter != null ?
                builder.mThreadCounter : new AtomicInteger(0);
        mCoreConnection = new LinkConnection(threadCounter, mCoreConnectionInfo,
                builder.getCoreConnectionOptions(), builder.mCallDispatcher, this);
        // The connection reports its state changes here, and every branch keeps mRealIp, the
        // heartbeat engines and the retry manager consistent with that state.
        mCoreConnection.setOnConnectionStateListener(new OnConnectionStateListener() {
            @Override
            public void onConnecting(boolean active) {
                mRealIp = null;
                getCoreRetryConnectManager().releaseRetry(false);
                if (mCoreLinkListener != null) {
                    mCoreLinkListener.onConnecting();
                }
            }

            @Override
            public void onConnected(boolean active, String realIp) {
                // Only one engine is left running: the short keep-alive for short connections, or
                // the long heartbeat for long ones, which is started only when auto heart is on.
                mRealIp = realIp;
                if (mIsLongConnection) {
                    mShortHeartbeatStrategy.stopHeartbeatEngine();
                    if (mIsAutoHeart) {
                        mHeartbeatStrategy.startHeartbeatEngine();
                    }
                } else {
                    mHeartbeatStrategy.stopHeartbeatEngine();
                    mShortHeartbeatStrategy.startHeartbeatEngine();
                }
                // A fresh connection starts with no recorded timeouts, so timeouts from an earlier
                // connection cannot push it over the limit.
                mChannelInspector.failCount.getAndSet(0);
                MiLinkLog.get(mId).d(TAG, "onConnected...connected ip:%s,port:%d,isLongConnection:%b",
                        realIp,
                        getConnectedPort(), mIsLongConnection);
                if (mCoreLinkListener != null) {
                    mCoreLinkListener.onConnected(realIp);
                }
                // The retry state is released with true only after the listener has been told of
                // the connection.
                getCoreRetryConnectManager().releaseRetry(true);
            }

            @Override
            public void onDisconnecting(boolean active, @NonNull CoreException exception) {
                mRealIp = null;
                mHeartbeatStrategy.stopHeartbeatEngine();
                mShortHeartbeatStrategy.stopHeartbeatEngine();

                // A retry is planned only for passive closes, while willRetryConnect allows it,
                // and never for a ConnectionClosedByShortException; an active disconnect therefore
                // never reconnects on its own.
                boolean willRetry = false;

                if (!active && willRetryConnect()
                        && !(exception instanceof ConnectionClosedByShortException)) {
                    willRetry = true;
                }

                if (mCoreLinkListener != null) {
                    mCoreLinkListener.onDisconnecting(active, willRetry, exception);
                }

                // Released with false here whatever willRetry is; onDisconnected decides whether a
                // retry really starts.
                getCoreRetryConnectManager().releaseRetry(false);
            }


            @Override
            public void onDisconnected(boolean active, @NonNull CoreException exception) {
                mRealIp = null;
                mHeartbeatStrategy.stopHeartbeatEngine();
                mShortHeartbeatStrategy.stopHeartbeatEngine();
                mChannelInspector.failCount.getAndSet(0);
                boolean willRetry = false;
                if (!active && willRetryConnect()
                        && !(exception instanceof ConnectionClosedByShortException)) {
                    willRetry = true;
                }
                MiLinkLog.get(mId).i(TAG,
                        "onDisconnected..." + "active:" + active + ",willRetry:" + willRetry
                                + ",e:" + exception);
                if (mCoreLinkListener != null) {
                    mCoreLinkListener.onDisconnected(active, willRetry, exception);
                }
                // The first argument tells the retry manager whether the close came from a network
                // switch: an IP change closed with ConnectionClosedByNetChangedException passes
                // true, and a heartbeat death passes false.
                if (willRetry) {
                    boolean needRetry =
                            getCoreRetryConnectManager()
                                    .retryConnect(
                                            exception instanceof ConnectionClosedByNetChangedException,
                                            false);
                    MiLinkLog.get(mId)
                            .i(TAG, "onDisconnected...need retry,isStartRetry:%b", needRetry);
                } else {
                    getCoreRetryConnectManager().releaseRetry(false);
                }
            }

            @Override
            public void onConnectFailed(boolean active, @NonNull CoreException exception) {
                mRealIp = null;
                mHeartbeatStrategy.stopHeartbeatEngine();
                mShortHeartbeatStrategy.stopHeartbeatEngine();

                // Unlike the disconnect callbacks, a failed connect ignores the active flag and
                // the exception type and retries whenever willRetryConnect allows it.
                boolean willRetry = willRetryConnect();
                MiLinkLog.get(mId).i(TAG,
                        "onConnectFailed..." + "active:" + active + ",willRetry:" + willRetry + ",e:"
                                + exception);
                if (mCoreLinkListener != null) {
                    mCoreLinkListener.onConnectFailed(active, willRetry, exception);
                }
                // When no retry is planned, nothing is released here, unlike onDisconnected.
                if (willRetry) {
                    boolean needRetry = getCoreRetryConnectManager().retryConnect(false, false);
                    MiLinkLog.get(mId).i(TAG, "onConnectFailed...need retry,isStartRetry:%b",
                            needRetry);
                }
            }
        });

        // When the connection has no call dispatcher, these hooks are never set, so traffic does
        // not reset the short keep-alive timer and the CoreLinkListener gets no onCallReceive
        // events.
        ICoreCallDispatcher baseCoreCallDispatcher = mCoreConnection.getCallDispatcher();
        if (baseCoreCallDispatcher != null) {
            baseCoreCallDispatcher.setOnCallEventListener(mCoreConnection,
                    new NoOpCallEventListener() {
                        @Override
                        public void onWriteCallSuccess(@NonNull RealLinkCall call) {
                            // Each successful write, read or response restarts the short
                            // connection's dead timer, so it measures time since the last traffic.
                            mShortHeartbeatStrategy.resetDeadTimer();
                        }

                        @Override
                        public void onReadCallSuccess(@Nullable String seqId, byte[] headBytes,
                                byte[] bodyBytes) {
                            mShortHeartbeatStrategy.resetDeadTimer();
                            if (mCoreLinkListener != null) {
                                mCoreLinkListener.onCallReceive(seqId, headBytes, bodyBytes);
                            }
                        }

                        @Override
                        public void onReadCallFail(@Nullable String seqId,
                                @NonNull CoreException exception) {
                            if (mCoreLinkListener != null) {
                                mCoreLinkListener.onCallReceiveFail(seqId, exception);
                            }
                        }

                        @Override
                        public void onResponseSuccess(@Nullable String seqId, byte[] headBytes,
                                byte[] bodyBytes) {
                            mShortHeartbeatStrategy.resetDeadTimer();
                        }
                    });
        }

        // A dead long heartbeat turns into a passive disconnect with
        // ConnectionClosedByNetException carrying the strategy's message, so onDisconnected can
        // reconnect if retries remain.
        mHeartbeatStrategy =
                mHeartbeatFactory.create(this, mHeartBeatProtocol,
                        new OnHeartbeatDeadListener() {
                            @Override
                            public void onHeartbeatDead(@NonNull CoreException exception) {
                                MiLinkLog.get(mId).w(TAG, "long connection heartbeat dead,will reconnect.");
                                disconnect(false,
                                        new ConnectionClosedByNetException(-1013, exception.getMessage()));
                            }
                        });
        // The short strategy's exception is passed through unchanged; if it is a
        // ConnectionClosedByShortException, onDisconnected plans no retry.
        mShortHeartbeatStrategy.setHeartbeatDeadListener(new OnHeartbeatDeadListener() {
            @Override
            public void onHeartbeatDead(@NonNull CoreException exception) {
                MiLinkLog.get(mId).w(TAG, "short connection heartbeat timeout,will disconnect.");
                disconnect(false, exception);
            }
        });
        // Fired from callFailed once the timeout count reaches the limit, and like the heartbeat
        // paths it closes passively so a retry can follow.
        mChannelInspector.setChannelListener(new ChannelListener() {
            @Override
            public void onChannelDead() {
                MiLinkLog.get(mId).w(TAG, "current link channel low availability,will reconnect.");
                disconnect(false, new ConnectionClosedByNetException(-1013, "channel low availability."));
            }
        });
    }

    /**
     * Any builder value left null keeps the field's initial default, except the few below that get
     * an explicit fallback.
     */
    private void initFields(Builder builder) {
        if (builder == null) {
            return;
        }
        if (null != builder.mNetState) {
            mNetState = builder.mNetState;
        } else {
            // Without a state from the builder, the client starts from the latest state known to
            // CoreNetStateManager.
            mNetState = CoreNetStateManager.getInstance().getLatestNetState();
        }
        if (null != builder.mTimeout) {
            mTimeout = builder.mTimeout;
        }
        if (null != builder.m2GTimeout) {
            m2GTimeout = builder.m2GTimeout;
        }
        if (null != builder.m3GTimeout) {
            m3GTimeout = builder.m3GTimeout;
        }
        if (null != builder.m4GTimeout) {
            m4GTimeout = builder.m4GTimeout;
        }
        if (null != builder.m5GTimeout) {
            m5GTimeout = builder.m5GTimeout;
        }
        if (null != builder.mWifiTimeout) {
            mWifiTimeOut = builder.mWifiTimeout;
        }


        if (null != builder.mHeartbeatFactory) {
            mHeartbeatFactory = builder.mHeartbeatFactory;
        } else {
            // The default factory builds a DefaultHeartbeatStrategy bound to this client, the
            // given protocol and the dead listener.
            mHeartbeatFactory = new HeartbeatFactory() {
                @NonNull
                @Override
                public BaseHeartbeatStrategy create(@NonNull CoreLinkClient link,
                        @Nullable IHeartbeatProtocol heartBeatProtocol,
                        @NonNull OnHeartbeatDeadListener onHeartbeatDeadListener) {
                    return new DefaultHeartbeatStrategy(link, heartBeatProtocol,
                            onHeartbeatDeadListener);
                }
            };
        }
        if (null != builder.mShortHeartbeatStrategy) {
            mShortHeartbeatStrategy = builder.mShortHeartbeatStrategy;
        } else {
            mShortHeartbeatStrategy =
                    new DefaultShortHeartbeatStrategy(getId(), DEFAULT_SHORT_KEEP_ALIVE);
        }
        if (null != builder.mIsAutoHeart) {
            mIsAutoHeart = builder.mIsAutoHeart;
        }
        if (null != builder.mIsLongConnection) {
            mIsLongConnection = builder.mIsLongConnection;
        }
        if (null != builder.mCanRetryConnect) {
            mCanRetryConnect = builder.mCanRetryConnect;
        }
        if (null != builder.mMaxRetryConnectTimes) {
            mMaxRetryTimes = builder.mMaxRetryConnectTimes;
        }

        // Left null when unset; dispatcher() then creates one on first use.
        if (null != builder.mDispatcher) {
            mDispatcher = builder.mDispatcher;
        }

        // Copied even when null, unlike the fields above.
        mHeartBeatProtocol = builder.mHeartBeatProtocol;
        mRequestDataConverter = builder.mRequestDataConverter;


    }

    /**
     * A null argument is ignored. Only this field is replaced, so getPort, getHost and
     * getConnectedPort report the new values from then on.
     */
    public void updateCoreConnectionInfo(CoreConnectionInfo connectionInfo) {
        if (connectionInfo == null) {
            return;
        }
        synchronized (this) {
            mCoreConnectionInfo = connectionInfo;
        }
    }

    /**
     * Builds an ordinary, non-heartbeat call.
     */
    @Override
    public RealLinkCall newCall(@NonNull Request request) {
        return newCall(request, false);
    }

    @Override
    public void callEnd(LinkCall call, @NonNull Response response) {
        // A completed call resets the channel failure count, so only timeouts in a row add up.
        mChannelInspector.failCount.getAndSet(0);
    }

    @Override
    public void callFailed(LinkCall call, @NonNull IOException ioe) {
        // Only CallTimeoutException counts, because the && skips the increment for other
        // IOExceptions, which neither add to nor reset the count. With a limit of 3, timeouts one
        // and two raise the count to 1 and 2, and the third reaches 3, fires onChannelDead and
        // sets the count back to 0.
        BrushPreviewImageLoader channelInspector = this.mChannelInspector;
        // Too many call timeouts in a row mark the channel as unusable.
        if (ioe instanceof CallTimeoutException
                && channelInspector.failCount.incrementAndGet() >= channelInspector.maxFailCount) {
            ChannelListener listener = channelInspector.listener;
            if (listener != null) {
                listener.onChannelDead();
            }
            channelInspector.failCount.getAndSet(0);
        }
    }

    /**
     * When the network state has moved on since this client last recorded it, the call only logs,
     * leaving the network listener to act. For states 1, 3 and 4 it also only logs. Otherwise it
     * closes passively through this class when a retry is possible, and goes straight to the
     * connection with the given exception when no retry is possible.
     */
    @Override
    public void onChannelDead(@NonNull CoreException e) {
        NetState latestNetState = CoreNetStateManager.getInstance().getLatestNetState();
        if (mNetState != latestNetState) {
            MiLinkLog.get(mId).w(TAG, "onChannelDead...but net state changed too." +
                    "last:" + mNetState + ",current:" + latestNetState);
            return;
        }
        int currentState = getCurrentState();
        if (currentState != 1 && currentState != 3 && currentState != 4) {
            boolean willRetry = willRetryConnect();
            MiLinkLog.get(mId).i(TAG, "onChannelDead...willRetry:" + willRetry + ",exception:" + e);
            if (willRetry) {
                disconnect(false,
                        new ConnectionClosedByNetException(-1013,
                                "connection closed,will retry,"));
            } else {
                mCoreConnection.disconnect(false, e);
            }
        } else {
            MiLinkLog.get(mId).w(TAG, "onChannelDead...but current connect state is reset.");
        }
    }

    @Override
    public RealLinkCall newCall(@NonNull Request request, boolean isHeartBeatCall) {
        return new RealLinkCall(this, request, isHeartBeatCall);
    }

    @Override
    public RealLinkCall newCall(@NonNull Request request, boolean isHeartBeatCall,
            boolean isTrackEvent) {
        return new RealLinkCall(this, request, isHeartBeatCall, isTrackEvent);
    }

    /**
     * Reports the configured port, or -1 without connection info.
     */
    @Override
    public int getPort() {
        return mCoreConnectionInfo == null ? -1 : mCoreConnectionInfo.getPort();
    }

    @Override
    public String getHost() {
        return mCoreConnectionInfo == null ? null : mCoreConnectionInfo.getIp();
    }

    /**
     * Only an active connect starts listening for network changes; passive connects rely on a
     * registration already made.
     */
    public void connect(boolean active) {
        if (active) {
            registerNetChangeListener();
        }
        mCoreConnection.connect(active);
    }

    public void connect(boolean active, int delay) {
        if (active) {
            registerNetChangeListener();
        }
        mCoreConnection.connect(active, delay);
    }

    public void disconnect(boolean active) {
        disconnect(active, null);
    }

    /**
     * An active disconnect stops the network listener and releases the retry state, so nothing
     * reconnects afterwards; a passive one keeps both, so later network events and retries still
     * apply. Both heartbeat engines are stopped before the connection is asked to close.
     */
    public void disconnect(boolean active, @Nullable CoreException exception) {
        if (active) {
            unregisterNetChangeListener();
            getCoreRetryConnectManager().releaseRetry(true);
        }
        mHeartbeatStrategy.stopHeartbeatEngine();
        mShortHeartbeatStrategy.stopHeartbeatEngine();
        mCoreConnection.disconnect(active, exception);
    }

    private void registerNetChangeListener() {
        CoreNetStateManager.getInstance().registerNetStateOrIpChangedListener(this.mNetChangeListener);
    }

    private void unregisterNetChangeListener() {
        CoreNetStateManager.getInstance().unregisterNetSTateOrIpChangedListener(this.mNetChangeListener);
    }

    /**
     * Controls only the long-connection heartbeat, whatever mode the client is in.
     */
    public void startHeartbeatEngine() {
        mHeartbeatStrategy.startHeartbeatEngine();
    }

    public void stopHeartbeatEngine() {
        mHeartbeatStrategy.stopHeartbeatEngine();
    }

    public boolean isConnected() {
        return mCoreConnection.isConnected();
    }

    public int getCurrentState() {
        return mCoreConnection.getCurrentState();
    }

    /**
     * Does nothing unless the link is connected and in long mode, so short connections never send
     * long heartbeats.
     */
    public void heartbeat() {
        if (!isConnected() || !isLongConnection()) {
            return;
        }
        mHeartbeatStrategy.heartbeat();
    }


    public void setLinkListener(CoreLinkListener linkListener) {
        this.mCoreLinkListener = linkListener;
    }

    public void setOnConnectionChangedListener(OnConnectionChangedListener listener) {
        mCoreConnection.setOnConnectionChangedListener(listener);
    }

    /**
     * Looks up the timeout for the current network, for example WIFI returns mWifiTimeOut, while
     * any state without its own case returns mTimeout.
     */
    @Override
    public int getRequestTimeout() {
        switch (this.mNetState) {
            case _3GNET:
                return this.m3GTimeout;
            case _4GNET:
                return this.m4GTimeout;
            case _5GNET:
                return this.m5GTimeout;
            case WIFI:
                return this.mWifiTimeOut;
            case _2GNET:
                return this.m2GTimeout;
            default:
                return this.mTimeout;
        }
    }

    @Override
    public List<Interceptor> getInterceptors() {
        // Returns the live list, not a copy.
        return mInterceptors;
    }

    @Override
    public List<LinkEventListener.Factory> eventListenerFactories() {
        return mEventListenerFactories;
    }

    @Override
    public ICallEventListener getCallEventListener() {
        return this;
    }

    @NonNull
    public ICoreConnection getCoreConnection() {
        return mCoreConnection;
    }

    @Override
    public String getConnectedIp() {
        return mRealIp;
    }

    /**
     * Taken from the configured connection info, not from the socket, so it equals getPort.
     */
    @Override
    public int getConnectedPort() {
        return mCoreConnectionInfo == null ? -1 : mCoreConnectionInfo.getPort();
    }


    @NonNull
    public BaseHeartbeatStrategy getHeartbeatStrategy() {
        return mHeartbeatStrategy;
    }

    @Override
    public IRequestDataConverter getRequestDataConverter() {
        return mRequestDataConverter;
    }

    @Override
    public int getId() {
        return mId;
    }

    public CoreConnectionInfo getCoreConnectionInfo() {
        return mCoreConnectionInfo;
    }

    public boolean isLongConnection() {
        return mIsLongConnection;
    }

    /**
     * The change is tested and written under the lock. Engines are swapped only on a live
     * connection; otherwise onConnected picks the right strategy at the next connect.
     */
    public void setLongConnection(boolean keepAlive) {
        boolean hasChanged;
        synchronized (this) {
            hasChanged = keepAlive != mIsLongConnection;
            if (hasChanged) {
                mIsLongConnection = keepAlive;
            }
        }
        if (hasChanged) {
            boolean isConnected = this.mCoreConnection.isConnected();
            MiLinkLog.get(mId).i(TAG, "setLongConnection...state changed "
                    + "isLongConnection:" + mIsLongConnection + ",isConnected:" + isConnected);
            if (isConnected) {
                if (mIsLongConnection) {
                    this.mShortHeartbeatStrategy.stopHeartbeatEngine();
                    if (mIsAutoHeart) {
                        this.mHeartbeatStrategy.startHeartbeatEngine();
                    }
                } else {
                    this.mHeartbeatStrategy.stopHeartbeatEngine();
                    this.mShortHeartbeatStrategy.startHeartbeatEngine();
                }
            }
            MiLinkLog.get(mId).i(TAG, "setLongConnection...isLongConnection:"
                    + mIsLongConnection + ",isConnected:" + isConnected);
        }
    }

    /**
     * Whatever value is set, the retry state is released with true afterwards.
     */
    @SuppressWarnings("unused")
    public void setCanRetryConnect(boolean retryConnect) {
        synchronized (this) {
            mCanRetryConnect = retryConnect;
        }
        getCoreRetryConnectManager().releaseRetry(true);
    }

    @SuppressWarnings("unused")
    public boolean isCanRetryConnect() {
        return mCanRetryConnect;
    }

    /**
     * Needs retries allowed, a positive maximum and fewer attempts than that maximum. With a
     * maximum of 3, a count of 2 allows one more attempt and a count of 3 stops; the default of -1
     * always gives false.
     */
    public boolean willRetryConnect() {
        return mCanRetryConnect && this.mMaxRetryTimes > 0
                && getCoreRetryConnectManager().getRetryConnectCount() < this.mMaxRetryTimes;
    }

    /**
     * Double-checked creation: the unlocked read avoids the lock once the manager exists, and the
     * second check under the lock stops two threads from each creating one.
     */
    @NonNull
    public CoreRetryConnectManager getCoreRetryConnectManager() {
        if (mCoreRetryConnectManager == null) {
            synchronized (this) {
                if (mCoreRetryConnectManager == null) {
                    mCoreRetryConnectManager = new CoreRetryConnectManager(this);
                }
            }
        }
        return mCoreRetryConnectManager;
    }


    /**
     * Synchronized so concurrent first calls share one Dispatcher instead of each creating one.
     */
    @Override
    public synchronized Dispatcher dispatcher() {
        if (this.mDispatcher == null) {
            this.mDispatcher = new Dispatcher();
        }
        return this.mDispatcher;
    }

    /**
     * Collects optional settings; a null Integer or Boolean means the client keeps its own
     * default. build() needs connection info and a reader protocol.
     */
    public static class Builder {

        public Builder(int id) {
            this.mId = id;
        }

        private final int mId;
        private IReaderProtocol mReaderProtocol;
        private Integer mWritePackageBytes;
        private Integer mReadPackageBytes;
        private Integer mMaxReadDataMB;
        private Integer mMaxWriteDataMB;
        private Integer mSocketConnectTimeout;
        private CoreConnectionInfo mCoreConnectionInfo;
        private BaseCoreCallDispatcher mCallDispatcher;
        private HeartbeatFactory mHeartbeatFactory;
        private BaseShortHeartbeatStrategy mShortHeartbeatStrategy;
        private IHeartbeatProtocol mHeartBeatProtocol;
        private IRequestDataConverter mRequestDataConverter;
        private Integer mTimeout;
        private Integer m2GTimeout;
        private Integer m3GTimeout;
        private Integer m4GTimeout;
        private Integer m5GTimeout;
        private Integer mWifiTimeout;
        /**
         * A plain int, so when unset it is 0 and the client falls back to its default limit.
         */
        private int mMaxFailCount;
        private Integer mMaxRetryConnectTimes;
        /**
         * Not used by the client itself; it only goes into the connection options.
         */
        private boolean mResendWhenNetChangedEnable;

        private NetState mNetState;
        private Boolean mIsAutoHeart;
        private Boolean mIsLongConnection;
        private Boolean mCanRetryConnect;
        private Dispatcher mDispatcher;
        private AtomicInteger mThreadCounter;

        private List<LinkEventListener.Factory> eventListenerFactories = new ArrayList<>();

        private final List<Interceptor> interceptors = new ArrayList<>();

        /**
         * Wraps the listener in a factory so both add methods feed one list of factories.
         */
        public Builder addEventListener(LinkEventListener listener) {
            Objects.requireNonNull(listener, "eventListener == null");
            LinkEventListener.Factory factory = LinkEventListener.factory(listener);
            eventListenerFactories.add(factory);
            return this;
        }

        public Builder addEventListenerFactory(LinkEventListener.Factory factory) {
            Objects.requireNonNull(factory, "eventListenerFactory == null");
            eventListenerFactories.add(factory);
            return this;
        }

        public Builder set2GTimeout(Integer timeout) {
            this.m2GTimeout = timeout;
            return this;
        }

        public Builder set3GTimeout(Integer timeout) {
            this.m3GTimeout = timeout;
            return this;
        }

        public Builder set4GTimeout(Integer timeout) {
            this.m4GTimeout = timeout;
            return this;
        }

        public Builder set5GTimeout(Integer timeout) {
            this.m5GTimeout = timeout;
            return this;
        }

        public Builder setWifiTimeout(Integer timeout) {
            this.mWifiTimeout = timeout;
            return this;
        }

        public Builder setThreadCounter(AtomicInteger counter) {
            this.mThreadCounter = counter;
            return this;
        }

        public Builder setCallDispatcher(@Nullable BaseCoreCallDispatcher callDispatcher) {
            this.mCallDispatcher = callDispatcher;
            return this;
        }

        public Builder setMaxFailCount(int maxFailCount) {
            this.mMaxFailCount = maxFailCount;
            return this;
        }

        public Builder setReaderProtocol(IReaderProtocol readerProtocol) {
            this.mReaderProtocol = readerProtocol;
            return this;
        }

        public Builder setWritePackageBytes(Integer writePackageBytes) {
            this.mWritePackageBytes = writePackageBytes;
            return this;
        }

        public Builder setReadPackageBytes(Integer readPackageBytes) {
            this.mReadPackageBytes = readPackageBytes;
            return this;
        }

        public Builder addEventListenerFactories(
                List<LinkEventListener.Factory> listenerFactories) {
            // A null list is ignored here, while addInterceptors has no such check.
            if (listenerFactories == null) {
                return this;
            }
            this.eventListenerFactories.addAll(listenerFactories);
            return this;
        }

        public Builder addInterceptor(@NonNull Interceptor interceptor) {
            this.interceptors.add(interceptor);
            return this;
        }

        public Builder addInterceptors(@NonNull List<Interceptor> interceptors) {
            this.interceptors.addAll(interceptors);
            return this;
        }

        public Builder setMaxReadDataMB(Integer maxReadDataMB) {
            mMaxReadDataMB = maxReadDataMB;
            return this;
        }

        public Builder setMaxWriteDataMB(Integer maxWriteDataMB) {
            this.mMaxWriteDataMB = maxWriteDataMB;
            return this;
        }

        public Builder setSocketConnectTimeout(Integer socketConnectTimeout) {
            this.mSocketConnectTimeout = socketConnectTimeout;
            return this;
        }

        public Builder setCoreConnectionInfo(@NonNull CoreConnectionInfo connectionInfo) {
            this.mCoreConnectionInfo = connectionInfo;
            return this;
        }

        public Builder setHeartbeatFactory(@Nullable HeartbeatFactory heartbeatFactory) {
            this.mHeartbeatFactory = heartbeatFactory;
            return this;
        }

        @SuppressWarnings("unused")
        public Builder setShortHeartbeatStrategy(
                @Nullable BaseShortHeartbeatStrategy shortHeartbeatStrategy) {
            this.mShortHeartbeatStrategy = shortHeartbeatStrategy;
            return this;
        }

        public Builder setHeartBeatProtocol(IHeartbeatProtocol heartBeatProtocol) {
            this.mHeartBeatProtocol = heartBeatProtocol;
            return this;
        }

        public Builder setRequestDataConverter(IRequestDataConverter converter) {
            this.mRequestDataConverter = converter;
            return this;
        }

        /**
         * Overwrites every per-network value, so call order decides: set4GTimeout(8000) followed
         * by setTimeout(3000) leaves 4G at 3000, while the reverse order keeps 4G at 8000.
         */
        public Builder setTimeout(Integer timeout) {
            this.mTimeout = timeout;
            this.m2GTimeout = timeout;
            this.m3GTimeout = timeout;
            this.m4GTimeout = timeout;
            this.m5GTimeout = timeout;
            this.mWifiTimeout = timeout;
            return this;
        }

        public Builder setAutoHeart(Boolean isAutoHeart) {
            this.mIsAutoHeart = isAutoHeart;
            return this;
        }

        public Builder setNetState(NetState netState) {
            this.mNetState = netState;
            return this;
        }

        public Builder setLongConnection(Boolean keepAlive) {
            this.mIsLongConnection = keepAlive;
            return this;
        }

        public Builder setCanRetryConnect(Boolean canRetryConnect) {
            this.mCanRetryConnect = canRetryConnect;
            return this;
        }

        public Builder setMaxRetryConnectTimes(Integer maxRetryConnectTimes) {
            this.mMaxRetryConnectTimes = maxRetryConnectTimes;
            return this;
        }

        public Builder setDispatcher(Dispatcher dispatcher) {
            this.mDispatcher = dispatcher;
            return this;
        }

        public Builder setResendWhenNetChangedEnable(boolean resendWhenNetChangedEnable) {
            this.mResendWhenNetChangedEnable = resendWhenNetChangedEnable;
            return this;
        }

        /**
         * Fails fast on the two required settings before any connection is created.
         */
        public CoreLinkClient build() {
            if (this.mCoreConnectionInfo == null) {
                throw new IllegalArgumentException("coreConnectionInfo must be not null.");
            }
            if (this.mReaderProtocol == null) {
                throw new IllegalArgumentException("readerProtocol must be not null.");
            }
            return new CoreLinkClient(this);
        }

        /**
         * Builds a new options object on each call from the connection-related builder fields; the
         * client constructor calls it once.
         */
        public CoreConnectionOptions getCoreConnectionOptions() {
            return new CoreConnectionOptions.Builder(mId)
                    .setReaderProtocol(this.mReaderProtocol)
                    .setWritePackageBytes(this.mWritePackageBytes)
                    .setReadPackageBytes(this.mReadPackageBytes)
                    .setMaxReadDataMB(mMaxReadDataMB)
                    .setMaxWriteDataMB(this.mMaxWriteDataMB)
                    .setConnectTimeout(this.mSocketConnectTimeout)
                    .setResendWhenNetChangedEnable(this.mResendWhenNetChangedEnable)
                    .build();
        }

    }

    /**
     * Gives empty bodies for onCallSend and onResponseFail, so the constructor's anonymous
     * subclass overrides only the hooks it uses.
     */
    public static class NoOpCallEventListener implements OnCallEventListener {

        @Override
        public void onCallSend(@Nullable RealLinkCall call) {

        }

        @Override
        public void onResponseFail(@Nullable String seqId, @NonNull CoreException exception) {

        }

    }

    /**
     * Receives state and data events from this client. The willRetry argument is the value the
     * state listener computed just before calling, and onConnected gets the IP from the
     * connection.
     */
    public interface CoreLinkListener {
        void onDisconnecting(boolean active, boolean willRetry, CoreException e);

        void onDisconnected(boolean active, boolean willRetry, CoreException e);

        void onConnectFailed(boolean active, boolean willRetry, CoreException e);

        void onConnecting();

        void onConnected(String connectedIp);

        /**
         * Called only through the dispatcher hook set in the constructor, so it never fires when
         * the connection has no call dispatcher.
         */
        void onCallReceive(String seqid, byte[] header, byte[] body);

        void onCallReceiveFail(String seqId, CoreException e);
    }

}
