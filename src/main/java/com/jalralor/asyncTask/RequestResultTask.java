/*
 * Builds a request with chained setUrl, addParams, setParams and setFile calls, then sends it with
 * start, which ignores its arguments. onResult first calls onReturn with the raw result. A 200
 * body is parsed as a RequestResult: result 0 calls onSuccess, 1 calls onBusinessError, and any
 * other value calls onError. A non-200 status or a parse failure also calls onError.
 */
package com.jalralor.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalralor.net.RequestResult;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 标准后台请求结果处理
 * <p/>
 *
 */
public abstract class RequestResultTask extends HttpAsyncTask {

	private static final String TAG = "RequestResultTask";
	private String url = null;

	/**
	 * addParams writes into this map; after setParams it writes into the caller's map instead.
	 */
	private Map<String, String> requestParams = new HashMap<String, String>();

	private File file = null;

	public RequestResultTask() {
		super();
	}

	public RequestResultTask(List<AsyncTask> mAsyncTasks) {
		super(mAsyncTasks);
	}

	public RequestResultTask setUrl(String url) {
		this.url = url;
		return this;
	}

	public RequestResultTask addParams(String key, String value) {
		requestParams.put(key, value);
		return this;
	}

	public RequestResultTask setParams(Map<String, String> params) {
		requestParams = params;
		return this;
	}

	public RequestResultTask setFile(File file) {
		this.file = file;
		return this;
	}

	@Override
	protected void onResult(HttpResult httpResult) {

		// 返回结果
		onReturn(httpResult);

		// 是否成功
		if (httpResult.getStatusCode() == 200) {
			try {
				// The try also covers the callbacks, so an exception thrown by onSuccess or
				// onBusinessError is logged and followed by onError as well.
				RequestResult rr = JSON.parseObject(httpResult.getData(),
						RequestResult.class);
				if (rr.getResult() == 0) {
					// 连接成功
					onSuccess(rr.getData());
				} else if (rr.getResult() == 1) {
					// 业务错误
					onBusinessError(rr.getErrorCode(), rr.getMsg(), rr.getData());
				} else {
					// 未知的结果类型
					onError(httpResult.getStatusCode(), httpResult.getData());
				}
			} catch (Exception e) {
				// 数据格式不正确
				Log.e(TAG, "请求数据错误", e);
				onError(httpResult.getStatusCode(), httpResult.getData());
			}
		} else {
			// 请求状态码不是200
			onError(httpResult.getStatusCode(), httpResult.getData());
		}
	}

	/**
	 * 返回结果
	 * 
	 * @param httpResult
	 */
	public void onReturn(HttpResult httpResult) {
		// 子类可以覆盖
	}

	/**
	 * 请求成功,并且没有业务错误
	 * 
	 * @param data
	 */
	public abstract void onSuccess(Object data);

	/**
	 * 请求状态码不正确或返回数据无法处理
	 * 
	 * @param statusCode
	 * @param response
	 */
	public abstract void onError(int statusCode, String response);

	/**
	 * 请求成功,但现错误问题
	 * 
	 * @param errorCode
	 * @param msg
	 * @param data
	 */
	public abstract void onBusinessError(int errorCode, String msg, Object data);

	/**
	 * 发送请求
	 * 
	 * @param params
	 * @return
	 */
	@Override
	public AsyncTask<HttpRequestParam, Void, HttpResult> start(HttpRequestParam... params) {
		// Any params passed in are ignored; the request is always built from the fields set
		// through the chained setters.
		return super.start(new HttpAsyncTask.HttpRequestParam(url,
				requestParams, file));
	}

}
