/*
 * A two-level memory cache of bitmaps keyed by url, where each url holds a map from pixel budget
 * to bitmap. An LruCache limited to an eighth of the heap holds strong references. Any entry it
 * drops or replaces is moved into an access-ordered map of at most 15 soft references, and a hit
 * in that soft level is promoted back into the LruCache.
 */
package com.jalralor.imageloader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内存缓存
 */
public class ImageMemoryCache {
	private static final int SOFT_CACHE_SIZE = 15; // 软引用缓存容量

	private static ImageMemoryCache cache;

	private static LruCache<String, Map<Integer, Bitmap>> mLruCache;

	private static LinkedHashMap<String, SoftReference<Map<Integer, Bitmap>>> mSoftCache;

	private ImageMemoryCache() {
		int maxMemory = (int) Runtime.getRuntime().maxMemory(); // 获取最大的运行内存
		// For example, a 64 MB maximum heap gives an 8 MB budget, measured in bytes by sizeOf.
		int cacheSize = maxMemory / 8; // 给过度内存一个缓存大小
		mLruCache = new LruCache<String, Map<Integer, Bitmap>>(cacheSize) {
			@Override
			protected int sizeOf(String key, Map<Integer, Bitmap> value) { // 必须重写此方法，来测量Bitmap的大小
				int size = 0;
				if (value != null)
					for (Integer k : value.keySet()) {
						Bitmap bitmap = value.get(k);
						// Bytes per row times rows, summed over every pixel budget stored for the
						// url.
						size += bitmap.getRowBytes() * bitmap.getHeight();
					}
				return size;
			}

			// LruCache runs this on explicit remove and when a put replaces an existing url, not
			// only on eviction.
			@Override
			protected void entryRemoved(boolean evicted, String key,
					Map<Integer, Bitmap> oldValue, Map<Integer, Bitmap> newValue) {
				// 硬引用缓存区满，将一个最不经常使用的oldvalue推入到软引用缓存区
				if (oldValue != null)
					mSoftCache.put(key, new SoftReference<Map<Integer, Bitmap>>(
							oldValue));
			}
		};

		mSoftCache = new LinkedHashMap<String, SoftReference<Map<Integer, Bitmap>>>(
				SOFT_CACHE_SIZE, 0.75f, true) {
			private static final long serialVersionUID = 6040103833179403725L;

			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, SoftReference<Map<Integer, Bitmap>>> eldest) {
				// Once a 16th entry is added, the least recently read one is dropped.
				if (size() > SOFT_CACHE_SIZE) {
					return true;
				}
				return false;
			}
		};
	}

	public static ImageMemoryCache getCache() {
		if (cache == null)
			cache = new ImageMemoryCache();

		return cache;
	}

	/**
	 * 从缓存中获取图片
	 * 
	 * @param url
	 * @param maxPixels
	 */
	public Bitmap getBitmapFromCache(String url, Integer maxPixels) {
		Bitmap bitmap = null;

		if (url != null && !url.isEmpty()) {

			synchronized (mLruCache) {
				Map<Integer, Bitmap> map = mLruCache.get(url);
				// Only the exact pixel budget counts as a hit; the same url stored under another
				// budget misses.
				if (map != null && map.containsKey(maxPixels)) {
					bitmap = map.get(maxPixels);
					mLruCache.remove(url); // 重新放入，标记为最近使用
					// Because remove runs entryRemoved, a copy of this map is also left in the
					// soft cache.
					mLruCache.put(url, map);
					return bitmap;
				}
			}

			// 如果硬引用缓存中找到了就直接返加，否则从软引用缓存中找
			synchronized (mSoftCache) {
				SoftReference<Map<Integer, Bitmap>> bitmapReference = mSoftCache
						.get(url);
				if (bitmapReference != null) {
					Map<Integer, Bitmap> map = bitmapReference.get();
					if (map != null && map.containsKey(maxPixels)) {
						bitmap = map.get(maxPixels);
						if (bitmap != null) {
							// 将找到的值移动到硬引用缓存中
							mLruCache.put(url, map);
							// 从软引用缓存中删除这个URL的key信息
							mSoftCache.remove(url);
							return bitmap;
						} else
							// 软引用缓存中也无此Bitmap，删除此缓存项
							map.remove(maxPixels);
					} else if (map == null) {
						// A cleared reference means the maps were reclaimed, so the url's entry is
						// dropped.
						mSoftCache.remove(url);
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * 从缓存中移除图片
	 */
	public void remove(String url) {
		// The LRU removal comes first because it pushes the entry into the soft cache through
		// entryRemoved; removing from the soft cache afterwards discards that copy too.
		synchronized (mLruCache) {
			mLruCache.remove(url);
		}
		synchronized (mSoftCache) {
			mSoftCache.remove(url);
		}
	}

	/**
	 * 向缓存添加图片
	 * 
	 * @param url
	 * @param bitmap
	 * @param maxPixels
	 */
	@SuppressLint("UseSparseArrays")
	public void addBitmapToCache(String url, Bitmap bitmap, Integer maxPixels) {
		if (bitmap != null) {
			// A new single-entry map replaces the url's previous one, so any other budgets for
			// that url move to the soft cache.
			Map<Integer, Bitmap> map = new HashMap<Integer, Bitmap>();
			map.put(maxPixels, bitmap);

			synchronized (mLruCache) {
				mLruCache.put(url, map);
			}
		}
	}

	/**
	 * 清除缓存
	 */
	public void clearCache() {
		// Only the soft level is emptied; the LruCache keeps its entries.
		mSoftCache.clear();
	}
}
