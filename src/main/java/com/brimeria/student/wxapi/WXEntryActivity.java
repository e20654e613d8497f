/*
 * onCreate and onNewIntent both pass their intent to SharePlugin.api.handleIntent, which calls
 * back onReq or onResp. onResp sends the outcome to the pending SharePlugin.result. The activity
 * finishes when the intent is not handled or when a request or response arrives.
 */
package com.brimeria.student.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raldeto.share.SharePlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat answers a share here; the answer goes to the share call: true for ERR_OK, false otherwise.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent rather than the one the activity was created
        // with.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // With no api, or an intent the api does not handle, the activity closes at once instead
        // of staying open.
        if (SharePlugin.api == null || !SharePlugin.api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // With no call waiting, the answer is dropped and the activity still finishes.
        if (SharePlugin.result != null) {
            SharePlugin.result.success(resp.errCode == BaseResp.ErrCode.ERR_OK);
        }
        finish();
    }
}
