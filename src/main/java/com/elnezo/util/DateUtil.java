/*
 * Checks whether a millisecond timestamp falls on today's date by formatting it and the current
 * time as yyyyMMdd in the default time zone and comparing the two strings.
 */
package com.elnezo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * 判断时间是否为当前日期
     * @param timeStamp 时间戳
     * @return
     */
    public static boolean isToday(long timeStamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String current = simpleDateFormat.format(new Date());
        String date = simpleDateFormat.format(new Date(timeStamp));
        return current.equals(date);
    }
}
