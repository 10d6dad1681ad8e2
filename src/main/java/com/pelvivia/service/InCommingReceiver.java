/*
 * Tracks how long the device has had a network and, once that accumulated time passes a configured
 * threshold, posts a one-off arrival record to a statistics server. Boot, connectivity-change and
 * its own alarm broadcasts all enter through onReceive. updateNetworkTime and sendArriveData keep
 * a running total in the preferences under send_time_sum, plus a start mark under
 * open_network_time. sendArriveData either sends or arms an alarm whose broadcast comes back into
 * this receiver. The sys_data_issended flag, set from the server's status reply, gates all of
 * this: once it is true, only connectivity broadcasts still do anything, and they just post the
 * network event.
 */
package com.pelvivia.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.elnezo.update.NetworkConnEvent;
import com.pelvivia.net.HttpClient;
import com.pelvivia.log.Statistics;
import com.pelvivia.log.HeaderBuilder;
import com.pelvivia.util.Logger;
import com.pelvivia.util.DateUtil2;
import com.pelvivia.util.RequestSigner;
import com.pelvivia.util.PrefsUtil;
import com.pelvivia.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class InCommingReceiver extends BroadcastReceiver {

    public static final String TAG = "InCommingReceiver";

    /**
     * Milliseconds in one hour; also the fixed retry delay after a failed send, or when the
     * threshold is already reached at check time.
     */
    public static final int ONE_HOUR_LATER = 3600000;

    public static final int ONE_MINUT = 30000;

    /**
     * Threshold of accumulated online time in milliseconds. onReceive rewrites this shared static
     * on every broadcast as one hour times Statistics.getAppArriveInterval, so an interval of 3
     * gives 10,800,000.
     */
    public static int HOUR_LATER = ONE_HOUR_LATER;

    public static final int SEND_DATA_TIME = ONE_MINUT;

    public static final int second_30 = 1000 * 3 * 10;

    public static final int second_120 = 1000 * 120;

    public static final int second_180 = 1000 * 180;

    private Intent alarmIntent;

    private PendingIntent alarmPendingIntent;

    private AlarmManager alarmManager;

    //防止重复发送
    public static final String IS_SYS_DATA_SENDED_STRING = "sys_data_issended";

    /**
     * Written by the posting thread in sendArriveToServer from the reply's status field, and
     * returned by that method.
     */
    private boolean serverStatus = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored before the threshold is recomputed.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        HOUR_LATER = ONE_HOUR_LATER * Statistics.getAppArriveInterval(context);
        SharedPreferences sp = PrefsUtil.getPreferences(context);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (!sp.getBoolean(IS_SYS_DATA_SENDED_STRING, false)) {
                scheduleAlarm(context, HOUR_LATER);
            }
        } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // The network event is posted on every connectivity change, even after the arrival
            // data has been sent.
            EventBus.getDefault().post(new NetworkConnEvent(NetworkUtil.isConnected(context)));
            if (!sp.getBoolean(IS_SYS_DATA_SENDED_STRING, false)) {
                // updateNetworkTime must run before sendArriveData. When the network is open but
                // not connected, it folds the span into send_time_sum and removes the start mark,
                // so sendArriveData reads the start as now and adds nothing, counting the span
                // once.
                updateNetworkTime(context);
                sendArriveData(context);
            }
        } else if (action.equals("com.pelvivia." + context.getPackageName())) {
            if (!sp.getBoolean(IS_SYS_DATA_SENDED_STRING, false)) {
                sendArriveData(context);
            }
        }
    }

    /**
     * Arms a one-shot RTC_WAKEUP alarm, time milliseconds from now, that broadcasts the
     * package-specific action back to this receiver. Request code 0 and the same action give an
     * equal PendingIntent each time, and AlarmManager.set replaces an alarm already set for an
     * equal PendingIntent, so at most one such alarm is pending.
     */
    private void scheduleAlarm(Context context, int time) {
        long curTime = System.currentTimeMillis();
        Logger.info(TAG, "\u8bbe\u7f6e\u95f9\u949f\uff1a" + DateUtil2.formatMillis(curTime, "yyyy-MM-dd HH:mm") + "\u5ef6\u540e\uff1a" + time);

        alarmIntent = new Intent("com.pelvivia." + context.getPackageName());
        alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.RTC_WAKEUP, curTime + time, alarmPendingIntent);
    }

    /**
     * 更新网络的联网时长
     */
    private void updateNetworkTime(Context context) {

        SharedPreferences sp = PrefsUtil.getPreferences(context);

        SharedPreferences.Editor edit = sp.edit();

        long curTime = System.currentTimeMillis();
        long timeSum = sp.getLong("send_time_sum", 0L);
        // A missing start mark defaults to now, so without one the span curTime - startTime is 0.
        long startTime = sp.getLong("open_network_time", curTime);

        // Connected and open: restart the span from now without adding to the total. Open but not
        // connected: add the span and drop the mark, so a start 600,000 ms ago plus a total of
        // 1,200,000 gives 1,800,000. Neither: nothing is written.
        if (NetworkUtil.isConnected(context) && NetworkUtil.isNetworkOpen(context)) {
            edit.putLong("open_network_time", curTime);
        } else if (NetworkUtil.isNetworkOpen(context)) {
            edit.putLong("send_time_sum", curTime - startTime + timeSum).remove("open_network_time");
        }

        // The logged figure, in seconds, is computed from the values read at entry, whichever
        // branch ran.
        Logger.info(TAG, "\u66f4\u65b0\u7d2f\u8ba1\u8054\u7f51\u65f6\u95f4" + (curTime - startTime + timeSum) / 1000);

        edit.commit();
    }

    /**
     * 满一小时发送相关数据
     */
    private void sendArriveData(Context context) {
        Logger.debug(TAG, "sendArriveData");
        long timeSum = PrefsUtil.getPreferences(context).getLong("send_time_sum", 0L);
        long curTime = System.currentTimeMillis();
        long time = PrefsUtil.getPreferences(context).getLong("open_network_time", curTime);
        // If open_network_time is absent, the added span is 0.
        timeSum += curTime - time;

        // The span is counted once: online, the count goes on from now; offline, it stops.
        SharedPreferences.Editor edit = PrefsUtil.getPreferences(context).edit().putLong("send_time_sum", timeSum);
        if (NetworkUtil.isConnected(context)) {
            edit.putLong("open_network_time", curTime);
        } else {
            edit.remove("open_network_time");
        }
        edit.commit();

        boolean isOpenNetwork = NetworkUtil.isNetworkOpen(context);

        //满一小时发送,发送初始状态
        if (timeSum > HOUR_LATER && isOpenNetwork && NetworkUtil.isConnected(context)) {
            boolean isOk = sendArriveToServer(context);
            // A false result retries after the fixed ONE_HOUR_LATER, not after HOUR_LATER.
            if (!isOk) {
                scheduleAlarm(context, ONE_HOUR_LATER);
            }
        } else {
            // A remainder of zero or less means the total has already reached the threshold, so
            // the retry is placed one hour out instead of immediately.
            int nextTime = (int) (HOUR_LATER - timeSum);
            scheduleAlarm(context, nextTime <= 0 ? ONE_HOUR_LATER : nextTime);
        }
    }

    /**
     * 发送数据到统计后台
     */
    private boolean sendArriveToServer(Context context) {
        System.out.println("发送到达数据");

        JSONObject headerJson = HeaderBuilder.build(context);

        long timeSum = PrefsUtil.getPreferences(context).getLong("send_time_sum", 0L);
        String jsonTime = timeSum + "";

        // The body becomes {header, other: {sys_arrive: [{sys_arrive: total ms as text, date}]}}.
        // A JSON error here is only printed, and whatever was filled in is still sent.
        JSONObject arriveJson = new JSONObject();

        JSONObject otherJson = new JSONObject();

        JSONObject logJson = new JSONObject();

        try {
            arriveJson.put("sys_arrive", jsonTime);
            arriveJson.put("date", DateUtil2.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));

            JSONArray array = new JSONArray();
            array.put(arriveJson);
            otherJson.put("sys_arrive", array);

            logJson.put("header", headerJson);
            logJson.put("other", otherJson);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String app_key = Statistics.getAppTJParam(context, "app_key");
            String project_name = Statistics.getAppTJParam(context, "project_name");

            String data = logJson.toString();
            // The project name is appended to the JSON text, and that combined string is both
            // signed with app_key and sent as the data parameter.
            data = data + project_name;

            if (data != null) {
                Logger.debug(TAG, "\u53d1\u9001\u5230\u8fbe\u7edf\u8ba1\u6570\u636e\u5185\u5bb9\uff1a" + data);

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new BasicNameValuePair("project", project_name));

                final String sign = RequestSigner.sign(app_key, data);
                params.add(new BasicNameValuePair("data", data));

                final Context ct = context;
                // The post runs on a new thread that is started and not joined.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        try {
                            String result = HttpClient.getInstance().post("http://app.stats.example/index.php?action=session", params, sign, ct);
                            Logger.debug(TAG, "\u53d1\u9001\u5230\u8fbe\u7edf\u8ba1 \u8fd4\u56de\u7ed3\u679c:" + result);
                            JSONObject resultObj = new JSONObject(result);
                            boolean status = resultObj.getBoolean("status");
                            Logger.debug(TAG, "\u89e3\u6790\u540e\u72b6\u6001\uff1astatus:" + status);

                            serverStatus = status;
                            // If the post or the parsing throws, the flag keeps its earlier value
                            // and the alarm-driven retries go on.
                            PrefsUtil.getPreferences(ct).edit().putBoolean(IS_SYS_DATA_SENDED_STRING, status).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the field as it stands at this moment; the started thread may not have written
        // it yet. A false here makes sendArriveData schedule a one-hour retry.
        return serverStatus;
    }
}
