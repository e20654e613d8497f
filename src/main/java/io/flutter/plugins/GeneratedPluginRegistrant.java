/*
 * Adds nine plug-ins to the engine in a fixed order. Eight are added directly through
 * getPlugins().add. MediaIgnorePlugin instead goes through its static registerWith, with a
 * registrar from a ShimPluginRegistry that wraps the engine for plug-ins written against the older
 * registrar API.
 */
package io.flutter.plugins;

import com.brimeria.ffmepg.brimeria_ffmpeg.BrimeriaFfmpegPlugin;
import com.dramevik.flutter_plugin_blue_tooth.FlutterPluginBlueToothPlugin;
import com.example.flutter_systemroute_plugin.FlutterSystemroutePlugin;
import com.ixnedex.systemsettingobjc.SystemSettingObjcPlugin;
import com.raldeto.media_ignore.MediaIgnorePlugin;
import com.raldeto.oss.OssPlugin;
import com.raldeto.plugin_umeng.PluginUmengPlugin;
import com.raldeto.plugin_upgrade.PluginUpgradePlugin;
import com.raldeto.share.SharePlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * Adds the app's plug-ins to the engine; the engine calls it when it is created.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        // Created first because the registrar handed to MediaIgnorePlugin comes from it, keyed by
        // that plug-in's class name.
        ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
        flutterEngine.getPlugins().add(new BrimeriaFfmpegPlugin());
        flutterEngine.getPlugins().add(new FlutterPluginBlueToothPlugin());
        flutterEngine.getPlugins().add(new FlutterSystemroutePlugin());
        MediaIgnorePlugin.registerWith(shimPluginRegistry.registrarFor("com.raldeto.media_ignore.MediaIgnorePlugin"));
        flutterEngine.getPlugins().add(new OssPlugin());
        flutterEngine.getPlugins().add(new PluginUmengPlugin());
        flutterEngine.getPlugins().add(new PluginUpgradePlugin());
        // SharePlugin's static api and result are what WXEntryActivity uses to pass share answers
        // back.
        flutterEngine.getPlugins().add(new SharePlugin());
        flutterEngine.getPlugins().add(new SystemSettingObjcPlugin());
    }
}
