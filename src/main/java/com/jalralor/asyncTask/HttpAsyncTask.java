/*
 * Sends one HTTP POST off the UI thread through HttpNetClient and hands the HttpResult to onResult
 * on the UI thread. HttpRequestParam carries the URL, the form parameters and an optional file.
 * HttpResult carries the status code and the response text. Subclasses override onResult to react
 * to the response.
 */
package com.jalralor.asyncTask;

import android.os.AsyncTask;

import com.jalralor.net.HttpNetClient;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 *
 *         HTTP异步任务
 */
public abstract class HttpAsyncTask extends
        BaseAsyncTask<HttpAsyncTask.HttpRequestParam, Void, HttpAsyncTask.HttpResult> {

    public HttpAsyncTask() {
    }

    public HttpAsyncTask(List<AsyncTask> mAsyncTasks) {
        super(mAsyncTasks);
    }

    @Override
    protected HttpResult doInBackground(
            HttpRequestParam... params) {
        // Only the first parameter is read; extra ones are ignored and an empty array throws.
        HttpRequestParam param = params[0];
        HttpResult result = null;
        // The file's presence picks the HttpNetClient.post overload: a plain form post when null,
        // a post with the file attached otherwise.
        if (param.getFile() == null) {
            result = HttpNetClient.post(param.getUrl(),
                    param.getRequestParams());
        } else {
            result = HttpNetClient.post(param.getUrl(),
                    param.getRequestParams(), param.getFile());
        }
        return result;
    }

    @Override
    protected void onPostExecute(HttpResult httpResult) {
        // super runs first, so the task has left the owner's list before onResult runs.
        super.onPostExecute(httpResult);
        onResult(httpResult);
    }

    /**
     * 结果回调方法,子类重写获取响应结果
     */
    protected void onResult(HttpResult httpResult) {
    }


    /**
     * Http请求返回结果
     */
    public static class HttpResult {
        /**
         * Holds the status code and body text exactly as passed; setters allow both to be replaced
         * later.
         */
        public HttpResult(int statusCode, String data) {
            this.statusCode = statusCode;
            this.data = data;
        }

        private int statusCode;

        private String data;

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

    }

    /**
     * HTTP请求参数
     *
     */
    public static class HttpRequestParam {
        /**
         * Leaves file null, which makes doInBackground use the plain form post.
         */
        public HttpRequestParam(String url,
                                Map<String, String> requestParams) {
            this.url = url;
            this.requestParams = requestParams;
        }

        /**
         * 带有文件的post请求
         * @param url
         * @param requestParams
         * @param file
         */
        public HttpRequestParam(String url, Map<String, String> requestParams,File file) {
            this.url = url;
            this.requestParams  = requestParams;
            // Setting a file makes doInBackground take the file-upload overload.
            setFile(file);
        }

        private String url;
        private Map<String, String> requestParams;
        private File file;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Map<String, String> getRequestParams() {
            return requestParams;
        }

        public void setRequestParams(Map<String, String> requestParams) {
            this.requestParams = requestParams;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }

}
