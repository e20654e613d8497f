/*
 * An empty upload progress callback, shared as one instance, for OSS put requests whose progress
 * nobody tracks.
 */
package com.raldeto.oss;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

public final class NoopProgressCallback implements OSSProgressCallback {
	public static final NoopProgressCallback INSTANCE = new NoopProgressCallback();
	// prevent instantiation
	private NoopProgressCallback() {}

	public void onProgress(Object request, long currentSize, long totalSize) {
		//接口为OSS上传文件设置进度回调函数，为空表明不关注进度，如果需要，请自行实现
	}
}
