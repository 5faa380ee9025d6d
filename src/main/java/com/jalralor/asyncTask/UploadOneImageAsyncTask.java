/*
 * Uploads a single file to a fixed endpoint with the same four form fields the list upload task
 * uses. It returns the HttpResult from HttpNetClient.post as the task result.
 */
package com.jalralor.asyncTask;

import android.os.AsyncTask;

import com.jalralor.net.HttpNetClient;
import com.jalralor.utils.DataConvert;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: UploadOneImageAsyncTask</p>
 * <p>Description: 上传单张图片</p>
 */
public abstract class UploadOneImageAsyncTask extends BaseAsyncTask<Void, Void, HttpAsyncTask.HttpResult> {

    /**
     * Fixed endpoint: no constructor or setter changes it.
     */
    private String url = "http://shop-api.example:8616/crmImageManage/uploadImage.action";

    private String category;
    private Long dataId;
    private String function;
    private String description;
    private File file;

    public UploadOneImageAsyncTask(String category, Long dataId, String function, String description, File file, List<AsyncTask> mAsyncTasks) {
        super(mAsyncTasks);
        this.category = category;
        this.dataId = dataId;
        this.function = function;
        this.description = description;
        this.file = file;
    }

    public UploadOneImageAsyncTask(String category, Long dataId, String function, String description, File file) {
        // Passes null as the task list to the base class.
        this(category, dataId, function, description, file, null);
    }

    /**
     * <p>Description: 提交表单</p>
     */
    @Override
    protected HttpAsyncTask.HttpResult doInBackground(Void... params) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("category", category);
        // dataId is a Long here, so DataConvert turns it into the string form the map needs.
        requestParams.put("dataId", DataConvert.toString(dataId));
        requestParams.put("description", description);
        requestParams.put("function", function);
        // This result goes to the AsyncTask result callbacks.
        return HttpNetClient.post(url, requestParams, this.file);
    }

}
