/*
 * Loads a bitmap in the background, either from a local file or from an HTTP URL, and can shrink
 * it so its decoded size stays at or below a pixel limit. doInBackground picks the path from the
 * params' source code; a download is first written through ImageFileCache to a file, and that file
 * is then decoded by the same routine as a local file. Any failure is logged and turns into a null
 * bitmap. HTTP requests go through the shared HttpNetClient client and carry the stored JSESSIONID
 * cookie.
 */
package com.jalralor.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.jalralor.Cherry;
import com.jalralor.asyncTask.BaseAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.net.HttpNetClient;
import com.jalralor.utils.CherryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 图片加载异步任务
 */
public class LoadImageTask extends BaseAsyncTask<LoadImageTask.LoadImageTaskParams, Integer, Bitmap> {

	private static final String TAG = "LOADIMAGETASK";

	public LoadImageTask() {
		super();
	}
	
	public LoadImageTask(List<AsyncTask> tasks) {
		super(tasks);
	}

	@Override
	protected Bitmap doInBackground(LoadImageTaskParams... taskParams) {
		Log.w(TAG, "++++++++++++++++++++++++++++++++++++" + taskParams[0].toString());
		// Only the first params object is used; any further arguments are ignored.
		LoadImageTaskParams params = taskParams[0];
		
		try {
			// Source 1 means a local file path and source 2 an HTTP URL; any other value, or any
			// exception, makes the result null.
			if (params.getSource() == 1) {
				return getFileImageBitmap(params.getPath(), params.getMaxPixels());
			} else if (params.getSource() == 2) {
				return getHttpImageBitmap(params.getPath(), params.getMaxPixels(), params.isUseCache());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Decodes in two passes: a bounds-only pass picks the sample size, then a second pass decodes
	 * the pixels with it; a maxPixels of zero or less skips the first pass and decodes at full
	 * size.
	 */
	private static Bitmap getFileImageBitmap(String path, int maxPixels) throws Exception {
		FileInputStream instream = new FileInputStream(new File(path));
		
		BitmapFactory.Options options = new BitmapFactory.Options();

		int sampleSize = 1;

		// 计算缩放比例
		if (maxPixels > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(instream, null, options);
			// Raises the divisor until the reduced size fits, using integer division: a 4000x3000
			// image with maxPixels 3,000,000 gives 12,000,000 at 1 and 2000*1500 = 3,000,000 at 2,
			// so the sample size becomes 2.
			while (options.outWidth / sampleSize
					* (options.outHeight / sampleSize) > maxPixels) {
				sampleSize++;
			}
		}

		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;

		// The bounds pass has already read from the stream, so the file is opened again to decode
		// from its start.
		instream.close();
		instream = new FileInputStream(new File(path));
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(instream, null, options);
		} finally {
			instream.close();
		}

		return bitmap;
	}

	/**
	 * Returns null for a null or empty URL, a non-200 status or any error; on success the body is
	 * cached to a file and decoded with the same downsampling as a local file.
	 */
	private static Bitmap getHttpImageBitmap(String url, int maxPixels, boolean useCache) {
		Bitmap bitmap = null;
		if (url != null && !url.isEmpty()) {
			
			HttpGet httpRequest = new HttpGet(url);
			
			// Reuses the session id stored by HttpNetClient.saveSessionId, so images behind a
			// login are fetched in the same server session.
			String jsessionId = Cherry.getSetting().getString("jsessionId",
					null);

			if (jsessionId != null) {
				httpRequest.setHeader("Cookie", "JSESSIONID=" + jsessionId);
			}
			
			try {
				HttpClient client = HttpNetClient.getHttpClient();
				HttpResponse response = client.execute(httpRequest);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instream = null;
						try {
							instream = entity.getContent();

							// 保存到缓存文件
							String tempPath = ImageFileCache.getCache().saveInputStream(instream, url);
							bitmap = getFileImageBitmap(tempPath, maxPixels);
							
						} finally {
							// Closing the stream and consuming the entity lets the shared
							// connection manager reuse the connection, even when caching or
							// decoding throws.
							if (instream != null) {
								instream.close();
							}
							// 释放连接
							entity.consumeContent();
						}
					}
				}else {
					Log.w(TAG, "无法从http获取图片，状态码:" + statusCode + ",url:" + url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 释放连接
			httpRequest.abort();
		}
		return bitmap;
	}

	/**
	 * Copies the stream in 2048-byte chunks to TEMP_PATH plus the MD5 of the URL, so the same URL
	 * always overwrites the same file; the input stream is left open for the caller to close.
	 */
	public static String saveInputStreamToTempFile(InputStream is, String url) throws Exception {
		String filename = Config.TEMP_PATH + CherryUtils.stringToMD5(url);
		FileOutputStream fos = new FileOutputStream(filename);
		int i;
		byte[] tmp = new byte[2048];
		
		// 保存图片
		while((i = is.read(tmp)) != -1){
			fos.write(tmp, 0, i);
		}
		fos.flush();
		fos.close();
		return filename;
	}
	
	/**
	 * Holds the values doInBackground reads for a single load.
	 */
	public static class LoadImageTaskParams{
		
		private String path;
		
		/**
		 * Zero, the default, turns off downsampling.
		 */
		private int maxPixels = 0;
		
		/**
		 * 1 selects a file path and 2 an HTTP URL.
		 */
		private int source;
		
		private boolean useCache;

		public LoadImageTaskParams(int source, String path, int maxPixels, boolean useCache) {
			setSource(source);
			this.path = path;
			this.maxPixels = maxPixels;
			this.useCache = useCache;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public int getMaxPixels() {
			return maxPixels;
		}

		public void setMaxPixels(int maxPixels) {
			this.maxPixels = maxPixels;
		}

		public int getSource() {
			return source;
		}

		public void setSource(int source) {
			this.source = source;
		}

		public boolean isUseCache() {
			return useCache;
		}

		public void setUseCache(boolean useCache) {
			this.useCache = useCache;
		}

	}
}
