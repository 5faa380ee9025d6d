/*
 * Uploads a list of files one after another off the UI thread, each with its own URL and form
 * parameters, through HttpNetClient. Before each upload it publishes progress as the file's index
 * and the list size. The responses are discarded, and doInBackground returns null.
 */
package com.jalralor.asyncTask;

import android.os.AsyncTask;

import com.jalralor.net.HttpNetClient;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 *
 *         和HttpAsyncTask对象表现一样,不过多设置进度属性
 */
public abstract class UploadFileAsyncTask
        extends
        BaseAsyncTask<List<UploadFileAsyncTask.UploadFileTaskParam>, Integer, Void> {
    public UploadFileAsyncTask() {
        super();
    }

    public UploadFileAsyncTask(List<AsyncTask> mAsyncTasks) {
        super(mAsyncTasks);
    }

    @Override
    protected Void doInBackground(List<UploadFileTaskParam>... params) {
        // Only the first list is used; an empty varargs array throws.
        List<UploadFileTaskParam> paramList = params[0];
        for (int i = 0; i < paramList.size(); i++) {
            // 进度条
            publishProgress(i, paramList.size());

            UploadFileTaskParam param = paramList.get(i);
            // The response is ignored, so a failed upload does not stop the loop or get reported.
            HttpNetClient.post(param.getUrl(), param.getRequestParams(),
                    param.getFile());
        }
        return null;
    }


    /**
     * 上传文件任务HTTP请求参数
     * <p/>
     *
     */
    public static class UploadFileTaskParam {
        private String url;
        private Map<String, String> requestParams;
        private File file;

        public UploadFileTaskParam(String url,
                                   Map<String, String> requestParams, File file) {
            this.url = url;
            this.requestParams = requestParams;
            setFile(file);
        }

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
