/*
 * Creates an empty .nomedia marker, which tells Android media scanners to skip that directory,
 * when Dart sends "ignore" on the "media_ignore" channel. The call picks either the app's external
 * files directory or its external cache directory. It answers null on success or an error when an
 * IOException occurs.
 */
package com.raldeto.media_ignore;

import android.content.Context;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.io.File;
import java.io.IOException;

public class MediaIgnorePlugin implements MethodCallHandler {

  private Context context;

  /**
   * Keeps the registrar's context so later calls can resolve the app's external directories.
   */
  private MediaIgnorePlugin(Registrar registrar) {
    context = registrar.context();
  }

  public static void registerWith(Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "media_ignore");
    channel.setMethodCallHandler(new MediaIgnorePlugin(registrar));
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    if (call.method.equals("ignore")) {
      String packagePath;
      // The argument must be a String; "files" selects the external files directory and any other
      // value selects the external cache directory.
      String arg = (String) call.arguments;
      if (arg.equals("files")) {
        packagePath = context.getExternalFilesDir(null).getAbsolutePath();
      } else {
        packagePath = context.getExternalCacheDir().getAbsolutePath();
      }

      packagePath += "/";
      
      File mediaIgnoreFile = null;

      try {
        mediaIgnoreFile = new File(packagePath, ".nomedia");

        // An existing marker is left as it is, so repeated calls still succeed.
        if (!mediaIgnoreFile.exists()) {
          mediaIgnoreFile.createNewFile();
        }

        Log.e("MediaIgnorePlugin", mediaIgnoreFile.getAbsolutePath());
        
        result.success(null);
      } catch (IOException e) {
        e.printStackTrace();
        // Passes the exception message to Dart with the error code "IOException".
        result.error("IOException", e.getMessage(), null);
      }
      
    } else {
      result.notImplemented();
    }
  }
}
