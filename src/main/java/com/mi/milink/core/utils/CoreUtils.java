/*
 * Static helpers shared by the networking code: local IP lookup, a lazily started background
 * HandlerThread and a main-thread Handler, conversion of any throwable into CoreException, quiet
 * socket closing, and connectivity service lookup. getMiLinkLooper supplies the looper that
 * CoreNetStateManager hands to its helpers.
 */
package com.mi.milink.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mi.milink.core.CoreLink;
import com.mi.milink.core.exception.ConnectionClosedByManualException;
import com.mi.milink.core.exception.ConnectionClosedByNetChangedException;
import com.mi.milink.core.exception.ConnectionClosedByNetException;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.exception.EmptyException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.LinkedList;

public class CoreUtils {

    /**
     * 获取IP地址
     *
     * @param useIPv4 是否用IPv4
     * @return <ul>
     * <li>if useIPv4 is {@code true}, return IPv4 address; </li>
     * <li>if useIPv4 is {@code false}, return IPv6 address; </li>
     * </ul>
     */
    @NonNull
    public static String getIPAddress(final boolean useIPv4) {
        // Collects the addresses of interfaces that are up and not loopback. Each address is
        // pushed to the front, so the list is scanned in reverse enumeration order. The first
        // non-empty, non-loopback address of the wanted family is returned.
        try {
            final Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            final LinkedList<InetAddress> adds = new LinkedList<>();
            while (nis.hasMoreElements()) {
                final NetworkInterface ni = nis.nextElement();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                final Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    adds.addFirst(addresses.nextElement());
                }
            }
            for (final InetAddress add : adds) {
                if (!add.isLoopbackAddress()) {
                    final String hostAddress = add.getHostAddress();
                    if (TextUtils.isEmpty(hostAddress)) {
                        continue;
                    }
                    // A colon marks IPv6. For IPv6 the zone suffix from '%' onward is cut and the
                    // rest is upper-cased.
                    boolean isIPv4 = hostAddress.indexOf(':') < 0;
                    if (useIPv4) {
                        if (isIPv4) {
                            return hostAddress;
                        } else {
                            continue;
                        }
                    } else {
                        if (!isIPv4) {
                            int index = hostAddress.indexOf('%');
                            return index < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0,
                                    index).toUpperCase();
                        } else {
                            continue;
                        }
                    }
                }
            }
        } catch (Throwable e) {

        }
        return "";
    }

    private CoreUtils() {
        // Throws even when called by reflection, so the class is only ever used through its static
        // members.
        throw new UnsupportedOperationException("don't instantiate me..");
    }

    @NonNull
    private static HandlerThread getMiLinkHandlerThread() {
        if (null == sMiLinkHandlerThread) {
            synchronized (CoreUtils.class) {
                if (null == sMiLinkHandlerThread) {
                    sMiLinkHandlerThread = new HandlerThread("ml-comm-thread");
                    sMiLinkHandlerThread.start();
                }
            }
        }
        return sMiLinkHandlerThread;
    }

    @NonNull
    private static Handler getUiHandler() {
        if (null == sHandler) {
            synchronized (CoreUtils.class) {
                if (null == sHandler) {
                    sHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sHandler;
    }

    /**
     * A null runnable is ignored. On the main thread the runnable runs synchronously before this
     * returns; on any other thread it is posted and runs later.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (null == runnable) {
            return;
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            getUiHandler().post(runnable);
        }
    }

    @NonNull
    public static CoreException safeException(final int opcode,
                                              @Nullable final Throwable throwable) {
        CoreException ce;
        if (throwable instanceof CoreException) {
            ce = (CoreException) throwable;
        } else {
            final String errMsg = (null == throwable) ? "exception is null." :
                    throwable.getMessage();
            ce = new CoreException(opcode, errMsg);
        }
        return ce;
    }

    @NonNull
    public static CoreException safeProactiveException(final boolean byManual,
                                                       @Nullable final Throwable exception) {
        CoreException ce;
        if (exception instanceof CoreException) {
            ce = (CoreException) exception;
        } else {
            if (byManual) {
                ce = new ConnectionClosedByManualException(-1011, "connection disconnected by " +
                        "manual.");
            } else {
                ce = new EmptyException();
            }
        }
        return ce;
    }

    /**
     * Errors from close are swallowed, so callers can use this in cleanup paths without their own
     * try block.
     */
    public static void closeSocket(@Nullable final Socket socket) {
        if (null == socket) {
            return;
        }
        try {
            socket.close();
        } catch (Throwable e) {

        }
    }

    @Nullable
    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) CoreLink.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static Looper getMiLinkLooper() {
        return getMiLinkHandlerThread().getLooper();
    }

    /**
     * 检测是否由于当前断线触发(断网或切换网络类型)
     */
    public static boolean isClosedByNet(boolean byManual, @Nullable final Exception exception) {
        return !byManual && (exception instanceof ConnectionClosedByNetException
                || exception instanceof ConnectionClosedByNetChangedException);
    }

    private static volatile Handler sHandler;
    private static volatile HandlerThread sMiLinkHandlerThread;
}
