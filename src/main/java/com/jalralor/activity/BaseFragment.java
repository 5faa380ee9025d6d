/*
 * Fragment counterpart of BaseActivity. onAttach records the host activity as mContext and reads
 * its density and width. onCreateView runs initViews, initEvents and init in that order and then
 * returns mView, which the subclass must have set first. onDestroy cancels every task registered
 * in mAsyncTasks. Loading-dialog calls are forwarded to the host when it is a BaseActivity, and
 * findViewById searches mView instead of the activity.
 */
package com.jalralor.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有Fragment的基类
 * 子类在onCreateView中设置mView, 再返回super.onCreateView
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Set by the one-argument constructor and again in onAttach. The framework recreates fragments
	 * through the no-argument constructor, so onAttach is the assignment to rely on.
	 */
	protected Context mContext;
	/**
	 * Must be assigned before super.onCreateView. Otherwise that method returns null, and
	 * findViewById throws a NullPointerException.
	 */
	protected View mView;
	protected float mDensity;
	protected int mScreenWidth;
	protected List<AsyncTask> mAsyncTasks = new ArrayList<AsyncTask>();

	public BaseFragment() {
	}

	public BaseFragment(Activity activity) {
		mContext = activity;
	}

	protected abstract void initViews();

	protected abstract void initEvents();

	protected abstract void init();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		mDensity = dm.density;
		mScreenWidth = dm.widthPixels;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters: initEvents can use the views found in initViews, and init runs last,
		// when both are ready.
		initViews();
		initEvents();
		init();
		return mView;
	}

	@Override
	public void onDestroy() {
		List<AsyncTask> tasks;
		// Same snapshot-then-cancel approach as BaseActivity.onDestroy, so the list is not
		// iterated while it changes.
		synchronized (mAsyncTasks) {
			tasks = new ArrayList<AsyncTask>(mAsyncTasks);
		}
		for (AsyncTask task : tasks) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Searches only the fragment's own layout, and works only once mView has been set.
	 */
	protected View findViewById(int id) {
		return mView.findViewById(id);
	}

	protected void showShortToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showLongToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	// 进度框由宿主Activity显示
	protected void showLoadingDialog(String msg) {
		showLoadingDialog(msg, true);
	}

	protected void showLoadingDialog(String msg, boolean cancelable) {
		// When the host is not a BaseActivity, nothing is shown and the call does nothing.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showLoadingDialog(msg, cancelable);
		}
	}

	protected void hideLoadingDialog() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).hideLoadingDialog();
		}
	}

	protected void logWarn(String msg) {
		Log.w(getClass().getSimpleName(), msg);
	}

	protected void startActivity(Class<?> cls) {
		startActivity(cls, null);
	}

	protected void startActivity(Class<?> cls, Bundle extras) {
		// The intent is built from mContext, so this needs onAttach to have run first.
		Intent intent = new Intent(mContext, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	// 经由Fragment.startActivityForResult, 结果回到本Fragment的onActivityResult
	protected void startActivityForResult(Class<?> cls, int requestCode, Bundle extras) {
		Intent intent = new Intent(mContext, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivityForResult(intent, requestCode);
	}
}
