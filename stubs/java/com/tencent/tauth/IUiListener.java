package com.tencent.tauth;

/** Plain stand-in for the QQ SDK's share listener. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
