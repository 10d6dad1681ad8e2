package com.pelvivia.util;

/**
 * Signs a statistics request: the keyed digest of its data with the app key.
 */
public class RequestSigner {

    public static String sign(String appKey, String data) {
        return EncodeUtil.encode(appKey, data);
    }
}
