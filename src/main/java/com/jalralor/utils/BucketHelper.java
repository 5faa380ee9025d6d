/*
 * Scans the device's external image store into per-folder groups, an all-images group and a recent
 * group, and tracks which images are selected. getHelper returns one shared instance, and init
 * must run first because every query goes through the ContentResolver it stores.
 * buildImagesBucketList loads a thumbnail map, then walks images newest-modified first, filling
 * per-folder buckets and a flat list that the all-images bucket shares by reference. Selection
 * flags live on the ImageItem objects, so a flag set through any bucket is seen by getSelectImages
 * and resetImageSelected.
 */
package com.jalralor.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class BucketHelper
{
    final String TAG = this.getClass().getSimpleName();
    
    private static BucketHelper instance;
    
    Context context;
    
    ContentResolver cr;
    
    /**
     * Set only after the image query returns a cursor; getImagesBucketList builds lazily while it
     * is false.
     */
    boolean hasBuildImagesBucketList = false;
    
    private static String recentStr = "最近使用";
    /**
     * Maximum number of items copied into the recent bucket.
     */
    private static int recentNum = 100;
    
    /**
     * Maps an image id, as a string, to its thumbnail file path; refilled on each build.
     */
    HashMap<String, String> thumbnailList = new HashMap<String, String>();
    List<ImageBucket> bucketList = new ArrayList<ImageBucket>();
    /**
     * Reused across rebuilds: only their fields are reassigned, so references callers already hold
     * stay current.
     */
    ImageBucket all = new ImageBucket();
    ImageBucket recent = new ImageBucket();
    List<ImageItem> imageList = new ArrayList<ImageItem>();
    
    private BucketHelper()
    {
    }
    
    public static BucketHelper getHelper()
    {
        if (instance == null)
        {
            instance = new BucketHelper();
        }
        return instance;
    }
    
    public void init(Context context)
    {
        // Only the first context is kept; later calls with another context are ignored.
        if (this.context == null)
        {
            this.context = context;
            cr = context.getContentResolver();
        }
    }
    
    private void getThumbnail()
    {
        String[] projection = { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
        Cursor cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null)
        {
            getThumbnailColumnData(cursor);
            cursor.close();
        }
    }
    
    private void getThumbnailColumnData(Cursor cur)
    {
        if (cur.moveToFirst())
        {
            int image_idColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
            int dataColumn = cur.getColumnIndex(Thumbnails.DATA);
            do
            {
                int image_id = cur.getInt(image_idColumn);
                String image_path = cur.getString(dataColumn);
                // Ids are stored as strings so the string _ID read during the image scan can look
                // them up.
                thumbnailList.put("" + image_id, image_path);
            } while (cur.moveToNext());
        }
    }
    
    //得到图片集合
    void buildImagesBucketList()
    {
        HashMap<String, ImageBucket> bucketMap = new HashMap<String, ImageBucket>();
        // Clearing the shared lists first makes a rebuild replace earlier results rather than
        // append to them; the all bucket sees this too, since it holds imageList itself.
        thumbnailList.clear();
        bucketList.clear();
        imageList.clear();
        getThumbnail();
        
        String columns[] = new String[] {
                Media._ID, Media.BUCKET_ID, Media.PICASA_ID, Media.DATA, Media.DISPLAY_NAME, Media.TITLE, Media.SIZE, Media.BUCKET_DISPLAY_NAME
        };
        // Sorted by modification time descending, so imageList and each folder's list run newest
        // first, which the recent bucket relies on.
        Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI, columns, null, null, Media.DATE_MODIFIED + " desc");
        if (cur != null)
        {
            if (cur.moveToFirst())
            {
                int photoIDIndex = cur.getColumnIndexOrThrow(Media._ID);
                int photoPathIndex = cur.getColumnIndexOrThrow(Media.DATA);
                int photoNameIndex = cur.getColumnIndexOrThrow(Media.DISPLAY_NAME);
                int photoTitleIndex = cur.getColumnIndexOrThrow(Media.TITLE);
                int photoSizeIndex = cur.getColumnIndexOrThrow(Media.SIZE);
                int bucketDisplayNameIndex = cur.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
                int bucketIdIndex = cur.getColumnIndexOrThrow(Media.BUCKET_ID);
                int picasaIdIndex = cur.getColumnIndexOrThrow(Media.PICASA_ID);
                
                do
                {
                    String _id = cur.getString(photoIDIndex);
                    String name = cur.getString(photoNameIndex);
                    String path = cur.getString(photoPathIndex);
                    String title = cur.getString(photoTitleIndex);
                    String size = cur.getString(photoSizeIndex);
                    String bucketName = cur.getString(bucketDisplayNameIndex);
                    String bucketId = cur.getString(bucketIdIndex);
                    String picasaId = cur.getString(picasaIdIndex);
                    
                    Log.i(TAG, _id + ", bucketId: " + bucketId + ", picasaId: " + picasaId + " name:" + name + " path:" + path + " title: " + title + " size: "
                            + size + " bucket: " + bucketName + "---");
                    
                    // Buckets are keyed by bucket id, so two folders with the same display name
                    // stay separate.
                    ImageBucket bucket = bucketMap.get(bucketId);//建造文件夹 同时放入hash
                    if (bucket == null)
                    {
                        bucket = new ImageBucket();
                        bucket.bucketName = bucketName;
                        bucketMap.put(bucketId, bucket);
                    }
                    // count is kept by hand rather than derived from imageList.
                    bucket.count++;
                    
                    ImageItem imageItem = new ImageItem();
                    imageItem.imageId = _id;
                    imageItem.imagePath = path;
                    // Null when the store has no thumbnail row for this image.
                    imageItem.thumbnailPath = thumbnailList.get(_id);//查找对应ID的预览图
                    
                    bucket.imageList.add(imageItem);//建造照片
                    imageList.add(imageItem);
                    
                } while (cur.moveToNext());
            }
            cur.close();
            
            // Set even when the query returned no rows, so an empty store is not queried again
            // until refresh is requested.
            hasBuildImagesBucketList = true;
            
            //所有普通文件夹
            Iterator<Entry<String, ImageBucket>> itr = bucketMap.entrySet().iterator();
            while (itr.hasNext())
            {
                Map.Entry<String, ImageBucket> entry = (Map.Entry<String, ImageBucket>) itr.next();
                bucketList.add(entry.getValue());
            }
            //所有文件夹
            all.bucketName = "所有照片";
            all.imageList = imageList;
            all.count = imageList.size();
            bucketList.add(all);
            //最近文件夹
            recent.bucketName = recentStr;
            if (imageList.size() > recentNum)
            {
                // The recent list is a copy, so updateImageModifyDate can reorder it without
                // touching imageList; e.g. 250 images give the 100 newest.
                recent.imageList = new ArrayList<ImageItem>(imageList.subList(0, recentNum));
            }
            else
            {
                recent.imageList = new ArrayList<ImageItem>(imageList);
            }
            recent.count = recent.imageList.size();
            bucketList.add(recent);
            // Resulting order: recent first, then by descending count, which puts the all bucket
            // before every folder. Collections.sort is stable, so a single folder whose count
            // equals the total stays ahead of all because it was added first.
            Collections.sort(bucketList, new BucketComparator());
        }
    }
    
    public static class BucketComparator implements Comparator<ImageBucket>
    {
        
        @Override
        public int compare(ImageBucket lhs, ImageBucket rhs)
        { //先 => 最近 => all => 其它文件夹
            if (recentStr.equals(lhs.bucketName))
            {
                return -1;
            }
            if (recentStr.equals(rhs.bucketName))
            {
                return 1;
            }
            // Descending by count; e.g. counts 30 and 12 give 12 - 30 = -18, placing the 30-item
            // bucket first.
            return rhs.count - lhs.count; //降序
        }
        
    }
    
    public void resetImageSelected()
    {
        for (ImageItem ii : imageList)
        {
            ii.isSelected = false;
        }
    }
    
    public void updateImageModifyDate(ImageItem ii)
    {
        ContentValues ct = new ContentValues();
        // MediaStore keeps DATE_MODIFIED in seconds, hence the division of the millisecond clock.
        ct.put(Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        cr.update(Media.EXTERNAL_CONTENT_URI, ct, Media._ID+"=?", new String[]{ii.imageId});
        
        // The lookup uses ImageItem.equals, which compares imageId only.
        int index = recent.imageList.indexOf(ii);
        if (index == -1)
        {
            // An item not yet in the recent list replaces its last entry, keeping the length. With
            // one or zero entries the index is not above zero, so nothing moves and the item is
            // not added.
            index = recent.imageList.size() - 1;
        }
        // Index 0 means the item is already first.
        if (index > 0)
        {
            recent.imageList.remove(index);
            recent.imageList.add(0, ii);
        }
    }
    
    public ArrayList<ImageItem> getSelectImages()
    {
        ArrayList<ImageItem> list = new ArrayList<ImageItem>();
        // Scans the flat list, which holds every item placed in any bucket.
        for (ImageItem ii : imageList)
        {
            if (ii.isSelected)
            {
                list.add(ii);
            }
        }
        return list;
    }
    
    public List<ImageBucket> getImagesBucketList(boolean refresh)
    {
        // Equivalent to refresh or not yet built; returns the live list, which a later build
        // clears and refills.
        if (refresh || (!refresh && !hasBuildImagesBucketList))
        {
            buildImagesBucketList();
        }
        return bucketList;
    }
    
    String getOriginalImagePath(String image_id)
    {
        // Stays null when the cursor is null or no row matches the id.
        String path = null;
        String[] projection = { Images.Media._ID, Images.Media.DATA };
        Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projection, Images.Media._ID + "=?", new String[]{ image_id }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                path = cursor.getString(cursor.getColumnIndex(Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
    
    /**
     * Folder group: display name, item list, and a count maintained separately from the list size.
     */
    public static class ImageBucket implements Serializable
    {
        private static final long serialVersionUID = 1580773977375880410L;
        public int count = 0;
        public String bucketName;
        public List<ImageItem> imageList;
        
        public ImageBucket()
        {
            count = 0;
            imageList = new ArrayList<ImageItem>();
        }
    }
    
    public static class ImageItem implements Serializable
    {
        private static final long serialVersionUID = -6819235799893391818L;
        
        public String imageId;
        public String thumbnailPath;
        public String imagePath;
        public boolean isSelected = false;
        
        /**
         * Identity rests on imageId alone, matching equals, so items from different builds with
         * the same id compare equal.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((imageId == null) ? 0 : imageId.hashCode());
            return result;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ImageItem other = (ImageItem) obj;
            if (imageId == null)
            {
                if (other.imageId != null)
                    return false;
            }
            else if (!imageId.equals(other.imageId))
            {
                return false;
            }
            return true;
        }
        
    }
    
}
