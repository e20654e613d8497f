package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Plain stand-in for the QQ SDK (a sign-in and share service): a share starts QQ's share screen
 * for a result, and the result it gives back goes to the listener.
 */
public class Tencent {
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    public static final String ACTION_SHARE_TO_QQ = "com.tencent.mobileqq.action.SHARE_TO_QQ";
    public static final String ACTION_SHARE_TO_QZONE = "com.tencent.mobileqq.action.SHARE_TO_QZONE";
    public static final String EXTRA_APP_ID = "appid";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, ACTION_SHARE_TO_QQ, REQUEST_QQ_SHARE, params);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, ACTION_SHARE_TO_QZONE, REQUEST_QZONE_SHARE, params);
    }

    private void share(Activity activity, String action, int requestCode, Bundle params) {
        activity.startActivityForResult(new Intent(action).putExtras(params).putExtra(EXTRA_APP_ID, appId), requestCode);
    }

    /** Hands a share's result to the listener; false for a request that is not a share. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(data == null ? null : data.getExtras());
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(resultCode, "share failed", null));
        }
        return true;
    }
}
