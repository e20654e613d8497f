/*
 * Handles "upload" calls on the "iTech/oss" channel and puts a local file into an OSS bucket using
 * STS token credentials. onMethodCall reads the arguments, then reuses the cached client when
 * isAllValid matches the endpoint and credentials, or else hands everything to initOssClient,
 * which builds a client on a background thread and uploads from there. upload sends an
 * asynchronous put and posts the reply to the activity's UI thread: "1" on success, an error text
 * on failure, both through result.success. One client configuration is built per engine attach and
 * passed to every client, and the attached activity supplies both the client's context and the
 * reply thread.
 */
package com.raldeto.oss;

import android.app.Activity;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class OssPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Set in setupMethodChannel and cleared in tearDownChannel.
     */
    MethodChannel channel;

    /**
     * The volatile fields are written on the client-building thread and read by isAllValid on the
     * calling thread, and volatile makes those writes visible across threads.
     */
    private volatile String endpoint;
    /**
     * Set in onAttachedToActivity and used for the application context of each new client and for
     * posting replies; the detach callbacks leave it set.
     */
    private Activity activity;
    private volatile OSSClient ossClient;
    private volatile String accessKeyId;
    private volatile String secretKeyId;
    private volatile String securityToken;
    /**
     * Built once in setupMethodChannel, so the same timeouts and retry limits apply to every
     * client built afterwards.
     */
    private ClientConfiguration ossClientConfig;

    /**
     * Builds the client on a new thread, then stores the endpoint and credentials and starts the
     * upload from that same thread, so the upload runs only after the client exists. Each call's
     * upload values and reply handle go with it, so calls that overlap each get their own reply.
     */
    private void initOssClient(String endpoint, String accessKeyId, String secretKeyId, String securityToken,
                               String bucketName, String objectKey, String uploadFilePath, MethodChannel.Result result) {
        new Thread(() -> {

            OSSStsTokenCredentialProvider ossStsTokenCredentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken);
            OSSClient ossClient = new OSSClient(activity.getApplicationContext(), endpoint, ossStsTokenCredentialProvider, ossClientConfig);
            this.ossClient = ossClient;

            // The endpoint and credentials are stored only after the client is built, so isAllValid
            // matches only values that the current client uses.
            this.endpoint = endpoint;
            this.accessKeyId = accessKeyId;
            this.secretKeyId = secretKeyId;
            this.securityToken = securityToken;

            // Passes the local client rather than the field, so this upload goes through the
            // client built here even if another call replaces the field in the meantime.
            upload(ossClient, bucketName, objectKey, uploadFilePath, result);

        }).start();
    }

    /**
     * The timeouts are in milliseconds: 15 * 1000 gives 15000.
     */
    private ClientConfiguration initOssClientConfig() {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次

        return conf;
    }

    /**
     * True only when a client was built before and the incoming endpoint and credentials equal the
     * stored ones. Any null or changed value forces a new client.
     */
    private boolean isAllValid(String endpoint, String accessKeyId, String secretKeyId, String securityToken) {
        return this.endpoint != null
                && this.endpoint.equals(endpoint)
                && this.accessKeyId != null
                && this.secretKeyId != null
                && this.securityToken != null
                && this.accessKeyId.equals(accessKeyId)
                && this.secretKeyId.equals(secretKeyId)
                && this.securityToken.equals(securityToken);
    }


    private void setupMethodChannel(BinaryMessenger messenger) {
        // The Dart side must open a channel with exactly this name for calls to arrive here.
        channel = new MethodChannel(messenger, "iTech/oss");
        channel.setMethodCallHandler(this);
        ossClientConfig = initOssClientConfig();
    }

    private void tearDownChannel() {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    /**
     * The put runs asynchronously and the SDK calls back later, so each reply is posted to the UI
     * thread, where Flutter expects channel replies.
     */
    private void upload(OSSClient ossClient, String bucketName, String objectKey, String uploadFilePath, MethodChannel.Result result) {
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uploadFilePath);

        // 异步上传时可以设置进度回调
        put.setProgressCallback(NoopProgressCallback.INSTANCE);

        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult putObjectResult) {
                activity.runOnUiThread(() -> {
                    // Success is reported as the string "1" rather than a boolean.
                    result.success("1");
                });
            }

            @Override
            public void onFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
                // Failures also reply through success, not error, so Dart tells them apart from
                // "1" by the text: a client exception sends its message, a service exception its
                // toString, and the client exception wins when both are set.
                if (clientException != null) {
                    activity.runOnUiThread(() -> {
                        result.success(clientException.getMessage());
                    });
                } else if (serviceException != null) {
                    activity.runOnUiThread(() -> {
                        result.success(serviceException.toString());
                    });
                }
            }
        });
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        setupMethodChannel(binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        tearDownChannel();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("upload")) {
            // A missing argument comes back as null, and a null endpoint or credential fails
            // isAllValid, so a new client is built.
            String uploadFilePath = call.argument("uploadFilePath");
            String endpoint = call.argument("endpoint");
            String bucketName = call.argument("bucketName");
            String objectKey = call.argument("objectKey");
            String accessKeyId = call.argument("accessKeyId");
            String secretKeyId = call.argument("secretKeyId");
            String securityToken = call.argument("securityToken");

            // A matching endpoint and credentials reuse the existing client. Otherwise a new client
            // is built first and the upload starts once it exists.
            if (isAllValid(endpoint, accessKeyId, secretKeyId, securityToken)) {
                upload(ossClient, bucketName, objectKey, uploadFilePath, result);
            } else {
                initOssClient(endpoint, accessKeyId, secretKeyId, securityToken, bucketName, objectKey, uploadFilePath, result);
            }
        } else {
            // Every method other than "upload" ends here.
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }
}
