/*
 * A mutable, Parcelable description of one server endpoint: the real server IP and port, an
 * optional proxy IP and port, and protocol and server-type codes. The Parcel constructor reads the
 * six fields in exactly the order writeToParcel writes them, so both must change together. equals
 * and hashCode cover all six fields, and newProfile makes an independent copy for callers that
 * need to change one without touching the other.
 */
package com.mi.milink.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public class ServerProfile implements Parcelable {

    /**
     * The Parcelable creator rebuilds instances through the Parcel constructor.
     */
    public static final Creator<ServerProfile> CREATOR = new Creator<ServerProfile>() {
        @Override
        public ServerProfile createFromParcel(Parcel in) {
            return new ServerProfile(in);
        }

        @Override
        public ServerProfile[] newArray(int size) {
            return new ServerProfile[size];
        }
    };

    /**
     * The proxy fields are only filled in by the setters or by unparcelling; the other
     * constructors leave them null and 0.
     */
    private int mProxyPort;
    private String mServerIp;
    private int mServerPort;
    private String mProxyIp;


    @Protocol
    private int mProtocol;

    @ServerType
    private int mServerType;

    public ServerProfile() {
    }

    /**
     * The short constructor defaults the protocol to 1 and the server type to 0.
     */
    public ServerProfile(String serverIp, int serverPort) {
        mServerIp = serverIp;
        mServerPort = serverPort;
        mProtocol = 1;
        mServerType = 0;
    }

    public ServerProfile(String serverIp, int serverPort, @Protocol int protocol, @ServerType int type) {
        mServerIp = serverIp;
        mServerPort = serverPort;
        mProtocol = protocol;
        mServerType = type;
    }

    /**
     * The read order (server IP, server port, proxy IP, proxy port, protocol, type) must match
     * writeToParcel field for field, or values land in the wrong fields.
     */
    public ServerProfile(Parcel in) {
        mServerIp = in.readString();
        mServerPort = in.readInt();
        mProxyIp = in.readString();
        mProxyPort = in.readInt();
        mProtocol = in.readInt();
        mServerType = in.readInt();
    }

    /**
     * 获得协议类型
     *
     */
    @Protocol
    public int getProtocol() {
        return mProtocol;
    }

    /**
     * 获得服务器 Proxy 代理的 IP 地址。
     *
     * @return IP 地址
     */
    public String getProxyIp() {
        return mProxyIp;
    }

    /**
     * 获得服务器 Proxy 代理的端口号
     * @return 端口号
     */
    public int getProxyPort() {
        return mProxyPort;
    }

    /**
     * 获得服务器 ip
     *
     */
    public String getServerIp() {
        return mServerIp;
    }

    /**
     * 获得服务器端口号
     *
     */
    public int getServerPort() {
        return mServerPort;
    }

    /**
     * 获得服务器类型 @see ServerType
     *
     */
    @ServerType
    public int getServerType() {
        return mServerType;
    }

    /**
     * 设置协议类型
     *
     * @param protocol 协议类型
     */
    public void setProtocol(@Protocol int protocol) {
        mProtocol = protocol;
    }

    /**
     * 设置代理服务器的 IP 地址。
     *
     * @param proxyIp 服务器代理地址
     */
    public void setProxyIp(String proxyIp) {
        this.mProxyIp = proxyIp;
    }

    /**
     * 设置代理服务器的端口号。
     *
     * @param proxyPort 服务器代理端口号
     */
    public void setProxyPort(int proxyPort) {
        mProxyPort = proxyPort;
    }

    /**
     * 设置真正的服务器 IP 地址
     *
     * @param serverIp 服务器地址
     */
    public void setServerIp(String serverIp) {
        mServerIp = serverIp;
    }

    /**
     * 设置真正的服务器端口号。
     *
     */
    public void setServerPort(int serverPort) {
        mServerPort = serverPort;
    }

    /**
     * 设置服务器的类型
     *
     * @param type 服务器类型 @see ServerType
     */
    public void setServerType(@ServerType int type) {
        this.mServerType = type;
    }

    /**
     * Copies all six fields, so the copy is equal to this profile but later setter calls on either
     * one do not affect the other.
     */
    public ServerProfile newProfile() {
        ServerProfile serverProfile = new ServerProfile(mServerIp, mServerPort, mProtocol, mServerType);
        serverProfile.setProxyIp(mProxyIp);
        serverProfile.setProxyPort(mProxyPort);
        return serverProfile;
    }

    @NonNull
    @Override
    public String toString() {
        return "ServerProfile{" +
                "mServerIp='" + mServerIp + '\'' +
                ", mServerPort=" + mServerPort +
                ", mProxyIp='" + mProxyIp + '\'' +
                ", mProxyPort=" + mProxyPort +
                ", mProtocol=" + mProtocol + "" +
                ", mServerType=" + mServerType +
                '}';
    }

    /**
     * Compares with getClass, so an instance of a subclass is never equal to a plain
     * ServerProfile, even with the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        ServerProfile that = (ServerProfile) o;
        return mServerPort == that.mServerPort &&
                mProxyPort == that.mProxyPort &&
                mProtocol == that.mProtocol &&
                mServerType == that.mServerType &&
                Objects.equals(mServerIp, that.mServerIp) &&
                Objects.equals(mProxyIp, that.mProxyIp);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal profiles hash alike; since the
        // setters change these fields, a profile changed while it is in a hash-based collection
        // can no longer be found there.
        return Objects.hash(mServerIp,
                mServerPort,
                mProxyIp,
                mProxyPort,
                mProtocol,
                mServerType);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the profile holds only strings and ints, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mServerIp);
        dest.writeInt(this.mServerPort);
        dest.writeString(this.mProxyIp);
        dest.writeInt(this.mProxyPort);
        dest.writeInt(this.mProtocol);
        dest.writeInt(this.mServerType);
    }

    /**
     * Both annotations have source retention and declare no values, so they only tag the int
     * fields and are not visible at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Protocol {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ServerType {
    }
}
