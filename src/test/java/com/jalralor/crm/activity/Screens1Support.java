package com.jalralor.crm.activity;

import android.content.Intent;
import android.graphics.Bitmap;

import com.jalralor.utils.BucketHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Photos for the catalogue, staff, activity and profile screen tests (login, calls and waiting are Screens2Support's). */
final class Screens1Support {
	private Screens1Support() {
	}

	/** Writes a small PNG at the path, as the camera, the cropper or the gallery leave one. */
	static String png(String path) throws IOException {
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return path;
	}

	/** SelectImage's answer for the picked files. */
	static Intent picked(String... paths) {
		ArrayList<BucketHelper.ImageItem> images = new ArrayList<BucketHelper.ImageItem>();
		for (String path : paths) {
			BucketHelper.ImageItem ii = new BucketHelper.ImageItem();
			ii.imageId = path;
			ii.imagePath = path;
			images.add(ii);
		}
		return new Intent().putExtra("images", images);
	}
}
