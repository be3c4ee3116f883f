/*
 * Builds the packet-based request objects the SDK sends, both fixed system commands (channel
 * login, handshake, heartbeat, ping, push ack, fast login, logoff) and caller-supplied packets.
 * Each builder fills a PacketData with a command string, a sequence id from MiLinkApp and an
 * optional protobuf payload, then wraps it in a PacketRequestData with a header flag byte. Most
 * system commands are then wrapped in a Request through createInternalRequest with the fixed 7 s
 * timeout, while caller packets go through the createRequest overloads with an optional timeout.
 * Heartbeat and ping return the bare IRequestData instead of a Request.
 */
package com.mi.milink.sdk.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.protobuf.ByteString;
import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.Request;
import com.mi.milink.core.connection.IRequestData;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.l.BrushPreviewImageLoader;
import com.mi.milink.sdk.l.PacketRequestData;
import com.mi.milink.sdk.proto.SystemPacketProto;
import com.mi.milink.sdk.q.PassportPreferences;
import com.mi.milink.sdk.utils.MiLinkApp;

/**
 * 创建 Request 的工具类
 *
 */
public class RequestBuilder {

    /**
     * 内部调用超时时长 7s
     */
    private static final int INTERNAL_CALL_TIMEOUT = 7 * 1000;

    /**
     * 创建一个请求数据对象。
     *
     * @param packetData  包数据
     * @param encodeFlags 编码标识符
     * @return 请求数据对象
     */
    public static IRequestData create(@NonNull PacketData packetData, byte encodeFlags) {
        // A seqId of 0 counts as unset, so a fresh unique id is written into the caller's
        // PacketData itself, not into a copy; any non-zero id, negative ones included, is kept as
        // is.
        if (packetData.getSeqId() == 0) {
            // 给 seqId 默认值
            packetData.setSeqId(MiLinkApp.getUniqueSeqId());
        }

        return new PacketRequestData(packetData, encodeFlags);
    }

    /**
     * Sends the privacy key and device info in an MnsCmdChannelReq with header flag 9;
     * need-response is never set here, so it stays at PacketData's default.
     */
    public static Request createChannelFastLogin(String privacy, String interfaceInfo) {
        SystemPacketProto.MnsCmdChannelReq req = SystemPacketProto.MnsCmdChannelReq.newBuilder()
                .setPrivacyKey(privacy).setDeviceinfo(interfaceInfo).build();

        PacketData packetData = new PacketData();
        packetData.setCommand("milink.channel");
        packetData.setSeqId(MiLinkApp.getUniqueSeqId());
        packetData.setData(req.toByteArray());

        IRequestData requestData = new PacketRequestData(packetData, (byte) 9);

        return createInternalRequest(requestData, packetData.isNeedResponse());
    }

    /**
     * 创建握手包请求
     *
     */
    public static Request createHandshake() {
        // The handshake payload only carries type 1, and the request uses header flag 5 and the
        // fixed internal timeout.
        SystemPacketProto.MnsCmdHandShakeReq.Builder builder = SystemPacketProto.MnsCmdHandShakeReq.newBuilder();
        builder.setType(1);
        SystemPacketProto.MnsCmdHandShakeReq mnsCmdHandShakeReq = builder.build();
        PacketData handShakePacketData = new PacketData();
        handShakePacketData.setCommand("milink.handshake");
        handShakePacketData.setSeqId(MiLinkApp.getUniqueSeqId());
        handShakePacketData.setData(mnsCmdHandShakeReq.toByteArray());

        IRequestData requestData = new PacketRequestData(handShakePacketData, (byte) 5);
        return createInternalRequest(requestData, handShakePacketData.isNeedResponse());
    }

    /**
     * 创建一个心跳包对象。
     *
     * @return 心跳包对象
     */
    public static IRequestData createHeartBeat(CoreLinkClient linkClient, int passportId) {
        // A missing suid reads as an empty string, and the SUID field is only set when it is
        // non-empty, so the heartbeat can go out without one.
        String suid = PassportPreferences.get(passportId).getString("real_name_suid", "");

        SystemPacketProto.MnsCmdHeartBeat.Builder builder = SystemPacketProto.MnsCmdHeartBeat.newBuilder();
        if (!TextUtils.isEmpty(suid)) {
            builder.setSUID(suid);
        }

        PacketData pingPacketData = new PacketData();
        pingPacketData.setCommand("milink.heartbeat");
        pingPacketData.setSeqId(MiLinkApp.getUniqueSeqId());
        pingPacketData.setData(builder.build().toByteArray());

        // Header flag 10 is the default; secret type 1 switches it to 2, the same mapping
        // createRequest uses. Clients other than BrushPreviewImageLoader are treated as secret
        // type 2, so they always get 10.
        byte headerFlag = (byte) 10;
        int secretType = 2;
        if (linkClient instanceof BrushPreviewImageLoader) {
            secretType = ((BrushPreviewImageLoader) linkClient).getSecretType();
        }
        if (secretType == 1) {
            headerFlag = (byte) 2;
        }
        // The seqId is already non-zero, so create keeps it and only wraps the packet.
        return create(pingPacketData, headerFlag);
    }

    /**
     * 创建一个内部请求对象，使用固定的超时时长
     *
     * @param requestData  包数据
     * @param needResponse 是否需要请求响应结果
     * @return 请求对象
     */
    private static Request createInternalRequest(IRequestData requestData, boolean needResponse) {
        // Every internal request gets INTERNAL_CALL_TIMEOUT (7000 ms), whatever the caller's
        // options say.
        return new Request.Builder()
                .setRequestData(requestData)
                .setNeedResponse(needResponse)
                .setTimeout(INTERNAL_CALL_TIMEOUT)
                .build();
    }

