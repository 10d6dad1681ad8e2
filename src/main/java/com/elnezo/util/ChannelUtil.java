/*
 * Reports whether the channel string from DataUtils equals exactly "vip"; a null channel gives
 * false.
 */
package com.elnezo.util;

import android.content.Context;

import com.elnezo.http.DataUtils;

public class ChannelUtil {

    public static boolean isVipChannel(Context context){
        return "vip".equals(DataUtils.getChannelStr(context));
    }

}
