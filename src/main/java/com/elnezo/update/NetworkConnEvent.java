package com.elnezo.update;

/**
 * EventBus event: the network went away or came back (DownloadDialogActivity restarts its download).
 */
public class NetworkConnEvent {
    public boolean isConnected;
}
