/*
 * Loads an image into an ImageView from a file, a url or a resource. It checks ImageMemoryCache
 * and then ImageFileCache before it starts a LoadImageTask. A loader is built by a factory method,
 * configured through chained setters and then run with load(). The loader tags itself on the view,
 * which lets a later loader skip a repeated request, cancel a stale task and recover the view's
 * own scale type after placeholders have changed it. A url registered with addForceLoad is loaded
 * once past both caches, and if that load fails its cached copies are dropped.
 */
package com.jalralor.imageloader;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.jalralor.R;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader {
	/**
	 * Urls whose next load must bypass the caches; the map is synchronized, and load() consumes
	 * each entry.
	 */
	private static Map<String, Object> forceLoadMap = Collections
			.synchronizedMap(new HashMap<String, Object>());

	/**
	 * Roughly 500x500 pixels.
	 */
	private static final int DEFAULT_IMAGE_MAXPIXELS = 250 * 1000;

	public static final int SRC_FILE = 1;
	public static final int SRC_HTTP = 2;
	public static final int SRC_RESID = 3;

	private String url;
	private int source;
	private boolean useCache = true;

	/**
	 * While loading, -1 clears the view, a positive id shows that placeholder, and any other value
	 * leaves the current image.
	 */
	private int loadingImageResId = -1;
	private ScaleType loadingImageScaleType = ScaleType.FIT_XY;
	/**
	 * On failure a positive id is shown, 0 clears the view, and any other value, including the
	 * default -1, leaves whatever the loading step showed.
	 */
	private int failImageResId = -1;
	private ScaleType failImageScaleType = ScaleType.FIT_XY;
	private int maxPixels = DEFAULT_IMAGE_MAXPIXELS;

	private ImageView imageView;
	/**
	 * Scale type for the final bitmap, captured before any placeholder changes the view's own.
	 */
	private ScaleType imageViewScaleType;
	private LoadImageTask task;
	private List<AsyncTask> asyncTaskList;
	private ImageDisplayAnimator displayAnimator;
	private ImageLoaderListener loaderListener;

	/**
	 * 从网络加载图片
	 * 
	 * @param url
	 * @param imageView
	 * @return
	 */
	public static ImageLoader fromHttp(String url, ImageView imageView) {
		return new ImageLoader(ImageLoader.SRC_HTTP, url, imageView);
	}

	/**
	 * 从文件中加载
	 * 
	 * @param path
	 * @param imageView
	 * @return
	 */
	public static ImageLoader fromFile(String path, ImageView imageView) {
		return new ImageLoader(ImageLoader.SRC_FILE, path, imageView);
	}

	/**
	 * 从资源中加载
	 * 
	 * @param resId
	 * @param imageView
	 */
	public static ImageLoader fromRes(int resId, ImageView imageView) {
		// The resource id travels as its decimal string and is parsed back in load().
		return new ImageLoader(ImageLoader.SRC_RESID, "" + resId, imageView);
	}

	public ImageLoader(int source, String url, ImageView iv) {
		this.source = source;
		this.url = url;

		imageView = iv;
		if (imageView != null) {
			// When a previous loader is tagged on the view, its remembered scale type is reused,
			// since the view's current one may belong to a placeholder.
			Object obj = imageView.getTag(R.id.image_loader);
			if (obj != null) {
				ImageLoader oldLoader = (ImageLoader) obj;
				imageViewScaleType = oldLoader.getImageViewScaleType();
			} else
				imageViewScaleType = imageView.getScaleType();
		}
	}

	/**
	 * 是否已经加载过了
	 * 
	 * @return
	 */
	private boolean isAlreadyLoaded() {
		if (imageView != null) {
			Object obj = imageView.getTag(R.id.image_loader);

			if (obj != null) {
				ImageLoader oldLoader = (ImageLoader) obj;

				// Same source, url and pixel budget means this image is already shown or already
				// on its way. A differing request cancels the older loader's task before this one
				// takes its place.
				if (oldLoader.getSource() == this.getSource()
						&& oldLoader.getUrl().equals(this.getUrl())
						&& oldLoader.getMaxPixels() == this.getMaxPixels())
					return true;
				else {
					if (oldLoader.getTask() != null)
						oldLoader.task.cancel(true);
				}
			}
		}

		return false;
	}

	/**
	 * 清除缓存的loader对象
	 * 
	 * @param imageView
	 */
	public static void clearLoader(ImageView imageView) {
		if (imageView != null) {
			Object obj = imageView.getTag(R.id.image_loader);
			if (obj != null) {
				ImageLoader oldLoader = (ImageLoader) obj;

				if (oldLoader.getTask() != null)
					oldLoader.task.cancel(true);

				// Clearing the tag means the next loader finds no earlier request and no saved
				// scale type.
				imageView.setTag(R.id.image_loader, null);
			}
		}
	}

	/**
	 * 强制加载
	 * 
	 * @param url
	 */
	public static void addForceLoad(String url) {
		forceLoadMap.put(url, 1);
	}

	/**
	 * 取消强制加载
	 * 
	 * @param url
	 */
	public static void removeForceLoad(String url) {
		forceLoadMap.remove(url);
	}

	/**
	 * 执行加载图片的方法
	 */
	public void load() {
		if (!TextUtils.isEmpty(url)) {
			// The force flag is read and removed in one pass, so it affects only this single load.
			final boolean forceLoad = (forceLoadMap.containsKey(url));

			if (forceLoad)
				ImageLoader.removeForceLoad(url);

			// Loading goes ahead for a new request, a forced one or one with caching off;
			// otherwise the view keeps what the earlier loader set.
			if (!isAlreadyLoaded() || forceLoad || !useCache) {
				// This tag is what the next loader's constructor and isAlreadyLoaded compare
				// against.
				if (imageView != null)
					imageView.setTag(R.id.image_loader, this);
	
				if (source == SRC_RESID) {
					imageView.setImageResource(Integer.parseInt(url));
				} else {
					if (getLoadingImageResId() > 0) {
						imageView.setScaleType(getLoadingImageScaleType());
						imageView.setImageResource(getLoadingImageResId());
					} else if (getLoadingImageResId() == -1)
						imageView.setImageBitmap(null);
	
					// Memory is checked before the file cache, and a hit in either is shown at
					// once without starting a task.
					if (isUseCache() && !forceLoad) {
						Bitmap bitmap = ImageMemoryCache.getCache()
								.getBitmapFromCache(url, getMaxPixels());
						if (bitmap == null)
							bitmap = ImageFileCache.getCache().getImage(url,
									getMaxPixels());
	
						if (bitmap != null) {
							setBitmapToImageView(bitmap);
							return;
						}
					}
	
					task = new LoadImageTask(getAsyncTaskList()) {
						@Override
						protected void onPostExecute(Bitmap bitmap) {
							super.onPostExecute(bitmap);
							// Successful results enter the memory cache under this pixel budget. A
							// failed forced load also removes the url from both caches, so later
							// loads cannot find the old copy.
							if (bitmap != null)
								ImageMemoryCache.getCache().addBitmapToCache(
										url, bitmap, getMaxPixels());
							else if (forceLoad) {
								ImageFileCache.getCache().remove(url);
								ImageMemoryCache.getCache().remove(url);
							}
	
							setBitmapToImageView(bitmap);
						}
					};
					// The task receives the source, url, pixel budget and cache flag, and its
					// result comes back through the onPostExecute above.
					task.start(new LoadImageTask.LoadImageTaskParams(source, url, getMaxPixels(),
							isUseCache()));
				}
			}
		}
	}

	private void setBitmapToImageView(Bitmap bitmap) {
		if (bitmap != null) {
			// The saved scale type replaces any placeholder's one before the real bitmap goes in.
			imageView.setScaleType(imageViewScaleType);
			imageView.setImageBitmap(bitmap);
			// The listener is told only about successful loads.
			if (loaderListener != null)
				loaderListener.onLoadFinish(this, bitmap);
		} else {
			if (getFailImageResId() > 0) {
				imageView.setScaleType(getFailImageScaleType());
				imageView.setImageResource(getFailImageResId());
			} else if (getFailImageResId() == 0)
				imageView.setImageBitmap(null);
		}
		// The display animator plays after failures as well as after successes.
		playDisplayAnimator(imageView);
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public List<AsyncTask> getAsyncTaskList() {
		return asyncTaskList;
	}

	public ImageLoader setAsyncTaskList(List<AsyncTask> asyncTaskList) {
		this.asyncTaskList = asyncTaskList;
		return this;
	}

	public ScaleType getImageViewScaleType() {
		return imageViewScaleType;
	}

	public LoadImageTask getTask() {
		return task;
	}

	public void setTask(LoadImageTask task) {
		this.task = task;
	}

	public boolean isUseCache() {
		return useCache;
	}

	public ImageLoader setUseCache(boolean useCache) {
		this.useCache = useCache;
		return this;
	}

	public int getFailImageResId() {
		return failImageResId;
	}

	public ImageLoader setFailImageResId(int failImageResId) {
		this.failImageResId = failImageResId;
		return this;
	}

	public int getLoadingImageResId() {
		return loadingImageResId;
	}

	public ImageLoader setLoadingImageResId(int loadingImageResId) {
		this.loadingImageResId = loadingImageResId;
		return this;
	}

	public ScaleType getFailImageScaleType() {
		return failImageScaleType;
	}

	public ScaleType getLoadingImageScaleType() {
		return loadingImageScaleType;
	}

	public ImageLoader setFailImageScaleType(ScaleType failImageScaleType) {
		this.failImageScaleType = failImageScaleType;
		return this;
	}

	public ImageLoader setLoadingImageScaleType(ScaleType loadingImageScaleType) {
		this.loadingImageScaleType = loadingImageScaleType;
		return this;
	}

	public int getMaxPixels() {
		return maxPixels;
	}

	public ImageLoader setMaxPixels(int maxPixels) {
		this.maxPixels = maxPixels;
		return this;
	}

	/**
	 * 支持动画
	 * 
	 * @param listener
	 * @return
	 */
	public ImageLoader setDisplayAnimator(ImageDisplayAnimator listener) {
		this.displayAnimator = listener;
		return this;
	}

	/**
	 * 播放显示动画
	 * 
	 * @param view
	 */
	public void playDisplayAnimator(View view) {
		if (displayAnimator != null) {
			displayAnimator.play(view);
		}
	}

	public ImageLoaderListener getLoaderListener() {
		return loaderListener;
	}

	public ImageLoader setLoaderListener(ImageLoaderListener loaderListener) {
		this.loaderListener = loaderListener;
		return this;
	}

	public interface ImageDisplayAnimator {
		public void play(View view);
	}

	/**
	 * Sets alpha to 0, then fades to fully opaque over 300 ms.
	 */
	public static final ImageDisplayAnimator fadeInDisplayAnimator = new ImageDisplayAnimator() {
		@Override
		public void play(View view) {
			ViewHelper.setAlpha(view, 0);
			ViewPropertyAnimator.animate(view).alpha(1).setDuration(300)
					.start();
		}
	};

	/**
	 * Starts at 90 percent size and grows both axes back to full size over 300 ms.
	 */
	public static final ImageDisplayAnimator scaleDisplayAnimator = new ImageDisplayAnimator() {
		@Override
		public void play(View view) {

			ViewHelper.setScaleX(view, 0.9f);
			ViewHelper.setScaleY(view, 0.9f);
			ViewPropertyAnimator.animate(view).scaleX(1).setDuration(300)
					.start();
			ViewPropertyAnimator.animate(view).scaleY(1).setDuration(300)
					.start();
		}
	};

	public interface ImageLoaderListener {
		public void onLoadFinish(ImageLoader loader, Bitmap bitmap);
	}
}
