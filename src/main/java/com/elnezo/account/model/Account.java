/*
 * Keeps the signed-in user's profile and session values in the app's default SharedPreferences,
 * and exposes them through one shared instance. A caller passes a public INFOKEY number.
 * getLocalKey turns that number into a preference key name, and the private string-keyed helpers
 * read, write or remove that entry. A read of a missing entry yields an empty string, which every
 * boolean check treats as false. A separate entry holds up to three recently signed-in names
 * joined by a delimiter. signOut clears every other entry but leaves that list in place.
 */
package com.elnezo.account.model;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Has no instance fields, so every value lives in SharedPreferences and any instance sees the same
 * data.
 */
public class Account implements AccountInter {
    /**
     * UserInfo compares its forceRealName against this value to decide whether to also read the
     * birthday.
     */
    public static final int FORCE_REAL_NAME = 1;

    /**
     * The recent-names list has no public number and skips the public sequence, so outside callers
     * reach it only through getPreUsers and the saveSigninedUsername methods.
     */
    private static final int INFOKEY_PREUERS = 10;

    /**
     * Saved to sharePreferences
     */
    public static final int INFOKEY_USERNAME = 1;

    public static final int INFOKEY_USERID = 2;

    public static final int INFOKEY_ACCESSTOKEN = 3;

    public static final int INFOKEY_PHONENUMBER = 4;

    public static final int INFOKEY_PASSID = 5;

    public static final int INFOKEY_AVARTARURL = 6;

    /**
     * 0 password register ; 1 QQ register
     */
    public static final int INFOKEY_REGTYPE = 7;

    /**
     * 0 no ; 1 has
     */
    public static final int INFOKEY_HASPHONE = 8;

    /**
     * 0 no ; 1 yes
     */
    public static final int INFOKEY_SIGNIN = 9;

    public static final int INFOKEY_COINNUM = 11;

    /**
     * 0 show red ; 1 not show;
     */
    public static final int INFOKEY_PAYACTREDPOINT = 12;

    public static final int INFOKEY_EVENTDIALOG = 13;

    public static final int INFOKEY_USERREDPOINT = 14;

    public static final int INFOKEY_SIGNINCOOKIE = 15;

    public static final int INFOKEY_ISREALNAME = 16;

    public static final int INFOKEY_BIRTHDAY = 17;
    public static final int INFOKEY_REALNAME = 18;
    public static final int INFOKEY_IDNO = 19;



    public static final int IS_REAL_NAME = 1;

    /**
     * These are the preference key names that getLocalKey maps each INFOKEY number to; renaming
     * one stops the code from reading values already stored under the old name.
     */
    public static final String INFOKEY_USERNAME_LOCAL       = "username2345";

    public static final String INFOKEY_USERID_LOCAL         = "userid2345";

    public static final String INFOKEY_AVARTARURL_LOCAL     = "useravatarurl2345";

    public static final String INFOKEY_ACCESSTOKEN_LOCAL    = "useraccesstoken2345";

    public static final String INFOKEY_PHONENUMBER_LOCAL    = "userphonenum2345";

    public static final String INFOKEY_PASSID_LOCAL         = "userpassid2345";

    public static final String INFOKEY_REGTYPE_LOCAL        = "userregtype2345";

    public static final String INFOKEY_PREUSERS_LOCAL       = "preusers2345";

    public static final String INFOKEY_HASPHONE_LOCAL       = "userhasphone2345";

    public static final String INFOKEY_SIGNIN_LOCAL         = "userissignin2345";

    public static final String INFOKEY_COINNUM_LOCAL        = "usercoinnum2345";

    public static final String INFOKEY_PAYACTREDPOINT_LOCAL = "payactredpoint2345";

    public static final String INFOKEY_EVENTDIALOG_LOCAL    = "eventdialog2345";

    public static final String INFOKEY_USERREDPOINT_LOCAL   = "userredpoint2345";

    public static final String INFOKEY_SIGNINCOOKIE_LOCAL   = "signincookie";

    public static final String INFOKEY_ISREALNAME_LOCAL     = "isrealname2345";

