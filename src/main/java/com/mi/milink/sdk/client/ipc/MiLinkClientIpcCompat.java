/*
 * Provides a static front over a single lazily created MiLinkIpcClient for
 * MiLinkClientIpcCompatService, so callers can connect, log in, send packets and watch state
 * without holding a client. Most methods pass straight through to that client. Four private
 * adapter listeners turn the client's callbacks into calls on the older IEventListener,
 * IPushPacketListener, IPacketListener and MiLinkObserver, which are kept in static fields. A
 * setter given a listener registers the matching adapter, and a setter given null unregisters it.
 * Login and send methods first call connect() when the client reports that connect was never
 * called.
 */
package com.mi.milink.sdk.client.ipc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.ipc.MiLinkIpcClient;
import com.mi.milink.log.MiLinkLog;
import com.mi.milink.sdk.SimpleCallback;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.callback.OnConnectStatusListener;
import com.mi.milink.sdk.callback.OnLoginStatusChangedListener;
import com.mi.milink.sdk.callback.OnPacketReceivedListener;
import com.mi.milink.sdk.callback.OnPushReceivedListener;
import com.mi.milink.sdk.client.IEventListener;
import com.mi.milink.sdk.client.IPacketListener;
import com.mi.milink.sdk.client.IPushPacketListener;
import com.mi.milink.sdk.client.MiLinkException;
import com.mi.milink.sdk.client.MiLinkObserver;
import com.mi.milink.sdk.client.SendPacketListener;
import com.mi.milink.sdk.data.ConnectStatus;
import com.mi.milink.sdk.data.LoginStatus;
import com.mi.milink.sdk.exception.ResponseException;
import com.mi.milink.sdk.session.common.ResponseListener;

import java.util.ArrayList;

/**
 * MiLinkClient IPC版兼容类
 *
 */
public class MiLinkClientIpcCompat {
	private static final String TAG = "MiLinkClientIpcCompat";
	/**
	 * volatile makes the double-checked creation in getMiLinkIpcClient publish a fully built
	 * client to every thread that reads it.
	 */
	private static volatile MiLinkIpcClient<MiLinkClientIpcCompatService> sMiLinkIpcClient;

	/**
	 * These slots are read by the adapter listeners below; while a slot is null, its adapter does
	 * nothing.
	 */
	private static IEventListener mEventListener;
	private static IPushPacketListener mPushPacketListener;
	private static IPacketListener mPacketListener;
	private static MiLinkObserver mMiLinkObserver;

	/**
	 * The first null check avoids the lock once the client exists. The second check, made under
	 * the class lock, stops two threads that both saw null from each creating a client.
	 */
	private static MiLinkIpcClient<MiLinkClientIpcCompatService> getMiLinkIpcClient() {
		if (sMiLinkIpcClient == null) {
			synchronized (MiLinkClientIpcCompat.class) {
				if (sMiLinkIpcClient == null) {
					sMiLinkIpcClient = new MiLinkIpcClient<>(MiLinkClientIpcCompatService.class, true);
				}
			}
		}
		return sMiLinkIpcClient;
	}

	private MiLinkClientIpcCompat() {
	}

	public static void addOnConnectStatusListener(OnConnectStatusListener listener) {
		getMiLinkIpcClient().addOnConnectStatusListener(listener);
	}

