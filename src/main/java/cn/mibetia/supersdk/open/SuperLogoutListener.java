package cn.mibetia.supersdk.open;

public interface SuperLogoutListener {
    /** The platform has no exit dialog: the game shows its own. */
    void onGamePopExitDialog();

    /** The exit is confirmed: the game exits at once. */
    void onGameExit();
}