    public static final String INFOKEY_BIRTHDAY_LOCAL       = "birthday2345";
    public static final String INFOKEY_REALNAME_LOCAL       = "realname2345";
    public static final String INFOKEY_IDNO_LOCAL           = "idno2345";

    /**
     * Separates the names in the recent-names entry; String.split reads it as a regex, but none of
     * its characters are special outside a class, so it matches literally.
     */
    private static final String SPLITSTRING                 = "&-&";

    /**
     * arrayToString keeps only the first this-many names, so the stored list never holds more than
     * three.
     */
    private static final int USERSPRELIMIT = 3;

    /**
     * JVM class initialization creates the single Account the first time getExistedInstance
     * touches this holder.
     */
    private static class AccountHolder{
        private static Account account = new Account();
    }

    public static Account getExistedInstance(){
        return AccountHolder.account;
    }

    /**
     * Returns an empty string when nothing is stored under the mapped key.
     */
    public String getUserInfo(int userInfoKey, Context ctx) {
        return getUserInfo(getLocalKey(userInfoKey), ctx);
    }

    public boolean isLocalExisted(Context ctx) {

        // Only the sign-in cookie decides this; a stored token without a cookie still returns
        // false.
        return !TextUtils.isEmpty(getUserInfo(INFOKEY_SIGNINCOOKIE, ctx));
    }

    public boolean isLocalExistedToken(Context ctx){
        return !TextUtils.isEmpty(getUserInfo(INFOKEY_ACCESSTOKEN, ctx));
    }

    public boolean isLocalAccountSignin(Context ctx) {
        // The empty check comes first because parseInt("") would throw on a missing entry.
        if(TextUtils.isEmpty(getUserInfo(INFOKEY_SIGNIN, ctx))) {
            return false;
        }
        return Integer.parseInt(getUserInfo(INFOKEY_SIGNIN, ctx)) == 1;
    }

    public boolean isRealName(Context ctx){
        // A missing entry reads as "", so only an exact stored "1" gives true.
        return getUserInfo(INFOKEY_ISREALNAME, ctx).equals("1") ? true : false;
    }

    public boolean hasPhone(Context ctx) {
        if(TextUtils.isEmpty(getUserInfo(INFOKEY_HASPHONE, ctx))) {
            return false;
        }
        return Integer.parseInt(getUserInfo(INFOKEY_HASPHONE, ctx)) == 1;
    }

    public boolean showActRed(Context ctx){
        if(TextUtils.isEmpty(getUserInfo(INFOKEY_PAYACTREDPOINT, ctx))) {
            return false;
        }
        // The sense is inverted: stored 0 gives true, stored 1 gives false, and a missing entry
        // gives false.
        return Integer.parseInt(getUserInfo(INFOKEY_PAYACTREDPOINT, ctx)) == 0;
    }

