/*
 * Keeps downloaded images as files in one directory and decodes them back, downsampled to a pixel
 * budget. Each file's name is built from the url and a fixed suffix. The singleton prunes the
 * directory once, when it is first created: if the cache files exceed 10 MB or external storage
 * has 10 MB or less free, the least recently touched files are deleted. getImage refreshes a
 * file's modification time on each hit, and that time is the recency that pruning sorts by.
 */
package com.jalralor.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.jalralor.config.Config;
import com.jalralor.utils.CherryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

public class ImageFileCache {
	/**
	 * Limit on the total size of cache files, in megabytes.
	 */
	private static final int CACHE_SIZE = 10;
	/**
	 * Free external space, in megabytes, below which pruning runs.
	 */
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;

	private static ImageFileCache cache;
	private static final String CACHDIR = Config.DATA_PATH
			+ "ImgCach/";
	/**
	 * Suffix that marks cache files; only files whose names contain it are counted and deleted.
	 */
	private static final String WHOLESALE_CONV = ".cach";
	private final static int MB = 1024 * 1024;

	private ImageFileCache() {
		removeCache(getDirectory());
	}

	public static ImageFileCache getCache() {
		if (cache == null)
			cache = new ImageFileCache();
		return cache;
	}

	public Bitmap getImage(String url, Integer maxPixels) {
		String filename = getDirectory() + convertUrlToFileName(url);
		File file = new File(filename);

		if (file.exists()) {
			Bitmap bmp = getFileImageBitmap(filename, maxPixels);
			// A file that exists but cannot be decoded is deleted, so the next request has to
			// fetch the image again.
			if (bmp != null) {
				updateFileTime(filename);
				return bmp;
			} else
				file.delete();
		}

		return null;
	}

	@SuppressWarnings("resource")
	private static Bitmap getFileImageBitmap(String path, int maxPixels) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(new File(path));

			int r = 1;
			BitmapFactory.Options options = new BitmapFactory.Options();

			// Example: a 2000x1500 image with a budget of 250000 tries r=2 (750000) and r=3
			// (666*500=333000), then stops at r=4 (500*375=187500). A budget of 0 or less decodes
			// at full size.
			if (maxPixels > 0) {
				options.inJustDecodeBounds = true;
				// This first pass reads only the dimensions and consumes the stream, which is why
				// the decode below opens a new one.
				BitmapFactory.decodeStream(fis, null, options);

				// 最复合期望的大小
				while (((options.outWidth / r) * (options.outHeight / r)) > maxPixels) {
					r++;
				}
			}

			options.inSampleSize = r;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(new FileInputStream(new File(
					path)), null, options);
		} catch (Exception e) {
			Log.e("IMAGEFILECACHE", "从图片文件获取图片失败");
		}

		return bitmap;
	}

	public void remove(String url) {
		String filename = getDirectory() + convertUrlToFileName(url);
		File file = new File(filename);

		if (file.exists()) {
			file.delete();
		}
	}

	public String saveInputStream(InputStream is, String url)
			throws Exception {
		File dir = new File(getDirectory());
		if (!dir.exists())
			dir.mkdirs();

		String filename = getDirectory() + convertUrlToFileName(url);
		FileOutputStream fos = new FileOutputStream(filename);
		byte[] tmp = new byte[2048];
		int i;
		// Copied in 2 KB chunks; the input stream is read to its end but left open for the caller.
		while ((i = is.read(tmp)) != -1) {
			fos.write(tmp, 0, i);
		}
		fos.flush();
		fos.close();

		return filename;
	}

	private boolean removeCache(String dirPath) {
		boolean result = true;

		File dir = new File(dirPath);
		File[] files = dir.listFiles();

		// A missing directory lists as null, which leaves the result true and prunes nothing.
		if (files != null) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				int dirSize = 0;
				int i = 0;

				for (i = 0; i < files.length; i++) {
					if (files[i].getName().contains(WHOLESALE_CONV)) {
						dirSize += files[i].length();
					}
				}

				if (dirSize > CACHE_SIZE * MB
						|| FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
					// Deletes 40 percent of the listed files plus one, oldest first; for example 9
					// of 20. The count includes non-cache files, but only cache files are removed.
					int removeFactor = (int) ((0.4 * files.length) + 1);

					Arrays.sort(files, new FileLastModifSort());

					for (i = 0; i < removeFactor && i < files.length; i++) {
						if (files[i].getName().contains(WHOLESALE_CONV)) {
							files[i].delete();
						}
					}
				}

				// False means 10 MB or less is still free after pruning; the constructor ignores
				// this result.
				if (freeSpaceOnSd() <= CACHE_SIZE) {
					result = false;
				}

			} else
				result = false;
		}

		return result;
	}

	public void updateFileTime(String path) {
		File file = new File(path);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}

	private int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Available blocks times block size, converted to whole megabytes.
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
				.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	private String convertUrlToFileName(String url) {
		return CherryUtils.stringToMD5(url) + WHOLESALE_CONV;
	}

	private String getDirectory() {
		return CACHDIR;
	}

	private class FileLastModifSort implements Comparator<File> {
		public int compare(File arg0, File arg1) {
			// Sorts in ascending order of modification time, so the oldest files come first.
			if (arg0.lastModified() > arg1.lastModified()) {
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

}