	public static void addOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
		getMiLinkIpcClient().addOnLoginStatusChangedListener(listener);
	}

	public static void addOnPushReceivedListener(OnPushReceivedListener listener) {
		getMiLinkIpcClient().addOnPushReceivedListener(listener);
	}

	public static void bindService() {
		getMiLinkIpcClient().bindService();
	}

	public static void clearCache() {
		getMiLinkIpcClient().clearCache();
	}

	public static void clearLogFile() {
		getMiLinkIpcClient().clearLogFile();
	}

	@Deprecated
	public static void close() {
		// Kept for older callers and does the same as disconnect.
		getMiLinkIpcClient().disconnect();
	}

	public static void connect() {
		getMiLinkIpcClient().connect();
	}

	public static void disconnect() {
		getMiLinkIpcClient().disconnect();
	}

	@Deprecated
	public static boolean enableConnectModeManual(boolean enable) {
		return true;
	}

	/**
	 * Forwards to the client's reconnect.
	 */
	public static void forceReconnect() {
		getMiLinkIpcClient().reconnect();
	}

	public static ConnectStatus getConnectStatus() {
		return getMiLinkIpcClient().getConnectStatus();
	}

	@Deprecated
	public static int getMiLinkConnectState() {
		// Returns the numeric status of the current ConnectStatus, the same value
		// getMiLinkConnectStatus returns.
		return getMiLinkIpcClient().getConnectStatus().getStatus();
	}

	public static int getMiLinkConnectStatus() {
		return getMiLinkIpcClient().getConnectStatus().getStatus();
	}

	@Nullable
	public static String getUserId() {
		return getMiLinkIpcClient().getUserId();
	}

	public static boolean hasLoginAction() {
		return getMiLinkIpcClient().hasLoginAction();
	}

	public static boolean isConnected() {
		return getMiLinkIpcClient().isConnected();
	}

	public static boolean isLogin() {
		return getMiLinkIpcClient().isLogin();
	}

	public static boolean isMiLinkLogined() {
		return getMiLinkIpcClient().isLogin();
	}

	/**
	 * logoff disconnects the client, while logout below forwards to the client's logout.
	 */
	public static void logoff() {
		getMiLinkIpcClient().disconnect();
	}

	public static void logout() {
		getMiLinkIpcClient().logout();
	}

	public static void removeAllOnConnectStatusListeners() {
		getMiLinkIpcClient().removeAllOnConnectStatusListeners();
	}

	public static void removeAllOnLoginStatusChangedListeners() {
		getMiLinkIpcClient().removeAllOnLoginStatusChangedListeners();
	}

	public static void removeAllOnPushReceivedListeners() {
		getMiLinkIpcClient().removeAllOnPushReceivedListeners();
	}

	public static void removeOnConnectStatusListener(OnConnectStatusListener listener) {
		getMiLinkIpcClient().removeOnConnectStatusListener(listener);
	}

	public static void removeOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
		getMiLinkIpcClient().removeOnLoginStatusChangedListener(listener);
	}

	public static void removeOnPushReceivedListener(OnPushReceivedListener listener) {
		getMiLinkIpcClient().removeOnPushReceivedListener(listener);
	}

	public static void setDefaultWaitBinderTimeout(int binderTimeout) {
		getMiLinkIpcClient().setDefaultWaitBinderTimeout(binderTimeout);
	}

	public static void setHeartDecreaseInterval(int decreaseInterval) {
		getMiLinkIpcClient().setHeartDecreaseInterval(decreaseInterval);
	}

	public static void setHeartIncreaseInterval(int increaseInterval) {
		getMiLinkIpcClient().setHeartIncreaseInterval(increaseInterval);
	}

	public static void setHeartInitInterval(int initInterval) {
		getMiLinkIpcClient().setHeartInitInterval(initInterval);
	}

	public static void setHeartMaxInterval(int maxInterval) {
		getMiLinkIpcClient().setHeartMaxInterval(maxInterval);
	}

	@Deprecated
	public static void setIpAndPortInManualMode(String ip, int port) {
	}

	@Deprecated
	public static void setMilinkLogLevel(int level) {
	}

	@Deprecated
	public static boolean setTimeoutMultiply(float timeoutMultiply) {
		return true;
	}

	public static void unbindService() {
		getMiLinkIpcClient().unbindService();
	}

	/**
	 * Turns connection events into fixed argument pairs for onServerStateUpdate: connected sends
	 * (1, 2), connecting sends (0, 1) and disconnected sends (2, 0). The type, waiting flag and
	 * error details are not passed on.
	 */
	private static final OnConnectStatusListener mConnectStatusListener = new OnConnectStatusListener() {
		@Override
		public void onConnected(int type) {
			if (mMiLinkObserver != null) {
				mMiLinkObserver.onServerStateUpdate(1, 2);
			}
		}

		@Override
		public void onConnecting(int type, boolean isWaitingConnect) {
			if (mMiLinkObserver != null) {
				mMiLinkObserver.onServerStateUpdate(0, 1);
			}
		}

		@Override
		public void onDisconnected(boolean isActive, int errno, String errorMsg) {
			if (mMiLinkObserver != null) {
				mMiLinkObserver.onServerStateUpdate(2, 0);
			}
		}
	};

	/**
	 * This adapter serves both the observer and the event listener, so it stays registered while
	 * either one is set. The observer gets 1 for LOGINING, 2 for LOGINED and 0 for any other
	 * status. Among those other statuses, UNLOGIN raises no event and either token-expired status
	 * raises onEventServiceTokenExpired. Every remaining status is reported through
	 * onEventKickedByServer with the status number, the current time and an empty message.
	 */
	private static final OnLoginStatusChangedListener mLoginStatusChangedListener = new OnLoginStatusChangedListener() {
		@Override
		public void onLoginStatusChanged(@NonNull LoginStatus status) {
			if (status == LoginStatus.LOGINING) {
				if (mMiLinkObserver != null) {
					mMiLinkObserver.onLoginStateUpdate(1);
				}
			} else if (status == LoginStatus.LOGINED) {
				if (mMiLinkObserver != null) {
					mMiLinkObserver.onLoginStateUpdate(2);
				}
			} else {
				if (mMiLinkObserver != null) {
					mMiLinkObserver.onLoginStateUpdate(0);
				}

				if (status == LoginStatus.UNLOGIN) {
				} else if (status == LoginStatus.B2_TOKEN_EXPIRED || status == LoginStatus.SERVICE_TOKEN_EXPIRED) {
					if (mEventListener != null) {
						mEventListener.onEventServiceTokenExpired();
					}
				} else {
					if (mEventListener != null) {
						mEventListener.onEventKickedByServer(status.getStatus(), System.currentTimeMillis(), "");
					}
				}
			}
		}
	};

	private static final OnPushReceivedListener mPushReceivedListener = new OnPushReceivedListener() {
		@Override
		public void onPushReceived(@NonNull PacketData packetData) {
			if (mPushPacketListener != null) {
				mPushPacketListener.onReceive(packetData);
			}
		}
	};

	/**
	 * Each packet is wrapped in a one-element list because IPacketListener receives a list.
	 */
	private static final OnPacketReceivedListener mPacketReceivedListener = new OnPacketReceivedListener() {
		@Override
		public void onPacketReceived(@NonNull PacketData packet) {
			if (mPacketListener != null) {
				ArrayList<PacketData> packets = new ArrayList<>(1);
				packets.add(packet);
				mPacketListener.onReceive(packets);
			}
		}
	};

	@Deprecated
	public static void init(final String userId, final String serviceToken, final String sSecurity, boolean passportInit) {
		login(userId, serviceToken, sSecurity, passportInit);
	}

	/**
	 * Delegates with a null fastLoginExtra.
	 */
	public static void login(final String userId, final String serviceToken, final String sSecurity, boolean passportInit) {
		login(userId, serviceToken, sSecurity, null, passportInit);
	}

	@Deprecated
	public static void init(final String userId, final String serviceToken, final String sSecurity, byte[] fastLoginExtra,
	                        boolean passportInit) {
		login(userId, serviceToken, sSecurity, fastLoginExtra, passportInit);
	}

	public static void login(final String userId, final String serviceToken, final String sSecurity, byte[] fastLoginExtra,
	                         boolean passportInit) {
		MiLinkIpcClient<MiLinkClientIpcCompatService> client = getMiLinkIpcClient();
		// A connect request is made before login whenever connect has not yet been called on the
		// client.
		if (!client.isConnectCalled()) {
			client.connect();
		}
		getMiLinkIpcClient().login(userId, serviceToken, sSecurity, fastLoginExtra, passportInit);
	}

	/**
	 * 发送请求
	 *
	 * @param req 数据包
	 */
	public static void sendAsync(@NonNull PacketData req) {
		// The timeout -1 is passed through unchanged, so the client decides what it means; the
		// other no-timeout overloads below do the same.
		sendAsync(req, -1);
	}

	/**
	 * 发送请求
	 *
	 * @param req      数据包
	 * @param listener 回调
	 */
	public static void sendAsync(@NonNull PacketData req, @Nullable ResponseListener listener) {
		sendAsync(req, -1, listener);
	}

	/**
	 * 发送请求
	 *
	 * @param req      数据包
	 * @param listener 回调
	 */
	public static void sendAsync(@NonNull PacketData req, @Nullable SendPacketListener listener) {
		sendAsync(req, -1, listener);
	}

	/**
	 * 发送数据包(同步)
	 *
	 * @param req 数据包
	 * @return 响应数据包
	 * @throws MiLinkException throw MiLinkException if error happen.
	 */
	public static PacketData sendSync(@NonNull PacketData req) throws MiLinkException {
		return sendSync(req, -1);
	}

	/**
	 * 设置事件监听器
	 *
	 * @param listener 事件监听器
	 */
	public static void setEventListener(IEventListener listener) {
		// A non-null listener registers the shared login adapter. Clearing it removes the adapter
		// only when no observer is set, because the observer relies on the same adapter.
		mEventListener = listener;
		if (mEventListener != null) {
			getMiLinkIpcClient().addOnLoginStatusChangedListener(mLoginStatusChangedListener);
		} else {
			if (mMiLinkObserver == null) {
				getMiLinkIpcClient().removeOnLoginStatusChangedListener(mLoginStatusChangedListener);
			}
		}
	}

	/**
	 * The observer needs both the connection adapter and the login adapter. When it is cleared,
	 * the connection adapter is always removed, but the login adapter is removed only if no event
	 * listener remains.
	 */
	public static void setMilinkStateObserver(MiLinkObserver observer) {
		mMiLinkObserver = observer;
		if (observer != null) {
			getMiLinkIpcClient().addOnConnectStatusListener(mConnectStatusListener);
			getMiLinkIpcClient().addOnLoginStatusChangedListener(mLoginStatusChangedListener);
		} else {
			getMiLinkIpcClient().removeOnConnectStatusListener(mConnectStatusListener);
			if (mEventListener == null) {
				getMiLinkIpcClient().removeOnLoginStatusChangedListener(mLoginStatusChangedListener);
			}
		}
	}

	/**
	 * 设置接收通用业务数据包的监听器
	 *
	 * @param listener 数据包监听器
	 */
	public static void setPacketListener(IPacketListener listener) {
		// The packet adapter is registered or removed together with the listener, so no adapter
		// stays attached while the slot is null.
		mPacketListener = listener;
		if (mPacketListener != null) {
			getMiLinkIpcClient().addOnPacketReceivedListener(mPacketReceivedListener);
		} else {
			getMiLinkIpcClient().removeOnPacketReceivedListener(mPacketReceivedListener);
		}
	}

	/**
	 * 设置接收Push数据包的监听器
	 *
	 * @param listener Push数据包监听器
	 */
	public static void setPushPacketListener(IPushPacketListener listener) {
		mPushPacketListener = listener;
		if (mPushPacketListener != null) {
			getMiLinkIpcClient().addOnPushReceivedListener(mPushReceivedListener);
		} else {
			getMiLinkIpcClient().removeOnPushReceivedListener(mPushReceivedListener);
		}
	}

	/**
	 * 发送请求
	 *
	 * @param req     数据包
	 * @param timeout 超时
	 */
	public static void sendAsync(@NonNull PacketData req, int timeout) {
		// The cast selects the ResponseListener overload; a bare null would match both the
		// ResponseListener and the SendPacketListener overloads and fail to compile.
		sendAsync(req, timeout, (ResponseListener) null);
	}

	/**
	 * 发送请求(同步)
	 *
	 * @param req     数据包
	 * @param timeout 超时
	 * @return 响应数据包
	 * @throws MiLinkException throw MiLinkException if error happen.
	 */
	public static PacketData sendSync(@NonNull PacketData req, int timeout) throws MiLinkException {
		if (!getMiLinkIpcClient().isConnectCalled()) {
			getMiLinkIpcClient().connect();
		}
		try {
			// Blocks until the reply arrives. A ResponseException is turned into a MiLinkException
			// with the same code and message.
			return getMiLinkIpcClient().sendSync(req, timeout);
		} catch (ResponseException e) {
			throw new MiLinkException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * 发送请求
	 *
	 * @param req      数据包
	 * @param timeout  超时
	 * @param listener 回调
	 */
	public static void sendAsync(@NonNull PacketData req, int timeout, @Nullable final ResponseListener listener) {
		if (!getMiLinkIpcClient().isConnectCalled()) {
			getMiLinkIpcClient().connect();
		}
		// With a null listener, both outcomes are only logged at debug level and then dropped.
		getMiLinkIpcClient().sendAsync(req, timeout, new SimpleCallback() {
			@Override
			public void onFailure(@NonNull PacketData req, @NonNull ResponseException e) {
				if (listener != null) {
					listener.onDataSendFailed(e.getErrorCode(), e.getMessage());
				} else {
					MiLinkLog.d(TAG, "sendAsync onFailure...but ignored.");
				}
			}

			@Override
			public void onResponse(@NonNull PacketData req, @NonNull PacketData rsp) {
				if (listener != null) {
					// Success is always reported with code 0 and the response packet.
					listener.onDataSendSuccess(0, rsp);
				} else {
					MiLinkLog.d(TAG, "sendAsync onResponse...but ignored.");
				}
			}
		});
	}

	/**
	 * 发送请求
	 *
	 * @param req      数据包
	 * @param timeout  超时
	 * @param listener 回调
	 */
	public static void sendAsync(@NonNull PacketData req, int timeout, @Nullable final SendPacketListener listener) {
		if (!getMiLinkIpcClient().isConnectCalled()) {
			getMiLinkIpcClient().connect();
		}
		// Works like the ResponseListener variant but reports to onFailed and onResponse, and
		// onResponse receives no status code.
		getMiLinkIpcClient().sendAsync(req, timeout, new SimpleCallback() {
			@Override
			public void onFailure(@NonNull PacketData req, @NonNull ResponseException e) {
				if (listener != null) {
					listener.onFailed(e.getErrorCode(), e.getMessage());
				} else {
					MiLinkLog.d(TAG, "sendAsync onFailure...but ignored.");
				}
			}

			@Override
			public void onResponse(@NonNull PacketData req, @NonNull PacketData rsp) {
				if (listener != null) {
					listener.onResponse(rsp);
				} else {
					MiLinkLog.d(TAG, "sendAsync onResponse...but ignored.");
				}
			}
		});
	}

}