    public boolean isQQUser(Context ctx){
        if(TextUtils.isEmpty(getUserInfo(INFOKEY_REGTYPE, ctx))){
            return false;
        }
        // If the stored value is not a number, the caller gets false instead of a
        // NumberFormatException.
        try {
            return Integer.parseInt(getUserInfo(INFOKEY_REGTYPE, ctx)) == 1;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    public String[] getPreUsers(Context ctx){
        // Returns null, not an empty array, when no list is stored; "a&-&b" splits into ["a",
        // "b"].
        String info = getUserInfo(INFOKEY_PREUERS, ctx);
        if(TextUtils.isEmpty(info)){
            return null;
        }
        else{
            return info.split(SPLITSTRING);
        }
    }

    /**
     * An empty value clears the key, so nothing of the previous account stays behind.
     */
    public void setUserInfo(int userInfoKey, String value, Context ctx) {
        // saveUserInfo returns false exactly when value is null or empty, which is the signal to
        // remove the key.
        if (!saveUserInfo(getLocalKey(userInfoKey), value, ctx)) {
            removeUserInfo(getLocalKey(userInfoKey), ctx);
        }
    }

    /**
     * Puts the new name first and drops duplicates, keeping at most three names. For example,
     * stored "a&-&b&-&c" plus "b" becomes "b&-&a&-&c", and plus "d" becomes "d&-&a&-&b".
     */
    protected void saveSigninedUsername(String _username, Context ctx){
        // Names starting with "qq用户", in any letter case, are never recorded.
        if (TextUtils.isEmpty(_username) || _username.toLowerCase().startsWith("qq用户")) {
            return;
        }
        String infos = getUserInfo(INFOKEY_PREUERS, ctx);
        // The first name is stored alone, with no delimiter.
        if(TextUtils.isEmpty(infos)){
            saveUserInfo(getLocalKey(INFOKEY_PREUERS),_username, ctx);
        }
        else{
            String[] infosarr = infos.split(SPLITSTRING);
            ArrayList<String> userlist = new ArrayList<String>();
            userlist.add(_username);
            // Older names keep their order; contains is an exact, case-sensitive match, so "Ann"
            // and "ann" are both kept.
            for(int i = 0; i < (infosarr.length);i++){
                if(!userlist.contains(infosarr[i])){
                    userlist.add(infosarr[i]);
                }
            }
            String needsavedinfo  = arrayToString(userlist);
            saveUserInfo(getLocalKey(INFOKEY_PREUERS),needsavedinfo,ctx);
        }
    }

    /**
     * Works like the one-name version, but also returns early when uid is empty; only uname goes
     * into the list.
     */
    protected void saveSigninedUsername(String uname, String uid, Context ctx) {
        if (TextUtils.isEmpty(uname) || TextUtils.isEmpty(uid) || uname.toLowerCase().startsWith("qq用户")) {
            return;
        }
        String infos = getUserInfo(INFOKEY_PREUERS, ctx);
        if (TextUtils.isEmpty(infos)) {
            saveUserInfo(getLocalKey(INFOKEY_PREUERS), uname, ctx);
        } else {
            String[] infosarr = infos.split(SPLITSTRING);
            ArrayList<String> userlist = new ArrayList<String>();
            userlist.add(uname);
            for (int i = 0; i < (infosarr.length); i++) {
                if (!userlist.contains(infosarr[i])) {
                    userlist.add(infosarr[i]);
                }
            }
            String needsavedinfo = arrayToString(userlist);
            saveUserInfo(getLocalKey(INFOKEY_PREUERS), needsavedinfo, ctx);
        }
    }

    protected void signOut(Context ctx) {
        signOut(ctx, null);
    }

    /**
     * 下面是操作私有变量的方法
     */

    private String arrayToString(ArrayList<String> array){
        // A null or empty list gives "". Otherwise it joins the first three entries with
        // SPLITSTRING and adds no trailing delimiter, so [d, a, b, c] becomes "d&-&a&-&b".
        StringBuilder builder = new StringBuilder();
        if(array == null || array.size() <= 0){

        }
        else{
            for(int i = 0; i < array.size();i++){
                // The loop stops at index 3, so only indices 0 to 2 are written.
                if(i>(USERSPRELIMIT-1)){
                    break;
                }
                if(i > 0){
                    builder.append(SPLITSTRING);
                }
                builder.append(array.get(i));
            }
        }
        return builder.toString();
    }

    /**
     * Each removal commits on its own, which makes 18 separate synchronous writes.
     */
    private void signOut(Context ctx,String userInfoKey) {
        removeUserInfo(getLocalKey(INFOKEY_PASSID), ctx);
        removeUserInfo(getLocalKey(INFOKEY_USERNAME), ctx);
        removeUserInfo(getLocalKey(INFOKEY_AVARTARURL), ctx);
        removeUserInfo(getLocalKey(INFOKEY_ACCESSTOKEN), ctx);
        removeUserInfo(getLocalKey(INFOKEY_PHONENUMBER), ctx);
        removeUserInfo(getLocalKey(INFOKEY_USERID), ctx);
        removeUserInfo(getLocalKey(INFOKEY_REGTYPE), ctx);
        removeUserInfo(getLocalKey(INFOKEY_HASPHONE), ctx);
        removeUserInfo(getLocalKey(INFOKEY_SIGNIN), ctx);
        removeUserInfo(getLocalKey(INFOKEY_COINNUM), ctx);
        removeUserInfo(getLocalKey(INFOKEY_PAYACTREDPOINT), ctx);
        removeUserInfo(getLocalKey(INFOKEY_EVENTDIALOG), ctx);
        removeUserInfo(getLocalKey(INFOKEY_USERREDPOINT), ctx);
        removeUserInfo(getLocalKey(INFOKEY_SIGNINCOOKIE), ctx);
        removeUserInfo(getLocalKey(INFOKEY_ISREALNAME), ctx);
        removeUserInfo(getLocalKey(INFOKEY_BIRTHDAY), ctx);
        removeUserInfo(getLocalKey(INFOKEY_REALNAME), ctx);
        removeUserInfo(getLocalKey(INFOKEY_IDNO), ctx);
    }

    /**
     * 下面是操作SharedPreferences的
     */

    @SuppressWarnings("deprecation")
    private String getUserInfo(String userInfoKey, Context ctx) {
        // The "" default is what makes every empty check in this class treat a missing key as
        // unset.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(userInfoKey,"");
    }

    @SuppressWarnings("deprecation")
    private boolean saveUserInfo(String userInfoKey, String info, Context ctx) {
        // Empty values are never written: the call returns false.
        if(TextUtils.isEmpty(info)) {
            return false;
        }

        // commit writes before returning. A true result here means only that the value was
        // non-empty and a write was issued.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(userInfoKey,info).commit();
        return true;
    }

    @SuppressWarnings("deprecation")
    private void removeUserInfo(String userInfoKey, Context ctx) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(userInfoKey).commit();
    }

    private String getLocalKey(int keyType) {
        // Numbers with no case, such as 0 or 20, return null.
        String key = null;
        switch (keyType) {
            case INFOKEY_USERNAME:
                key = INFOKEY_USERNAME_LOCAL;
                break;
            case INFOKEY_USERID:
                key = INFOKEY_USERID_LOCAL;
                break;
            case INFOKEY_AVARTARURL:
                key = INFOKEY_AVARTARURL_LOCAL;
                break;
            case INFOKEY_ACCESSTOKEN:
                key = INFOKEY_ACCESSTOKEN_LOCAL;
                break;
            case INFOKEY_PHONENUMBER:
                key = INFOKEY_PHONENUMBER_LOCAL;
                break;
            case INFOKEY_PASSID:
                key = INFOKEY_PASSID_LOCAL;
                break;
            case INFOKEY_REGTYPE:
                key = INFOKEY_REGTYPE_LOCAL;
                break;
            case INFOKEY_HASPHONE:
                key = INFOKEY_HASPHONE_LOCAL;
                break;
            case INFOKEY_SIGNIN:
                key = INFOKEY_SIGNIN_LOCAL;
                break;
            case INFOKEY_PREUERS:
                key = INFOKEY_PREUSERS_LOCAL;
                break;
            case INFOKEY_COINNUM:
                key = INFOKEY_COINNUM_LOCAL;
                break;
            case INFOKEY_PAYACTREDPOINT:
                key = INFOKEY_PAYACTREDPOINT_LOCAL;
                break;
            case INFOKEY_EVENTDIALOG:
                key = INFOKEY_EVENTDIALOG_LOCAL;
                break;
            case INFOKEY_USERREDPOINT:
                key = INFOKEY_USERREDPOINT_LOCAL;
                break;
            case INFOKEY_SIGNINCOOKIE:
                key = INFOKEY_SIGNINCOOKIE_LOCAL;
                break;
            case INFOKEY_ISREALNAME:
                key = INFOKEY_ISREALNAME_LOCAL;
                break;
            case INFOKEY_BIRTHDAY:
                key = INFOKEY_BIRTHDAY_LOCAL;
                break;
            case INFOKEY_REALNAME:
                key = INFOKEY_REALNAME_LOCAL;
                break;
            case INFOKEY_IDNO:
                key = INFOKEY_IDNO_LOCAL;
                break;

            default:
                break;
        }

        return key;
    }
}
