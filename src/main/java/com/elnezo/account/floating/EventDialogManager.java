/*
 * Shows a floating event banner over an activity, at most three times per calendar day, by adding
 * a view directly to the window manager. The constructor fills its fields only when the given
 * activity is alive, so on a finishing activity every field stays null and showEventTip does
 * nothing. The static eventContent carries the text in and is cleared after each show attempt. The
 * banner goes away through removeFloatView: on close, after opening FloatingActivity, or after
 * five seconds.
 */
package com.elnezo.account.floating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnezo.account.floating.utils.PreferebceManager;
import com.elnezo.util.DateUtil;
import com.elnezo.util.Utils;

import java.lang.ref.WeakReference;

public class EventDialogManager {
    /**
     * Application context, so nothing here holds the activity; null means the constructor rejected
     * the activity, and showEventTip uses that as its guard.
     */
    private Context mContext;
    private View eventView;
    /**
     * Held weakly so the banner does not keep the activity alive; removeFloatView reads it to
     * check the activity still exists.
     */
    private WeakReference<Activity> mWeakReference;
    private PreferebceManager preferebceManager;
    private WindowManager mWdm;
    /**
     * Shared by every instance; it is cleared after one show attempt, so each message is offered
     * once.
     */
    public static String eventContent;
    /**
     * Daily cap, compared with the count that preferences store next to its date.
     */
    private final static int TOAST_TIMES = 3;

    private EventDialogManager(Activity activity) {
        if (activity != null && !activity.isFinishing() && activity.getFragmentManager() != null
                && !activity.getFragmentManager().isDestroyed()) {
            mContext = activity.getApplicationContext();
            mWeakReference = new WeakReference<Activity>(activity);
            preferebceManager = new PreferebceManager(mContext);
            mWdm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    /**
     * Builds a fresh instance on each call, so each one tracks only the banner it added itself.
     */
    public static EventDialogManager getInstance(Activity activity) {
        return new EventDialogManager(activity);
    }

    public void showEventTip() {
        if (mContext != null && !TextUtils.isEmpty(eventContent)) {
            if (!DateUtil.isToday(preferebceManager.getEventToastDate())) {//非今天，更新时间与设置次数为0
                preferebceManager.setEventToastTimes(0);
                preferebceManager.setEventToastDate();
            }
            int times = preferebceManager.getEventToastTimes();
            // After the reset above the date is today, so this mainly tests the cap: a stored
            // count of 2 shows the banner and saves 3, and the next call sees 3 and stops.
            if (DateUtil.isToday(preferebceManager.getEventToastDate()) && times < TOAST_TIMES) {
                Configuration mConfiguration = mContext.getResources().getConfiguration();
                if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // The layout and the view ids below are looked up by resource name at runtime
                    // through Utils.
                    eventView = LayoutInflater.from(mContext).inflate(Utils.getLayout(mContext,"layout_event_landscape"),null);
                } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    eventView = LayoutInflater.from(mContext).inflate(Utils.getLayout(mContext,"layout_event_portrait"), null);
                }
                TextView toActiviy = (TextView) eventView.findViewById(Utils.getId(mContext,"btn_notice"));
                ImageView close = (ImageView) eventView.findViewById(Utils.getId(mContext,"btn_notice_close"));
                TextView label = (TextView) eventView.findViewById(Utils.getId(mContext, "tv_notice_title"));
                label.setText(eventContent);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeFloatView();
                    }
                });
                toActiviy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent toActivity = new Intent(mContext, FloatingActivity.class);
                        toActivity.putExtra("type", "\u6d3b\u52a8");
                        // Needed because the start comes from the application context rather than
                        // an activity.
                        toActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(toActivity);
                        removeFloatView();
                    }
                });
                // The view is not focusable, so keys stay with the activity, and touches outside
                // the banner pass to the windows behind it.
                final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
                // 设置window type
                wmParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;

                wmParams.format = PixelFormat.RGBA_8888;

                //不获取焦点，窗口外的触摸传给后面的窗口，全屏显示
                wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                wmParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // Places the banner 40 dp below the top edge.
                wmParams.y = Utils.dip2px(mContext, 40);
                wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                if (mWdm != null) {
                    mWdm.addView(eventView, wmParams);
                    // The count rises only when the view was actually added.
                    preferebceManager.setEventToastTimes(times + 1);
                    // Posted on the banner view itself, so the five-second removal runs on that
                    // view's handler.
                    eventView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeFloatView();
                        }
                    }, 5000);
                }
                eventContent = "";
            }
        }
    }

    /**
     * Removes the banner only while the activity is alive, and nulls eventView so later close taps
     * or the timer find nothing to remove.
     */
    private void removeFloatView() {
        if (mWeakReference != null) {
            Activity activity = mWeakReference.get();
            if (activity != null && !activity.isFinishing() && activity.getFragmentManager() != null
                    && !activity.getFragmentManager().isDestroyed()) {
                if (mWdm != null && eventView != null) {
                    mWdm.removeViewImmediate(eventView);
                    eventView = null;
                }
            }
        }
    }
}
