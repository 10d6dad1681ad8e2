/*
 * Obtains the device OAID once per process and caches it. initOaid first checks a
 * SharedPreferences cache, then asks MdidSdkHelper, whose answer arrives either in an
 * IIdentifierListener callback or as an immediate failure code. The static shasInited flag stops
 * later calls once an outcome is known, and OAIDInitListener reports to the caller at most once. A
 * found OAID is kept in sOaid and persisted for later runs, and getOaid returns it.
 */
package com.elnezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

public class OAIDUtils {

    private static final String SYSTEM_OAID = "system_oaid_belongto2345";
    private static final String SP_GAME2345 = "sp_game2345";

    /**
     * Return codes of MdidSdkHelper.InitSdk; only RESULT_DELAY means the answer comes through the
     * callback.
     */
    private static final int INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611;//不支持的厂商
    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;//不支持的设备
    private static final int INIT_ERROR_LOAD_CONFIGFILE = 1008613;//加载配置文件出错
    private static final int INIT_ERROR_RESULT_DELAY = 1008614;//结果延迟，在回调中返回
    private static final int INIT_HELPER_CALL_ERROR = 1008615;//调用出错


    /**
     * oaid
     */
    private static String sOaid;

    /**
     * Set on a cache hit, in the callback, on a failure code or on a thrown error; once it is
     * true, initOaid returns without calling the listener.
     */
    private static volatile boolean shasInited;

    private static String getOaidFromUserCache(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(SP_GAME2345, Context.MODE_PRIVATE);
            if (sp != null) {
                // An empty string, not null, marks a missing cache entry, which matches the
                // isEmpty check in initOaid.
                return sp.getString(SYSTEM_OAID, "");
            }
        }
        return "";
    }

    private static void saveOaid(Context context, String oaid) {
        sOaid = oaid;
        // The in-memory value is always replaced, but only a non-empty OAID is persisted.
        if (context != null && !TextUtils.isEmpty(oaid)) {
            SharedPreferences sp = context.getSharedPreferences(SP_GAME2345, Context.MODE_PRIVATE);
            if (sp != null) {
                sp.edit().putString(SYSTEM_OAID, oaid).commit();
            }
        }
    }

    public static String getOaid() {
        // Never returns null; the result is empty until an OAID is found or loaded from the cache.
        return sOaid == null ? "" : sOaid;
    }

    /**
     * 初始化OAID
     *
     * @param context     上下文
     * @param maybeCalled 为true时先调用JLibrary.InitEntry(context)
     */
    static void initOaid(final Context context, boolean maybeCalled, final OAIDInitListener listener) {
        Log.d("2345", "initOaid");
        // A null context or listener is ignored without any report.
        if (shasInited || context == null || listener == null) {
            return;
        }
        String oaidFromUserCache = getOaidFromUserCache(context);
        // A cached OAID skips the SDK entirely and reports success at once.
        if (!TextUtils.isEmpty(oaidFromUserCache)) {
            sOaid = oaidFromUserCache;
            shasInited = true;
            listener.onResult(true, oaidFromUserCache);
            return;
        }
        try {
            if (maybeCalled) {
                JLibrary.InitEntry(context);
            }
            int code = MdidSdkHelper.InitSdk(context, false, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                    // Set first so that every callback outcome ends further attempts.
                    shasInited = true;
                    try {
                        if (isSupport && idSupplier != null && idSupplier.isSupported()) {
                            String oaid = idSupplier.getOAID();
                            // The supplier is shut down right after reading, before the value is
                            // checked.
                            idSupplier.shutDown();
                            if (!TextUtils.isEmpty(oaid)) {
                                Log.d("2345", "获取oaid成功：" + oaid);
                                saveOaid(context, oaid);
                                listener.onResult(true, oaid);
                                return;
                            }
                        } else {
                            Log.d("2345", "该机型不支持OAID");
                        }
                    } catch (Exception e) {
                        Log.d("2345", "OAID读取异常");
                    }
                    // Reached when the device lacks support, the OAID is empty or reading throws;
                    // all of these are reported as failure.
                    listener.onResult(false, null);
                }
            });
            switch (code) {
                case INIT_ERROR_MANUFACTURER_NOSUPPORT:
                case INIT_ERROR_DEVICE_NOSUPPORT:
                case INIT_ERROR_LOAD_CONFIGFILE:
                case INIT_HELPER_CALL_ERROR:
                    Log.d("2345", "OAID SDK初始化返回失败码");
                    shasInited = true;
                    listener.onResult(false, null);
                    break;
                // For a delayed result or any other code nothing is reported here, and the outcome
                // is left to the callback.
                case INIT_ERROR_RESULT_DELAY:
                default:
                    break;
            }
        } catch (Throwable e) {
            shasInited = true;
            Log.d("2345", "OAID SDK初始化异常");
            listener.onResult(false, null);
        }
    }

    public static abstract class OAIDInitListener {
        boolean hasCalled = false;

        /**
         * hasCalled makes reporting happen only once; for example, if both the callback and a
         * failure code report, the second report is dropped.
         */
        void onResult(boolean success, String oaid) {
            if (!hasCalled) {
                hasCalled = true;
                onOaidInited(success, oaid);
            }
        }

        public abstract void onOaidInited(boolean success, String oaid);
    }

}
