/*
 * Announces a new app version described by a JSON object and can download and install it. The
 * constructor fills the labels from the JSON and shows the dialog. The update button toggles
 * between starting an HttpDownloadAsyncTask into a fixed temp path and cancelling it. When the
 * download finishes, the system installer opens the APK only if its package name and signatures
 * match the running app. The no-remind button instead stores this version code in settings.
 */
package com.jalralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalralor.Cherry;
import com.jalralor.R;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.HttpDownloadAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.utils.UtilsDate;

import java.io.File;
import java.util.Arrays;

public class UpdateDialog extends Dialog implements View.OnClickListener{

	private Context context;
	private TextView tvVersionName;
	private TextView tvTime;
	private TextView tvDescription;
	private Button btnUpdate;
	private Button btnNextTime;
	private Button btnNoRemind;
	private ProgressBar pb;

	private int versionCode;
	private String url;
	/**
	 * Fixed path, so each download overwrites the last one; installApk reads it and a cancel
	 * deletes it.
	 */
	private String saveFileName = Config.TEMP_PATH + "JalraLor.apk";
	/**
	 * Tracks whether the update button currently means start or cancel.
	 */
	private boolean isDownloading = false;

	private HttpDownloadAsyncTask task;
	
	public UpdateDialog(Context context, JSONObject appVersion, boolean isAutoUpdate)
	{
		super(context);

		setTitle("发现新版本可以更新");
		setContentView(R.layout.dialog_app_update);

		this.context = context;
		tvVersionName = (TextView)findViewById(R.id.version_name);
		tvTime = (TextView)findViewById(R.id.time);
		tvDescription = (TextView)findViewById(R.id.description);
		btnUpdate = (Button)findViewById(R.id.btn_update);
		btnNextTime = (Button)findViewById(R.id.btn_next_time);
		btnNoRemind = (Button)findViewById(R.id.btn_no_remind);
		// Only automatic checks offer to ignore this version; manual checks hide that choice.
		if(!isAutoUpdate) {
			btnNoRemind.setVisibility(View.GONE);
		}
		
		pb = (ProgressBar)findViewById(R.id.progressbar);

		tvVersionName.setText(appVersion.getString("versionName"));
		tvTime.setText(UtilsDate.getString(appVersion.getDate("createTime"), "yyyy-MM-dd"));
		tvDescription.setText(appVersion.getString("description"));
		// Kept so the no-remind button can store it under ignore_version.
		versionCode = appVersion.getIntValue("versionCode");

		btnUpdate.setOnClickListener(this);
		btnNextTime.setOnClickListener(this);
		btnNoRemind.setOnClickListener(this);

		url = appVersion.getString("url");
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		this.show();
	}

	@Override
	public void onClick(View v) {
		if(v == btnNextTime) {
			dismiss();
		}
		else if(v == btnNoRemind) {
			Cherry.setSetting("ignore_version", versionCode);
			dismiss();
		}
		else if(v == btnUpdate) {
			if(!isDownloading)
			{
				// The other choices are disabled during a download, so only cancel remains.
				btnNextTime.setEnabled(false);
				btnNoRemind.setEnabled(false);

				isDownloading = true;
				((View)pb.getParent()).setVisibility(View.VISIBLE);
				btnUpdate.setText("取消更新");
				downloadApk();
			}
			else
			{
				isDownloading = false;
				if(task != null && !task.isCancelled())
					task.cancel(true);
				dismiss();
			}
		}
	}

	private void downloadApk()
	{
		task = new HttpDownloadAsyncTask(url, saveFileName, false){

			@Override
			protected void onPostExecute(HttpAsyncTask.HttpResult result) {
				super.onPostExecute(result);
				installApk();
				dismiss();
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				
				//取消下载，删除文件
				File f = new File(saveFileName);
				if(f.exists()) {
					f.delete();
				}
			}
			
			@Override
			protected void onProgressUpdate(Long... values) {
				long current = values[0];
				long size = values[1];
				// values[0] is bytes received and values[1] the total; both are shown in kilobytes
				// so they fit an int, e.g. a 52,428,800-byte file gives a max of 51,200.
				pb.setMax((int)(size / 1024));
				pb.setProgress((int)(current / 1024));
			}
		};

		// Runs on the shared thread pool so it does not wait behind other AsyncTasks on the serial
		// executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void installApk()
	{
		File apkfile = new File(saveFileName);
		// The file must exist and pass the signature check; otherwise nothing is installed, and
		// the dialog still closes from onPostExecute.
		if (apkfile.exists() && isSignedLikeThisApp(apkfile)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	private boolean isSignedLikeThisApp(File apkfile)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
		// Rejects archives that can't be parsed, carry no signatures, or belong to another
		// package.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element and in order, so both
			// the signers and their order must match.
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
