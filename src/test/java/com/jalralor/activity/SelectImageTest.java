/*
 * Tests SelectImage against a fake media store registered under MediaStore.AUTHORITY.
 * MediaProvider builds its rows from static fields the test sets: dir for file paths, and taken to
 * add a fourth photo. The test picks images up to maxSelect, confirms, and reads the serialized
 * result. It then adds a photo and builds a second activity to see the longer list.
 */
package com.jalralor.activity;

import static com.jalralor.AppSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.widget.GridView;

import com.jalralor.R;
import com.jalralor.utils.BucketHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SelectImageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Static because Robolectric creates MediaProvider from its class, so the provider can only
	 * read values the test stores here before the activity queries.
	 */
	private static String dir;
	private static boolean taken;

	/** The device's media store, holding three photos in two albums, and a fourth once taken. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Only the external images URI gets rows; any other query gets null.
			if (!uri.equals(Media.EXTERNAL_CONTENT_URI)) {
				return null;
			}
			MatrixCursor c = new MatrixCursor(projection);
			// Rows come newest first by id, so when taken is true, d.png with id 4 leads bucket
			// b1.
			if (taken) {
				c.addRow(row(projection, "4", "b1", dir + "d.png", "Camera"));
			}
			c.addRow(row(projection, "3", "b1", dir + "c.png", "Camera"));
			c.addRow(row(projection, "2", "b1", dir + "b.png", "Camera"));
			c.addRow(row(projection, "1", "b2", dir + "a.png", "Pictures"));
			return c;
		}

		private Object[] row(String[] projection, String id, String bucketId, String path, String bucket) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String col = projection[i];
				// Each requested column is filled by its name: id, bucket id, path, bucket name, a
				// fixed size of "1024", and id plus ".jpg" for any other column, e.g. "3.jpg" in
				// row 3. The cursor therefore fits whatever projection SelectImage asks for.
				row[i] = col.equals(Media._ID) ? id : col.equals(Media.BUCKET_ID) ? bucketId : col.equals(Media.DATA) ? path
						: col.equals(Media.BUCKET_DISPLAY_NAME) ? bucket : col.equals(Media.SIZE) ? "1024" : id + ".jpg";
			}
			return row;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void listsTheMediaStoreImagesAndReturnsTheChosenOnes() throws IOException {
		dir = folder.getRoot() + "/";
		taken = false;
		for (String name : new String[] { "a.png", "b.png", "c.png" }) {
			// Real PNG files are written at the paths the provider reports.
			png(dir + name);
		}
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Intent intent = new Intent().putExtra("maxSelect", 2).putExtra("needCrop", false);
		ActivityController<SelectImage> controller = Robolectric.buildActivity(SelectImage.class, intent).setup();
		SelectImage activity = controller.get();
		// Running the queued main-looper work lets the album loading finish before the grid is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) activity.findViewById(R.id.gv_images);
		assertEquals("the recent album lists all three", 3, grid.getAdapter().getCount());
		// The grid lists c, b, a. Clicking positions 0, 2 and 1 picks c.png, then a.png, then
		// tries b.png, which is refused once two are chosen; the result keeps pick order c then a.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		activity.findViewById(R.id.btn_ok).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		ArrayList<BucketHelper.ImageItem> images = (ArrayList<BucketHelper.ImageItem>) shadowOf(activity).getResultIntent()
				.getSerializableExtra("images");
		assertEquals("a third pick is refused at maxSelect 2", 2, images.size());
		assertEquals(dir + "c.png", images.get(0).imagePath);
		assertEquals(dir + "a.png", images.get(1).imagePath);

		// a photo taken since is listed on the next visit
		png(dir + "d.png");
		// taken is set only after d.png exists, so a freshly built activity queries four rows.
		taken = true;
		SelectImage again = Robolectric.buildActivity(SelectImage.class, intent).setup().get();
		assertEquals(4, ((GridView) again.findViewById(R.id.gv_images)).getAdapter().getCount());
	}
}
