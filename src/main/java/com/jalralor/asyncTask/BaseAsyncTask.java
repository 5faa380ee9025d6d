/*
 * Optionally adds itself to a caller-supplied task list at construction and removes itself in
 * onPostExecute or onCancelled. The list's owner therefore holds the tasks that have not yet
 * finished. Every access to the list is synchronized on the list object itself.
 */
package com.jalralor.asyncTask;

import android.os.AsyncTask;

import java.util.List;

/**
 * 基础异步对象
 * <p/>
 *
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	private List<AsyncTask> mTaskList;

	public BaseAsyncTask() {
	}

	public BaseAsyncTask(List<AsyncTask> mAsyncTasks) {
		mTaskList = mAsyncTasks;
		if (mTaskList != null) {
			// Locks the same object used on removal, so adds and removes from different threads do
			// not interleave.
			synchronized (mTaskList) {
				mAsyncTasks.add(this);
			}
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if (mTaskList != null) {
			synchronized (mTaskList) {
				mTaskList.remove(this);
			}
		}
	}

    /**
     * A cancelled task gets onCancelled instead of onPostExecute, so removal is repeated here.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mTaskList != null) {
            synchronized (mTaskList) {
                mTaskList.remove(this);
            }
        }
    }

    /**
     * Uses the shared thread pool instead of plain execute(), so tasks can run in parallel.
     */
    public AsyncTask<Params, Progress, Result> start(Params... params) {
		return this.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

}
