package com.elnezo.update;

/**
 * EventBus event: the network went away or came back (posted by InCommingReceiver; DownloadDialogActivity
 * restarts or stops its download).
 */
public class NetworkConnEvent {
	public boolean isConnected;

	public NetworkConnEvent(boolean isConnected) {
		this.isConnected = isConnected;
	}
}