    /**
     * 创建一个PING请求对象。
     *
     * @return PING请求对象
     */
    public static IRequestData createPing() {
        // A ping has no payload, uses header flag 0 and is marked with broadcastPing on the
        // request data.
        PacketData pingPacketData = new PacketData();
        pingPacketData.setCommand("milink.ping");
        pingPacketData.setSeqId(MiLinkApp.getUniqueSeqId());
        PacketRequestData requestData = new PacketRequestData(pingPacketData, (byte) 0);
        requestData.broadcastPing = true;
        return requestData;
    }

    /**
     * 创建一个push包回复请求对象。
     *
     * @param seqId 回复包的序列号seqID
     * @return push response请求对象
     */
    public static Request createPushAck(int seqId, int secretType) {
        // Negative ids are clamped to 0, and the ack carries the negated id: seqId 15 gives -15.
        // For seqId 0 or below the result is 0, which create later replaces with a fresh unique
        // id.
        final int seq = Math.max(seqId, 0);
        PacketData packetData = new PacketData();
        packetData.setCommand("milink.push.ack");
        packetData.setSeqId(-1 * seq);
        // The ack is fire-and-forget: an empty payload, no response expected and no client info
        // attached.
        packetData.setData(new byte[0]);
        packetData.setNeedResponse(false);
        packetData.setNeedClientInfo(false);
        return createRequest(packetData, secretType);
    }

    /**
     * 创建一个快速登录请求对象。
     *
     * @param extra         额外字段
     * @param passportLogin passport 登录标识
     * @return 登录请求对象
     */
    public static Request createRealNameFastLogin(byte[] extra, boolean passportLogin, int passportId) {
        // Unlike the heartbeat, the fast login always sets SUID, so an empty stored value is sent
        // as an empty string.
        String suid = PassportPreferences.get(passportId).getString("real_name_suid", "");

        SystemPacketProto.MnsCmdFastloginReq.Builder loginBuilder = SystemPacketProto.MnsCmdFastloginReq.newBuilder()
                .setSUID(suid)
                .setPassportlogin(passportLogin)
                .setOnoff(true);
        // Extra bytes are copied into a ByteString only when given; null leaves the field unset.
        if (extra != null) {
            loginBuilder.setExtra(ByteString.copyFrom(extra));
        }

        SystemPacketProto.MnsCmdFastloginReq loginRequest = loginBuilder.build();

        PacketData packetData = new PacketData();
        packetData.setCommand("milink.fastlogin");
        packetData.setSeqId(MiLinkApp.getUniqueSeqId());
        packetData.setData(loginRequest.toByteArray());

        IRequestData requestData = new PacketRequestData(packetData, (byte) 3);

        return createInternalRequest(requestData, packetData.isNeedResponse());
    }

    /**
     * 创建一个远程登出请求对象。
     *
     * @return 登出请求对象
     */
    public static Request createRealNameLogoff(int passportId) {
        // The logoff request carries only the stored suid and uses header flag 2.
        String suid = PassportPreferences.get(passportId).getString("real_name_suid", "");

        SystemPacketProto.MnsCmdLoginOff logoffRequest = SystemPacketProto.MnsCmdLoginOff.newBuilder()
                .setSUID(suid)
                .build();

        PacketData packetData = new PacketData();
        packetData.setCommand("milink.loginoff");
        packetData.setSeqId(MiLinkApp.getUniqueSeqId());
        packetData.setData(logoffRequest.toByteArray());
        // Need-response is switched off here, so createInternalRequest builds a request that does
        // not wait for a reply.
        packetData.setNeedResponse(false);

        IRequestData requestData = new PacketRequestData(packetData, (byte) 2);

        return createInternalRequest(requestData, packetData.isNeedResponse());
    }

    /**
     * 创建一个包数据请求对象，使用二进制协议
     *
     * @param packetData 包数据
     * @param secretType 加密类型
     * @return 请求对象
     */
    public static Request createRequest(@NonNull PacketData packetData, int secretType) {
        // Passes a null timeout so the Request falls back to its default duration.
        return createRequest(packetData, secretType, null);
    }

    /**
     * 创建一个请求对象，使用二进制协议
     *
     * @param packetData 请求数据
     * @param secretType 加密类型
     * @param timeout    请求超时时长。 {@code null} 表示获取默认设置时长。
     * @return 请求对象
     */
    public static Request createRequest(@NonNull PacketData packetData, int secretType, Integer timeout) {
        // Secret type 1 maps to header flag 2 and every other value to 10; for example, secretType
        // 2 gives 10.
        final byte headerFlags = (secretType == 1)
                ? (byte) 2
                : (byte) 10;
        // Going through create means a zero seqId in the caller's packet is replaced before the
        // request is built.
        return createRequest(create(packetData, headerFlags), packetData.isNeedResponse(), timeout);
    }

    /**
     * 创建一个请求对象
     *
     * @param requestData  请求数据
     * @param needResponse 是否需要请求响应结果
     * @param timeout      请求超时时长。 {@code null} 表示获取默认设置时长。
     * @return 请求对象
     */
    public static Request createRequest(IRequestData requestData, boolean needResponse, Integer timeout) {
        return new Request.Builder()
                .setRequestData(requestData)
                .setNeedResponse(needResponse)
                .setTimeout(timeout)
                .build();
    }

    /**
     * 禁止初始化
     */
    private RequestBuilder() {
    }
}
