package cn.mibetia.supersdk.open;

public interface SuperRewardListener {
    /** The flow ended; the reward itself comes from the server's notice. */
    void onCompleted(String type, String msg);

    void onFail(String msg);
}
