/*
 * Uploads a list of images one after another, reporting progress before each one. Any image whose
 * pixel count from BitmapUtil exceeds maxPixels is first compressed into a temporary file, which
 * is deleted after posting. createUploadImageParam builds the per-image UploadFileTaskParam with
 * four form fields, and doInBackground reads them back to call HttpNetClient.post. Set maxPixels
 * before the task runs, because doInBackground reads the field for every item.
 */
package com.jalralor.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.jalralor.config.Config;
import com.jalralor.net.HttpNetClient;
import com.jalralor.utils.BitmapUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片上传
 */
public abstract class UploadImageAsyncTask extends UploadFileAsyncTask{

    /**
     * Pixel threshold. For example, an image reported at 1,080,000 pixels against the default
     * 1,000,000 takes the compression branch, while exactly 1,000,000 is uploaded as is.
     */
    private int maxPixels = 1000000;

    /**
     * 有参构造函数
     */
    public UploadImageAsyncTask(List<AsyncTask> mAsyncTasks) {
        super(mAsyncTasks);
    }

    /**
     * 无参构造函数
     */
    public UploadImageAsyncTask() {
    }

    /**
     * 获取图片最大像素
     */
    public int getMaxPixels(){
        return maxPixels;
    }

    /**
     * 设置图片最大像素
     */
    public void setMaxPixels(int maxPixels){
        this.maxPixels = maxPixels;
    }

    /**
     * 创建一个图片参数
     */
    public static UploadFileTaskParam createUploadImageParam(String url, String path, String category, String dataId, String description, String function){
        Map<String, String> param = new HashMap<>();
        param.put("category", category);
        param.put("dataId", dataId);
        param.put("description", description);
        param.put("function", function);
        return new UploadFileTaskParam(url, param, new File(path));
    }

    /**
     * <p>Description: 压缩图片并上传，如果超过最大像素则压缩到最大像素，否则不压缩</p>
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Void doInBackground(List<UploadFileTaskParam>... ps) {
        List<UploadFileTaskParam> params = ps[0];
        for (int i = 0; i < params.size(); i++) {
            // Progress is (zero-based index, total) and is sent before each upload, so three items
            // give (0,3), (1,3) and (2,3), never (3,3).
            publishProgress(new Integer[]{i, params.size()});
            UploadFileTaskParam param = params.get(i);
            File file = param.getFile();
            int pixels = BitmapUtil.getImagePixels(file.getPath());
            if(pixels <= maxPixels){
                HttpNetClient.post(param.getUrl(), param.getRequestParams(), param.getFile());
                // 如果图片存储在临时照相目录则，删除它
                if(file.getPath().startsWith(Config.TEMP_PATH)){
                    file.delete();
                    Log.w("CHERRY", "删除拍照临时文件:" + file.getPath());
                }
            }else{
                try {
                    // 获得临时图片路径并压缩
                    File temp = BitmapUtil.resizeBitmapToTempFile(file.getPath(), maxPixels);
                    // 上传图片
                    HttpNetClient.post(param.getUrl(), param.getRequestParams(), temp);
                    // 删除临时文件
                    temp.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Upload results are not collected, so the task result is always null; an empty list
        // returns at once.
        return null;
    }

}
