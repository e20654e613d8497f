/*
 * Shares a web link (title, description, url) to WeChat moments or chat, or to QQ or Qzone, for
 * calls on the "iTech/share" channel. On engine attach, init reads WECHAT_APP_ID and QQ_APP_ID
 * from the manifest meta-data and sets up the SDK for each id that is present; a missing id makes
 * that platform's share reply false at once. The static result holds the pending WeChat reply for
 * code outside this class, while QQ replies go through qqShareListener, which also receives
 * forwarded activity results. Each call overwrites the shared title, description and url fields
 * before the method is dispatched.
 */
package com.raldeto.share;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class SharePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
    private MethodChannel channel;
    private Context context;
    private Activity activity;
    /**
     * Stays null when QQ_APP_ID is absent.
     */
    private Tencent mTencent;
    private BroadcastReceiver wxRefreshReceiver;

    /**
     * Null when the meta-data key is missing, and each share method checks its id before touching
     * that SDK.
     */
    private String WECHAT_APP_ID;
    private String QQ_APP_ID;

    private void init() {
        regToWx();
        initQQ();
    }

    /**
     * A missing key makes bundle.get return null, and the exception from toString is caught,
     * giving null; a numeric value such as 101 comes back as "101".
     */
    private String getConfigByKey(String key) {
        String result;
        try {
            ApplicationInfo appInfo = this.context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            result = bundle.get(key).toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    private void initQQ() {
        QQ_APP_ID = getConfigByKey("QQ_APP_ID");

        if (QQ_APP_ID == null) {
            return;
        }
        mTencent = Tencent.createInstance(QQ_APP_ID, context.getApplicationContext());
    }

    // 微信
    private void regToWx() {
        WECHAT_APP_ID = getConfigByKey("WECHAT_APP_ID");

        if (WECHAT_APP_ID == null) {
            return;
        }

        // 初始化对象
        api = WXAPIFactory.createWXAPI(this.context, WECHAT_APP_ID, true);
        // 将该app注册到微信
        api.registerApp(WECHAT_APP_ID);

        // Registers the app again whenever WeChat broadcasts this refresh action, until the engine
        // detaches.
        wxRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                api.registerApp(WECHAT_APP_ID);
            }
        };
        // The receiver is unregistered in onDetachedFromEngine, and only when this line ran.
        this.context.registerReceiver(wxRefreshReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private String title, description, url;
    /**
     * An image address sent with QQ shares, while WeChat shares embed the bundled icon instead.
     */
    private final String shareLogoUrl = "https://share-assets.example/share_icon.png";

    /**
     * Static, so code outside this instance can reach them. result is replaced by every WeChat
     * share call.
     */
    public static IWXAPI api;
    public static MethodChannel.Result result;
    /** The QQ share call that QQ's answer goes to. */
    private MethodChannel.Result qqResult;

    private void shareToWeChatMoments() {
        if (WECHAT_APP_ID == null) {
            // WeChat not configured: the reply is false at once. Otherwise this method sends no
            // reply itself.
            result.success(false);
            return;
        }

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;
        // The thumbnail comes from the bundled share_icon, compressed to JPEG bytes by
        // bitmapToByteArray.
        Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R$mipmap.share_icon);
        msg.thumbData = bitmapToByteArray(bitmap);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds labels the request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    private void shareToWeChatSession() {
        if (WECHAT_APP_ID == null) {
            result.success(false);
            return;
        }

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;
        Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), R$mipmap.share_icon);
        msg.thumbData = bitmapToByteArray(bitmap);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Apart from this scene, which targets a chat, the steps match shareToWeChatMoments.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * One listener serves both QQ share paths and the activity results. It answers the latest QQ
     * share call.
     */
    private final IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            // Cancel and error both reply false and completion replies true, so Dart gets only a
            // boolean.
            qqResult.success(false);
        }

        @Override
        public void onComplete(Object response) {
            qqResult.success(true);
        }

        @Override
        public void onError(UiError e) {
            qqResult.success(false);
        }
    };

    private void shareToQQSession() {
        if (QQ_APP_ID == null) {
            qqResult.success(false);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", description);
        bundle.putString("targetUrl", url);
        // QQ chat takes a single image address, and Qzone takes a list under the same key.
        bundle.putString("imageUrl", shareLogoUrl);

        mTencent.shareToQQ(activity, bundle, qqShareListener);
    }

    private void shareToQzone() {
        if (QQ_APP_ID == null) {
            qqResult.success(false);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", description);
        bundle.putString("targetUrl", url);
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(shareLogoUrl);
        bundle.putStringArrayList("imageUrl", imageUrls);

        mTencent.shareToQzone(activity, bundle, qqShareListener);
    }

    private byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps full JPEG quality, so the thumbnail's size is whatever compression
        // gives.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "iTech/share");
        channel.setMethodCallHandler(this);
        this.context = binding.getApplicationContext();
        // init runs after the context is stored, because both SDK setups read meta-data through
        // it.
        init();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // These are read for every method, unknown ones included, so the fields always hold the
        // latest call's values.
        title = call.argument("title");
        description = call.argument("description");
        url = call.argument("url");

        switch (call.method) {
            // A share's answer goes to its own call: WeChat's through the static field, which
            // WXEntryActivity reads, QQ's through qqResult.
            case "moment":
                SharePlugin.result = result;
                shareToWeChatMoments();
                break;
            case "weChat":
                SharePlugin.result = result;
                shareToWeChatSession();
                break;
            case "qq":
                qqResult = result;
                shareToQQSession();
                break;
            case "qZone":
                qqResult = result;
                shareToQzone();
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
        if (wxRefreshReceiver != null) {
            context.unregisterReceiver(wxRefreshReceiver);
            wxRefreshReceiver = null;
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Each activity result goes to the QQ SDK with the shared listener; returning false leaves
        // the result open to other listeners.
        binding.addActivityResultListener(new PluginRegistry.ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (mTencent != null) {
                    Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
                }
                return false;
            }
        });
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Reattaching repeats the setup, storing the new activity and adding a result listener to
        // the new binding.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }
}
