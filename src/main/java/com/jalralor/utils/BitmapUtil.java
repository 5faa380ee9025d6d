/*
 * Reads image dimensions and decodes image files downsampled to stay near a pixel budget, then can
 * re-encode the result to a given or temporary file. Both file-writing methods call
 * resizeBitmapWithPixels and return the source file whenever decoding or writing fails, so callers
 * always get a File back.
 */
package com.jalralor.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.jalralor.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class BitmapUtil {
	
	public static int[] getImageWidthAndHeight(String fileName){
		int[] ret = null;
		try {
			Options options = new Options();
			FileInputStream fis= new FileInputStream(new File(fileName));
			// Bounds-only decoding reads the header and fills outWidth and outHeight without
			// allocating pixels; any exception yields null instead of an array.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, options);
			ret = new int[]{options.outWidth,options.outHeight};
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		
		return ret;
	}
	

	public static Bitmap resizeBitmapWithPixels(String fileName, int pixels){
		 Bitmap ret = null;
	 
		try {
			int scale = 1; //默认缩放比例
			Options options = new Options();
			if (pixels > 0) {
				FileInputStream fis= new FileInputStream(new File(fileName));
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fis, null, options);
			
				fis.close();
				// Grows the sample factor until the integer-divided dimensions fit the budget;
				// e.g. 4000x3000 with pixels 1000000 tries 12M, 3M and 1.33M, then stops at scale
				// 4 (1000x750). With pixels of zero or less the image decodes at full size.
				while ((options.outWidth / scale) * (options.outHeight / scale) > pixels) {
					scale += 1;
				}
			}
			
			// The decoder treats inSampleSize as a hint and may round it down to a power of two,
			// so the decoded size can be larger than the loop computed.
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
		
			// A fresh stream is opened because the bounds pass consumed the first one.
			FileInputStream fisResize= new FileInputStream(new File(fileName));
			ret = BitmapFactory.decodeStream(fisResize, null, options);
			fisResize.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		
		return ret;
	}
	
	//文件路径+文件名
	public static File resizeBitmapToFile(String orgFileName, String destFileName, int pixels){
		Bitmap bitmap = resizeBitmapWithPixels(orgFileName, pixels);
		
		if (bitmap != null) {
			try {
				String fe = CherryUtils.getFileExt(orgFileName).toLowerCase();
				FileOutputStream fos = new FileOutputStream(destFileName);
				// Only a lower-cased extension equal to ".png" keeps PNG; every other extension is
				// written as JPEG at quality 90.
				CompressFormat type = CompressFormat.JPEG;
                if(".png".equals(fe)){
                	type = CompressFormat.PNG;
                }
				bitmap.compress(type, 90, fos);
				fos.flush();
				fos.close();
				return  new File(destFileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Reached when decoding returned null or writing failed; the original path comes back
		// unchanged.
		return  new File(orgFileName);
	}
	
	public static File resizeBitmapToTempFile(String orgFileName, int pixels){
		Bitmap bitmap = resizeBitmapWithPixels(orgFileName, pixels);
		
		if (bitmap != null) {
			try {
				String fe = CherryUtils.getFileExt(orgFileName).toLowerCase();
				
				// The name is the temp directory, a random UUID and the source extension appended
				// unchanged.
				String destFileName = Config.TEMP_PATH + UUID.randomUUID().toString() + fe;
				FileOutputStream fos = new FileOutputStream(destFileName);
				CompressFormat type = CompressFormat.JPEG;
                if(".png".equals(fe)){
                	type = CompressFormat.PNG;
                }
				bitmap.compress(type, 90, fos);
				fos.flush();
				fos.close();
				return  new File(destFileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return  new File(orgFileName);
	}
	
	public static int getImagePixels(String fileName){
		Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		// Width times height from a bounds-only decode, with no exception handling here.
		return options.outWidth * options.outHeight;
	}
	
	
}
