/*
 * Base class for the app's screens. onCreate caches screen density, width and a LayoutInflater,
 * copies the density into Config.screenDensity, and enables the action bar's up arrow, which then
 * closes the screen through defaultFinish. onResume checks a shared restart flag in Config and,
 * when it is set, relaunches MainActivity as a fresh task. Subclasses register their AsyncTasks in
 * mAsyncTasks so that onDestroy can cancel them all and close the one loading dialog, which is
 * created on first use. The remaining methods wrap toasts, logging, activity starts and alerts,
 * and isRequestDataFaild gives network callbacks a single failure check.
 */
package com.jalralor.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.crm.activity.MainActivity;
import com.jalralor.dialog.LoadingDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 所有Activity的基类
 * 子类自己调用setContentView、initViews和initEvents
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Computed from the runtime class, so each subclass logs under its own simple name, e.g.
	 * "SelectImage" rather than "BaseActivity".
	 */
	protected String TAG = getClass().getSimpleName();
	// 本界面启动的异步任务, 销毁时取消
	protected List<AsyncTask> mAsyncTasks = new ArrayList<AsyncTask>();
	/**
	 * Density and width stay at zero until super.onCreate has run, so subclasses must read them
	 * only after that call.
	 */
	protected float mDensity;
	protected int mScreenWidth;
	protected LayoutInflater mInflater;

	/**
	 * Created by the first showLoadingDialog and reused after that; hideLoadingDialog and
	 * setLoadingDialogMessage accept it still being null.
	 */
	private LoadingDialog mLoadingDialog;

	protected abstract void initViews();

	protected abstract void initEvents();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mDensity = dm.density;
		mScreenWidth = dm.widthPixels;
		// Written on every onCreate, so the static holds the density seen by the most recently
		// created screen.
		Config.screenDensity = mDensity;
		mInflater = LayoutInflater.from(this);
		// getActionBar returns null for themes without an action bar, hence the check.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 员工已离职等情况, 重新进入主界面
		if (Config.isNeedRestart()) {
			// Cleared before starting MainActivity so the next screen's onResume does not relaunch
			// it again.
			Config.setNeedRestart(false);
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TASK together with NEW_TASK removes every activity in the task, this one
			// included, leaving MainActivity as the only screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate arrives as android.R.id.home; a subclass that overrides
		// defaultFinish changes what it does.
		if (item.getItemId() == android.R.id.home) {
			defaultFinish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		List<AsyncTask> tasks;
		// Cancelling works on a copy taken under the list's lock, so the loop never iterates
		// mAsyncTasks while other code holding the same lock changes it.
		synchronized (mAsyncTasks) {
			tasks = new ArrayList<AsyncTask>(mAsyncTasks);
		}
		for (AsyncTask task : tasks) {
			// cancel(true) also interrupts a task whose background work is already running.
			task.cancel(true);
		}
		// The dialog is closed before the window goes away.
		hideLoadingDialog();
		super.onDestroy();
	}

	public static void showShortToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showShortToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showShortToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void showLoadingDialog(String msg) {
		showLoadingDialog(msg, true);
	}

	protected void showLoadingDialog(String msg, boolean cancelable) {
		// A finishing activity gets no dialog, because its window is being torn down.
		if (isFinishing()) {
			return;
		}
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this);
		}
		mLoadingDialog.setMessage(msg);
		mLoadingDialog.setCancelable(cancelable);
		// A repeat call while the dialog is showing only updates the message and the cancelable
		// flag, so one dialog serves consecutive requests.
		if (!mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	protected void setLoadingDialogMessage(String msg) {
		if (mLoadingDialog != null) {
			mLoadingDialog.setMessage(msg);
		}
	}

	// 未显示或界面已销毁时也可调用
	protected void hideLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	protected void logInfo(String msg) {
		Log.i(TAG, msg);
	}

	protected void logWarn(String msg) {
		Log.w(TAG, msg);
	}

	protected void logError(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * Every close path in this class goes through here, so a subclass can override it to run work
	 * before the screen finishes.
	 */
	protected void defaultFinish() {
		finish();
	}

	protected void startActivity(Class<?> cls) {
		startActivity(cls, null);
	}

	/**
	 * When extras is null, the intent is sent without any extras.
	 */
	protected void startActivity(Class<?> cls, Bundle extras) {
		Intent intent = new Intent(this, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	protected void startActivityForResult(Class<?> cls, int requestCode, Bundle extras) {
		Intent intent = new Intent(this, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Either listener may be null, in which case that button just closes the dialog; the dialog
	 * that is returned is already showing.
	 */
	protected AlertDialog showAlertDialog(String title, String message, String positiveText,
			DialogInterface.OnClickListener onPositive, String negativeText,
			DialogInterface.OnClickListener onNegative) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, onPositive)
				.setNegativeButton(negativeText, onNegative).show();
	}

	/**
	 * 请求失败(无结果、状态码不是200或无数据)时关闭进度框并提示, 返回true
	 */
	protected boolean isRequestDataFaild(HttpAsyncTask.HttpResult result) {
		// Only a null body counts as missing data, so an empty string with status 200 passes. On a
		// true result the caller should return at once, because the dialog is already hidden and
		// the toast already shown.
		if (result == null || result.getStatusCode() != HttpURLConnection.HTTP_OK
				|| result.getData() == null) {
			hideLoadingDialog();
			showShortToast("请求数据失败,请稍后再试");
			return true;
		}
		return false;
	}
}
