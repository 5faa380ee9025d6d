/*
 * Downloads the response of a POST to url into the file at saveFileName, publishing cumulative
 * bytes and total length as progress. It returns an HttpResult whose text is empty on success or
 * holds a failure message. When useSession is set and a JSESSIONID is stored in Cherry's settings,
 * it is sent as a cookie. The status code stays 0 when no response status was read.
 */
package com.jalralor.asyncTask;

import android.os.AsyncTask;

import com.jalralor.Cherry;
import com.jalralor.net.HttpNetClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class HttpDownloadAsyncTask extends
				BaseAsyncTask<Void, Long, HttpAsyncTask.HttpResult> {

	private String url;
	private String saveFileName;
	private boolean useSession;
	public HttpDownloadAsyncTask(String url, String saveFileName, boolean useSession,
			List<AsyncTask> mAsyncTasks) {
		super(mAsyncTasks);
		this.url = url;
		this.saveFileName = saveFileName;
		this.useSession = useSession;
	}

	public HttpDownloadAsyncTask(String url, String saveFileName, boolean useSession) {
		this.url = url;
		this.saveFileName = saveFileName;
		this.useSession = useSession;
	}

	@Override
	protected HttpAsyncTask.HttpResult doInBackground(Void... params) {

		HttpAsyncTask.HttpResult result;
		String strResult = "";
		int statusCode = 0;

		// A null or empty URL returns status 0 with a message and never touches the network.
		if (url == null || url.isEmpty()) {
			result = new HttpAsyncTask.HttpResult(statusCode, "下载URL不能为空");
			return result;
		}
		
		HttpPost post = new HttpPost(url);

		if (useSession) {
			String jsessionId = Cherry.getSetting().getString("jsessionId", null);
			if (jsessionId != null) {
				post.setHeader("Cookie", "JSESSIONID=" + jsessionId);
			}
		}

		FileOutputStream fileOut = null;
		try {
			HttpClient httpClient = HttpNetClient.getHttpClient();
			HttpResponse httpResponse = httpClient.execute(post);
			statusCode = httpResponse.getStatusLine().getStatusCode();

			// Any status other than 200 writes no file and returns that status with the failure
			// message.
			if (statusCode != 200) {
				strResult = "访问服务器失败";
			} else {
				File f = new File(saveFileName);
				fileOut = new FileOutputStream(f);
				
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();

				// HttpEntity reports a negative length when the server gives none; it is published
				// as is.
				long size = entity.getContentLength();

				byte buff[] = new byte[2048];
				int count;
				long totalReaded = 0;
				while ((count = is.read(buff)) != -1) {
					fileOut.write(buff, 0, count);
					totalReaded += count;
					// For a 5000-byte body read in 2048-byte chunks, progress is published as
					// (2048, 5000), (4096, 5000), (5000, 5000).
					publishProgress(totalReaded, size);
				}
				fileOut.flush();
			}
		} catch (Exception e) {
			// An exception after the status was read keeps that status, so a 200 can come back
			// with the failure message.
			strResult = "访问服务器失败";
		} finally {
			// Aborting in finally releases the connection whether the download succeeded, failed
			// or threw.
			if (!post.isAborted()) {
				post.abort();
			}
			
			// Closes the file whether or not the copy finished; a close error is only printed.
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		result = new HttpAsyncTask.HttpResult(statusCode, strResult);
		return result;
	}

}
