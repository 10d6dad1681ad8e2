package com.elnezo.update;

/**
 * EventBus event: the network went away or came back (posted by InCommingReceiver; DownloadDialogActivity
 * restarts its download).
 */
public class NetworkConnEvent {
    public boolean isConnected;

    public NetworkConnEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
