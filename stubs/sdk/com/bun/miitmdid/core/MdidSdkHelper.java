// Stand-in for the MSA OAID SDK's MdidSdkHelper (com.bun.miitmdid.core): a device service that
// answers as a supporting device, through the listener, with an OAID of its own making (stable for
// the device: derived from its ANDROID_ID).
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.supplier.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {

    /** Answers at once through the listener; returns 0 (no error code). */
    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String oaid = UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes()).toString();
        listener.OnSupport(true, new IdSupplier() {
            private boolean open = true;

            @Override
            public boolean isSupported() {
                return open;
            }

            @Override
            public String getOAID() {
                return open ? oaid : null;
            }

            @Override
            public void shutDown() {
                open = false;
            }
        });
        return 0;
    }
}
