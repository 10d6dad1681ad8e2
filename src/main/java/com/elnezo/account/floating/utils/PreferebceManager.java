/*
 * Persists floating-ball, game and login settings in a private SharedPreferences file named
 * "prefer_floating", with one key per setting. Each getter opens the preferences and returns the
 * stored value or a fixed default. Each setter opens a new Editor, writes a single key and commits
 * it synchronously. Several string setters ignore null or empty input, so the earlier value stays
 * in place. getFirstFloatView both reads and writes its flag. State lives in the preferences file
 * rather than in the instance, so separate instances of this class on the same app see the same
 * values.
 */
package com.elnezo.account.floating.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class PreferebceManager {

    /**
     * Used only to open the preferences file on each call, and held for the whole life of this
     * object.
     */
    private Context mContext;

    public PreferebceManager(Context context) {
        mContext = context;
    }

    /**
     * The file is looked up on every call instead of being cached. The fixed name and MODE_PRIVATE
     * decide which file every key below lives in.
     */
    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences("prefer_floating", Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new Editor, so each setter commits exactly its own single change.
     */
    private Editor getEditer() {
        return getSharedPreferences().edit();
    }

    /**
     * 获取上一次悬浮球位置的X坐标
     */
    public float getFloatX() {
        // Returns 0 until setFloatX has stored a value; the same holds for getFloatY.
        return getSharedPreferences().getFloat("float_x", 0.0f);
    }

    /**
     * @param fX 保存上一次悬浮球位置X坐标
     */
    public void setFloatX(float fX) {
        Editor edit = getEditer();
        edit.putFloat("float_x", fX);
        // commit writes synchronously and returns a success flag, which every setter here ignores.
        edit.commit();
    }

    /**
     * 获取上一次悬浮球位置的Y坐标
     */
    public float getFloatY() {
        return getSharedPreferences().getFloat("float_y", 0.0f);
    }

    /**
     * @param fY 保存上一次悬浮球位置Y坐标
     */
    public void setFloatY(float fY) {
        Editor edit = getEditer();
        edit.putFloat("float_y", fY);
        edit.commit();
    }

    /**
     * 获取悬浮球是否仅在首页展示
     */
    public boolean onlyDisplayOnHome() {
        // The default is true, so the ball counts as restricted to the home page until false is
        // stored.
        return getSharedPreferences().getBoolean("display_on_home", true);
    }

    /**
     * @param isDisplayOnHome 设置悬浮球是否仅在首页展示
     */
    public void setDisplayOnHome(boolean isDisplayOnHome) {
        Editor edit = getEditer();
        edit.putBoolean("display_on_home", isDisplayOnHome);
        edit.commit();
    }

    /**
     * 判断悬浮球是否要显示在屏幕的右侧
     */
    public boolean isDisplayRight() {
        return getSharedPreferences().getBoolean("is_right", false);
    }

    /**
     * @param isRight 设置悬浮球是否显示在屏幕的右侧
     */
    public void setDisplayRight(boolean isRight) {
        Editor edit = getEditer();
        edit.putBoolean("is_right", isRight);
        edit.commit();
    }

    /**
     * 判断领取礼包按钮是否被点击
     */
    public boolean getGetGiftClick() {
        return getSharedPreferences().getBoolean("get_gift_click", false);
    }

    /**
     * 设置领取礼包按钮是否被点击
     */
    public void setGetGiftClick(boolean isGetGiftClick) {
        Editor edit = getEditer();
        edit.putBoolean("get_gift_click", isGetGiftClick);
        edit.commit();
    }

    /**
     * 判断是否第一次成功领取过礼包
     */
    public boolean getFirstSuccessGet() {
        return getSharedPreferences().getBoolean("first_success_get", false);
    }

    /**
     * 设置是否第一次成功领取过礼包
     */
    public void setFirstSuccessGet(boolean isFirstSuccessGet) {
        Editor edit = getEditer();
        edit.putBoolean("first_success_get", isFirstSuccessGet);
        edit.commit();
    }

    /**
     * 获取游戏的gameid
     */
    public String getGameId() {
        // Falls back to the built-in id string whenever no game id has been stored.
        return getSharedPreferences().getString("game_id", "game2345");
    }

    /**
     * 设置游戏的gameid
     */
    public void setGameId(String gameId) {
        Editor edit = getEditer();
        edit.putString("game_id", gameId);
        edit.commit();
    }

    /**
     * 判断赠送活动节点是否被点击过
     */
    public boolean hasRedPointClicked() {
        return getSharedPreferences().getBoolean("red_point_event", false);
    }

    /**
     * 设置赠送活动节点是否被点击过
     */
    public void setRedPointClicked(boolean hasClick) {
        Editor edit = getEditer();
        edit.putBoolean("red_point_event", hasClick);
        edit.commit();
    }

    /**
     * 进入游戏后 是否已显示过活动弹框
     */
    public boolean hasShowEventDialog() {
        return getSharedPreferences().getBoolean("event_dialog", false);
    }

    public void setHasShowEventDialog(boolean hasShown) {
        Editor edit = getEditer();
        edit.putBoolean("event_dialog", hasShown);
        edit.commit();
    }

    /**
     * 获取游戏包名
     */
    public String getGamePackageName() {
        // Returns an empty string when no package name has been stored; getUpdatePath behaves the
        // same way.
        return getSharedPreferences().getString("game_package_name_belongto2345", "");
    }

    public void setGamePackageName(String packageName) {
        Editor edit = getEditer();
        edit.putString("game_package_name_belongto2345", packageName);
        edit.commit();
    }

    /**
     * 获取游戏更新文件的存放路径
     */
    public String getUpdatePath() {
        return getSharedPreferences().getString("update_path_belongto2345", "");
    }

    public void setUpdatePath(String updatePath) {
        Editor edit = getEditer();
        edit.putString("update_path_belongto2345", updatePath);
        edit.commit();
    }

    /**
     * 首次调用返回true并记录，之后返回false
     */
    public boolean getFirstFloatView() {
        // For example, the first call on a fresh file reads the default true, stores false and
        // returns true. The second call reads false and returns false without writing anything.
        boolean isFirst = getSharedPreferences().getBoolean("first_float_view_belongto2345", true);
        if (isFirst) {
            Editor edit = getEditer();
            edit.putBoolean("first_float_view_belongto2345", false);
            edit.commit();
        }
        return isFirst;
    }


    public void deleteFirstFloatView() {
        Editor edit = getEditer();
        // Removing the key, rather than storing true, makes the next getFirstFloatView fall back
        // to its default true and report a first time again.
        edit.remove("first_float_view_belongto2345");
        edit.commit();
    }

    public int getEventToastTimes() {
        // The counter starts at 0; incrementing it is left to the caller through
        // setEventToastTimes.
        return getSharedPreferences().getInt("key_eventtoast_times", 0);
    }

    public void setEventToastTimes(int times) {
        Editor edit = getEditer();
        edit.putInt("key_eventtoast_times", times);
        edit.commit();
    }

    public void setEventToastDate() {
        Editor edit = getEditer();
        // Stores the current wall-clock time in milliseconds. getEventToastDate returns 0 when
        // this has never been called.
        edit.putLong("key_eventtoast_date", System.currentTimeMillis());
        edit.commit();
    }

    public long getEventToastDate() {
        return getSharedPreferences().getLong("key_eventtoast_date", 0);
    }
    
	public void setAgreementUrl(String url) {
        // TextUtils.isEmpty is true for both null and "", so such input returns early. For
        // example, setAgreementUrl("") leaves getAgreementUrl returning the previously stored
        // value or the default.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Editor edit = getEditer();
        edit.putString("key_agreement_url", url);
        edit.commit();
    }
    
    public String getAgreementUrl() {
        // The built-in default is returned until a non-empty value has been stored.
        return getSharedPreferences().getString("key_agreement_url", "http://login.example/licence.html?qq-pf-to=pcqq.temporaryc2c");
    }
    
    public void setPrivacyUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Editor edit = getEditer();
        edit.putString("key_privacy_url", url);
        edit.commit();
    }

    public String getPrivacyUrl() {
        // Same fallback pattern as getAgreementUrl, with its own key and default.
        return getSharedPreferences().getString("key_privacy_url", "http://login.example/declare.html?qq-pf-to=pcqq.temporaryc2c");
    }

    public void setTipsForQQLogin(String tips) {
        // The same empty-input guard applies, so an empty value can never clear previously stored
        // tips; setTipsAuthen, setContactTel and setContactQQ work the same way.
        if (TextUtils.isEmpty(tips)) {
            return;
        }
        Editor edit = getEditer();
        edit.putString("key_tips_for_qq_login", tips);
        edit.commit();
    }

    public String getTipsForQQLogin() {
        // Returns an empty string when nothing has been stored; getTipsAuthen, getContactTel and
        // getContactQQ do the same.
        return getSharedPreferences().getString("key_tips_for_qq_login", "");
    }

    public void setTipsAuthen(String tips) {
        if (TextUtils.isEmpty(tips)) {
            return;
        }
        Editor edit = getEditer();
        edit.putString("key_tips_authen", tips);
        edit.commit();
    }
    
    public String getTipsAuthen() {
        return getSharedPreferences().getString("key_tips_authen", "");
    }

    public void setContactTel(String tel) {
        if (TextUtils.isEmpty(tel)) {
            return;
        }
        Editor edit = getEditer();
        edit.putString("key_contact_tel", tel);
        edit.commit();
    }

    public String getContactTel() {
        return getSharedPreferences().getString("key_contact_tel", "");
    }

    public void setContactQQ(String qq) {
        if (TextUtils.isEmpty(qq)) {
            return;
        }
        Editor edit = getEditer();
        edit.putString("key_contact_qq", qq);
        edit.commit();
    }

    public String getContactQQ() {
        return getSharedPreferences().getString("key_contact_qq", "");
    }

    public void setShowQQLogin(int show) {
        Editor edit = getEditer();
        // The raw int is stored as given; it is mapped to a boolean only when read.
        edit.putInt("key_show_qq_login", show);
        edit.commit();
    }

    public boolean getShowQQLogin() {
        // With the default of 1 the result is true when nothing is stored. Any other stored value,
        // such as 0 or 2, gives false.
        int show = getSharedPreferences().getInt("key_show_qq_login", 1);
        return show == 1;
    }

    public void setSaveConfigTime() {
        Editor edit = getEditer();
        // Records the current time in milliseconds; getSaveConfigTime returns 0 when no time has
        // been saved.
        edit.putLong("key_save_config_time", System.currentTimeMillis());
        edit.commit();
    }

    public long getSaveConfigTime() {
        return getSharedPreferences().getLong("key_save_config_time", 0);
    }
}
