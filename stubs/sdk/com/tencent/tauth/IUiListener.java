// Stand-in for the Tencent QQ SDK (com.tencent.tauth.IUiListener): the listener that hears the sign-in result.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
