/*
 * Connects the "plugin_umeng" channel to the Umeng analytics SDK. On engine attach it stores the
 * application context, reads UMENG_APPKEY from the manifest meta-data, calls UMConfigure.preInit
 * and enables process events. Full UMConfigure.init runs only when Dart later sends "umengInit".
 * "onEventObject" and "reportError" forward to MobclickAgent, and all three known methods reply
 * true.
 */
package com.raldeto.plugin_umeng;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class PluginUmengPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    private MethodChannel channel;
    private Context context;

    /**
     * Any failure, including absent meta-data, where reading the bundle throws, is caught and
     * printed, and preInit is then skipped.
     */
    private void init() {
        try {
            ApplicationInfo appInfo = this.context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            String appKey = bundle.getString("UMENG_APPKEY");
            UMConfigure.preInit(this.context, appKey, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same key lookup as init but performs full initialisation, and runs only on the
     * "umengInit" call.
     */
    private void umengInit() {
        try {
            ApplicationInfo appInfo = this.context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            String appKey = bundle.getString("UMENG_APPKEY");
            UMConfigure.init(this.context, appKey, null, 1, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "plugin_umeng");
        channel.setMethodCallHandler(this);
        // The context is set before init runs, because init reads the package manager through it.
        this.context = binding.getApplicationContext();
        init();
        UMConfigure.setProcessEvent(true);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("onEventObject")) {
            String id = call.argument("event_id");
            // The whole argument map becomes the event's attributes, with event_id removed first
            // so it is not sent as one; {event_id: "buy", price: 3} sends event "buy" with {price:
            // 3}.
            Map obj = (Map) call.arguments;
            obj.remove("event_id");
            MobclickAgent.onEventObject(context, id, obj);
        } else if (call.method.equals("reportError")) {
            // The arguments for this method must be a single string.
            String error = call.arguments();
            MobclickAgent.reportError(context, error);
        } else if (call.method.equals("umengInit")) {
            umengInit();
        } else {
            result.notImplemented();
            return;
        }
        // Reached by "onEventObject", "reportError" and "umengInit".
        result.success(true);
    }
}
