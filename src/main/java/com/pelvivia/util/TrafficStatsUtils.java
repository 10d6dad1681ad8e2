/*
 * Reports the total bytes a uid has received and sent, converted to kilobytes by
 * WlbUtilities.bytesToKbs. From API 24 on, it reflects into the hidden stats service of
 * TrafficStats and sums the rx and tx arrays of the uid's snapshot. On older versions it adds the
 * public getUidRxBytes and getUidTxBytes. Both paths signal failure with -1, which the public
 * method maps to 0.
 */
package com.pelvivia.util;

import android.net.TrafficStats;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 获取网络流量
 *
 */
public class TrafficStatsUtils {

    private static final String TAG = TrafficStatsUtils.class.getSimpleName();


    private static long getUidTrafficBytesWithApi(int uid) {
        long received = TrafficStats.getUidRxBytes(uid);
        long transmit = TrafficStats.getUidTxBytes(uid);
        // If either counter reports UNSUPPORTED, the sum would be meaningless, so -1 is returned
        // instead.
        if (received != TrafficStats.UNSUPPORTED && transmit != TrafficStats.UNSUPPORTED) {
            return received + transmit;

        } else {
            return -1;
        }
    }

    private static long getUidTrafficBytesWithReflect(int uid) {
        try {
            //通过反射获取取系统隐藏的方法
            Method getStatsService = TrafficStats.class.getDeclaredMethod("getStatsService");
            Class<?> INetworkStatsService = Class.forName("android.net.INetworkStatsService");
            getStatsService.setAccessible(true);
            Object iNetworkStatsService = getStatsService.invoke(null);

            Method getDataLayerSnapshotForUid = INetworkStatsService.getDeclaredMethod(
                "getDataLayerSnapshotForUid", int.class);
            Object networkStats = getDataLayerSnapshotForUid.invoke(iNetworkStatsService, uid);

            Field rxBytesField = networkStats.getClass().getDeclaredField("rxBytes");
            rxBytesField.setAccessible(true);
            Field txBytesField = networkStats.getClass().getDeclaredField("txBytes");
            txBytesField.setAccessible(true);

            long[] rxBytes = (long[]) rxBytesField.get(networkStats);
            long[] txBytes = (long[]) txBytesField.get(networkStats);

            // The arrays hold one value per snapshot entry, and every entry of both arrays is
            // added into one total.
            long trafficBytes = 0;
            for (long rxByte : rxBytes) {
                trafficBytes += rxByte;
            }

            for (long txByte : txBytes) {
                trafficBytes += txByte;
            }

            return trafficBytes;

        } catch (Exception e) {
            WlbLogger.t(TAG).w("getUidTrafficBytesWidthReflect occur error");
        }
        return -1;
    }

    /**
     * 获取当前应用流量，单位 KB
     *
     * @param uid Uid of the application.
     */
    public static long getUidTrafficKbs(int uid) {
        long trafficBytes = -1L;
        if (WlbUtilities.ATLEAST_API_24) {
            trafficBytes = getUidTrafficBytesWithReflect(uid);
        } else {
            trafficBytes = getUidTrafficBytesWithApi(uid);
        }
        // Zero traffic and the -1 failure value both give 0, so callers cannot tell them apart.
        if (trafficBytes > 0) {
            return WlbUtilities.bytesToKbs(trafficBytes);
        }
        return 0L;
    }
}
