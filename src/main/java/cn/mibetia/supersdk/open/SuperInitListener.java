/*
 * Outcome of SuperPlatform.init; onFail gets a reason such as "appId is empty".
 */
package cn.mibetia.supersdk.open;

public interface SuperInitListener {
    void onSuccess();

    void onFail(String msg);
}
