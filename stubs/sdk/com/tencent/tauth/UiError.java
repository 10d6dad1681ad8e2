// Stand-in for the Tencent QQ SDK (com.tencent.tauth.UiError): the error type handed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
}
