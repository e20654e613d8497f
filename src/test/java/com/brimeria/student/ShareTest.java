/*
 * Tests the "iTech/share" channel. qq and qZone start QQ's share screen for a result and reply
 * true on RESULT_OK and false otherwise. weChat and moment reply from WeChat's answer, which is
 * delivered through the SDK's MMessageActV2 channel to WXEntryActivity. Further tests cover two
 * shares pending at once, a plugin reattached to an activity recreated after a configuration
 * change, and app ids missing from the manifest meta-data, which make every share reply false.
 */
package com.brimeria.student;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brimeria.student.wxapi.WXEntryActivity;
import com.raldeto.share.SharePlugin;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Sharing to QQ (its answer comes back as an activity result) and WeChat (through WXEntryActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final Map<String, Object> PAGE = Map.of("title", "Lesson", "description", "A lesson", "url", "https://lessons.example/1");
    private final Host host = new Host();

    /** QQ's share screen answers with resultCode. */
    private Bundle answerQQ(int resultCode) {
        // Takes the share screen the plugin started for a result and feeds the result back with
        // the same intent. The intent's extras are returned so the test can check what was sent.
        ShadowActivity.IntentForResult share = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(share.intent, resultCode, new Intent());
        return share.intent.getExtras();
    }

    /** WeChat answers through the SDK's channel, and the system starts the activity it names. */
    private void answerWeChat(int errCode) {
        // The response is built and packed into a bundle the way the SDK sends it from WeChat,
        // with the token copied under "wx_token_key".
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = host.app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", args.token);
        MMessageActV2.send(host.app, args);
        // Robolectric records the activity that the send starts instead of launching it. Building
        // WXEntryActivity from that intent and running setup() is what delivers the response.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(host.app).getNextStartedActivity()).setup();
    }

    @Test
    public void sharesAnswerWhatQQAndWeChatSay() {
        List<Object> replies = host.call("iTech/share", "qq", PAGE);
        Bundle sent = answerQQ(Activity.RESULT_OK);
        // title maps to title, description to summary, and url to targetUrl. imageUrl is a fixed
        // icon address that does not come from PAGE.
        assertEquals(List.of("Lesson", "A lesson", "https://lessons.example/1", "https://share-assets.example/share_icon.png"),
                List.of(sent.getString("title"), sent.getString("summary"), sent.getString("targetUrl"), sent.getString("imageUrl")));
        assertEquals(List.of(true), replies);

        replies = host.call("iTech/share", "qZone", PAGE);
        sent = answerQQ(Activity.RESULT_CANCELED);
        // qZone sends the image as a string list rather than a single string.
        assertEquals(new ArrayList<>(List.of("https://share-assets.example/share_icon.png")), sent.getStringArrayList("imageUrl"));
        assertEquals(List.of(false), replies);

        replies = host.call("iTech/share", "weChat", PAGE);
        answerWeChat(BaseResp.ErrCode.ERR_OK);
        assertEquals(List.of(true), replies);
        replies = host.call("iTech/share", "moment", PAGE);
        answerWeChat(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals(List.of(false), replies);
        assertEquals(List.of(Host.NOT_IMPLEMENTED), host.call("iTech/share", "other", PAGE));
    }

    @Test
    public void eachShareAnswersItsOwnCall() {
        // Both shares are pending before either is answered. Each reply list must receive only its
        // own result, even though QQ answers first.
        List<Object> qq = host.call("iTech/share", "qq", PAGE);
        List<Object> weChat = host.call("iTech/share", "weChat", PAGE);
        answerQQ(Activity.RESULT_OK);
        answerWeChat(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals(List.of(true), qq);
        assertEquals(List.of(false), weChat);
    }

    @Test
    public void qqSharesGoThroughTheActivityRecreatedAfterAConfigurationChange() {
        // A separate plugin instance is added to the engine so its activity binding can be
        // replaced by hand.
        SharePlugin plugin = new SharePlugin();
        host.engine.getPlugins().add(plugin);
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();
        // Detaching and reattaching hand the plugin a binding that returns the recreated activity
        // and collects the result listeners the plugin registers.
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return recreated;
            }

            @Override
            public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                listeners.add(listener);
            }
        });
        List<Object> replies = host.call("iTech/share", "qq", PAGE);
        // The share screen must be started from the recreated activity, not from host.activity.
        ShadowActivity.IntentForResult share = shadowOf(recreated).getNextStartedActivityForResult();
        // The result reaches the plugin only through the listeners it registered on the new
        // binding, with the request code it used.
        listeners.forEach(listener -> listener.onActivityResult(share.requestCode, Activity.RESULT_OK, new Intent()));
        assertEquals(List.of(true), replies);
    }

    @Test
    public void withoutAppIdsSharesReplyFalse() {
        // The QQ and WeChat app ids are removed from the app's manifest meta-data.
        Bundle metaData = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData;
        metaData.remove("QQ_APP_ID");
        metaData.remove("WECHAT_APP_ID");
        // A fresh Host is created after the removal, and every share method on it must reply false
        // without any share screen being answered.
        Host second = new Host();
        for (String method : List.of("qq", "qZone", "weChat", "moment")) {
            assertEquals(method, List.of(false), second.call("iTech/share", method, PAGE));
        }
    }
}
