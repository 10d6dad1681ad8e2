/*
 * Mutable settings holder filled by setters. SuperPlatform.init keeps this object itself and reads
 * its fields later, so setter calls made after init still take effect.
 */
package cn.mibetia.supersdk.open;

/**
 * What the game hands to SuperPlatform.init.
 */
public class InitInfo {
    String appId;
    String signKey;
    String packetId;
    int debugMode;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    /** 1 = debug mode. */
    public void setDebugMode(int debugMode) {
        this.debugMode = debugMode;
    }
}
