package com.pelvivia;

import android.app.Application;
import android.content.Intent;

import com.pelvivia.service.InCommingReceiver;

/**
 * Entry of the statistics SDK.
 */
public class WlbStatistic {

    /**
     * Starts the arrive count at app start: the receiver gets its own alarm action, so it takes the
     * online time now and sets its next alarm (it does nothing once the report was accepted).
     */
    public static void init(Application application) {
        application.sendBroadcast(new Intent("com.pelvivia." + application.getPackageName())
                .setClass(application, InCommingReceiver.class));
    }
}
