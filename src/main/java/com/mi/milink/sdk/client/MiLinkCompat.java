/*
 * Builds a MiLinkClient from the app settings held by GlobalCompat and wraps its call API in older
 * listener and exception styles. createMiLinkClient works only after GlobalCompat holds a
 * ClientAppInfo, and it copies each setting into the builder. Each send helper takes a client and
 * calls connect() first if connect has not been called yet. It then runs newCall with the request
 * and timeout, and passes the outcome to a ResponseListener, to a SendPacketListener, or out as a
 * thrown MiLinkException. Each caller owns the client it passes in and controls how long that
 * client lives.
 */
package com.mi.milink.sdk.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.sdk.MiLinkClient;
import com.mi.milink.sdk.SimpleCallback;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.base.GlobalCompat;
import com.mi.milink.sdk.callback.DeviceInfoProvider;
import com.mi.milink.sdk.data.ClientAppInfo;
import com.mi.milink.sdk.exception.ResponseException;
import com.mi.milink.sdk.session.common.ResponseListener;

/**
 * MiLinkClient兼容类
 *
 */
public class MiLinkCompat {
	/**
	 * 默认超时
	 */
	private static final int DEFAULT_TIMEOUT = 30000;

	/**
	 * 根据SDK初始化参数创建MiLinkClient
	 *
	 * @return MiLinkClient
	 */
	public static MiLinkClient createMiLinkClient() {
		ClientAppInfo clientAppInfo = GlobalCompat.getClientAppInfo();
		// A null info means no app settings were ever stored, so the method fails here instead of
		// building a client with empty configuration.
		if (clientAppInfo == null) {
			throw new IllegalArgumentException("please call init() first.");
		}

		return new MiLinkClient.Builder()
				.setId(clientAppInfo.getId())
				.setAppId(clientAppInfo.getAppId())
				.setPlatformName(clientAppInfo.getPlatformName())
				.setAppName(clientAppInfo.getAppName())
				.setVersionName(clientAppInfo.getVersionName())
				.setVersionCode(clientAppInfo.getVersionCode())
				.setReleaseChannel(clientAppInfo.getReleaseChannel())
				.setPackageName(clientAppInfo.getPackageName())
				.setGv(clientAppInfo.getGv())
				.setIpConfig(clientAppInfo.getMiLinkIpConfig())
				.setDomain(clientAppInfo.getDomain())
				.setBackupServer(clientAppInfo.getBackServer())
				.setLinkMode(clientAppInfo.isMediumConnection() ? 1 : 0)
				.setLanguageCode(clientAppInfo.getLanguageCode())
				.setRequestTimeout(clientAppInfo.getRequestTimeout() > 0 ? clientAppInfo.getRequestTimeout() : DEFAULT_TIMEOUT)
				.setConnectTimeout(clientAppInfo.getConnectTimeout() > 0 ? clientAppInfo.getConnectTimeout() : DEFAULT_TIMEOUT)
				.setLogPath(clientAppInfo.getLogPath())
				.setLog2FileEnable(clientAppInfo.isLog2FileEnable())
				.setMaxLogSize(clientAppInfo.getMaxLog())
				.setMaxLogKeepDays(clientAppInfo.getMaxLogKeepDays())
				.setMaxWriteDataMB(clientAppInfo.getMaxWriteDataMB())
				.setMaxReadDataMB(clientAppInfo.getMaxReadDataMB())
				.setBackgroundActivityEnable(clientAppInfo.isBackgroundActivityEnable())
				.setCallMonitorEnable(clientAppInfo.isCallMonitorEnable())
				.setCallReportEnable(clientAppInfo.isCallReportEnable())
				.setGlobalPushEnable(clientAppInfo.isGlobalPushEnable())
				.setQoSEnable(clientAppInfo.isQoSEnable())
				.setShortConnectionKeepAlive(clientAppInfo.getShortConnectionKeepAlive())
				.setHeartInitInterval(clientAppInfo.getHeartInitInterval())
				.setHeartMaxInterval(clientAppInfo.getHeartMaxInterval())
				.setHeartIncreaseInterval(clientAppInfo.getHeartIncreaseInterval())
				.setDebug(clientAppInfo.isDebug())
				.deviceInfoProvider(new DeviceInfoProvider() {
					// Each getter looks up GlobalCompat's provider when it is called, not when the
					// client is built. A provider set after build is therefore still used, and the
					// getter returns null while none is set.
					@Nullable
					@Override
					public String getGAID() {
						DeviceInfoProvider provider = GlobalCompat.getProvider();
						return provider == null ? null : provider.getGAID();
					}

					@Nullable
					@Override
					public String getIMEI() {
						DeviceInfoProvider provider = GlobalCompat.getProvider();
						return provider == null ? null : provider.getIMEI();
					}

					@Nullable
					@Override
					public String getOAID() {
						DeviceInfoProvider provider = GlobalCompat.getProvider();
						return provider == null ? null : provider.getOAID();
					}
				})
				.build();
	}

	/**
	 * 异步发送数据包
	 *
	 * @param req      数据包
	 * @param timeout  请求超时
	 * @param listener 响应回调
	 */
	public static void sendAsync(@NonNull MiLinkClient client, @NonNull PacketData req, int timeout, @Nullable final ResponseListener listener) {
		// connect is called only when the client reports that it was never called, so repeated
		// sends do not start another connect. The request is then queued.
		if (!client.isConnectCalled()) {
			client.connect();
		}

		client.newCall(req, timeout).enqueue(new SimpleCallback() {
			@Override
			public void onFailure(@NonNull PacketData req, @NonNull ResponseException e) {
				if (listener != null) {
					// The error code and message come from the ResponseException. With a null
					// listener, both failure and success are dropped without a trace.
					listener.onDataSendFailed(e.getErrorCode(), e.getMessage());
				}
			}

			@Override
			public void onResponse(@NonNull PacketData req, @NonNull PacketData rsp) {
				if (listener != null) {
					// Success is always reported with code 0 together with the response packet.
					listener.onDataSendSuccess(0, rsp);
				}
			}
		});
	}

	/**
	 * Follows the same connect-then-enqueue flow as sendAsync but reports to a SendPacketListener.
	 * onResponse gets only the packet, with no status code.
	 */
	public static void sendAsync2(@NonNull MiLinkClient client, @NonNull PacketData req, int timeout, @Nullable final SendPacketListener listener) {
		if (!client.isConnectCalled()) {
			client.connect();
		}

		client.newCall(req, timeout).enqueue(new SimpleCallback() {
			@Override
			public void onFailure(@NonNull PacketData req, @NonNull ResponseException e) {
				if (listener != null) {
					listener.onFailed(e.getErrorCode(), e.getMessage());
				}
			}

			@Override
			public void onResponse(@NonNull PacketData req, @NonNull PacketData rsp) {
				if (listener != null) {
					listener.onResponse(rsp);
				}
			}
		});
	}


	/**
	 * 同步发送数据包
	 *
	 * @param req     数据包
	 * @param timeout 请求超时
	 * @return 响应数据包 {@link PacketData}
	 * @throws MiLinkException 发送失败异常
	 */
	public static PacketData sendSync(@NonNull MiLinkClient client, @NonNull PacketData req, int timeout) throws MiLinkException {
		if (!client.isConnectCalled()) {
			client.connect();
		}

		try {
			// execute blocks the calling thread until a response or a failure arrives. A
			// ResponseException is turned into a MiLinkException with the same code and message.
			return client.newCall(req, timeout).execute();
		} catch (ResponseException e) {
			throw new MiLinkException(e.getErrorCode(), e.getMessage());
		}
	}
}
