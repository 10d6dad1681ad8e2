/*
 * SuperPlatform.pay maps "1" to onComplete, "2" to onCancel, anything else to onFail.
 */
package cn.mibetia.supersdk.open;

public interface SuperPayListener {
    void onComplete();

    void onCancel();

    void onFail(String msg);
}
