/*
 * Answers "getVersionName" on the "itech/plugin_upgrade" channel with the app's versionName from
 * the package manager, and replies notImplemented to other methods. The application context is
 * captured on engine attach, and detaching does nothing.
 */
package com.raldeto.plugin_upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class PluginUpgradePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        final MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "itech/plugin_upgrade");
        channel.setMethodCallHandler(this);
        this.context = binding.getApplicationContext();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getVersionName")) {

            // The version stays null when the lookup throws, so Dart receives null rather than an
            // error.
            String version = null;

            //获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            //getPackageName()是当前应用的包名，flags为0
            PackageInfo packInfo;

            try {
                // Flags of 0 request no extra package details, and only versionName is read.
                packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
                version = packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            result.success(version);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }
}
