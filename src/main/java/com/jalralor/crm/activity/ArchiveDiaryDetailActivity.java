/*
 * Shows one customer diary entry: the customer's name and portrait, the service name, time and
 * image, five optional text sections, and "before" and "after" photo grids fetched from an album
 * service. onCreate needs a "customer" JSON extra plus either a "jsonDiary" JSON or an
 * "archiveNumber", and finishes when the required ones are missing. Each photo grid is loaded only
 * after its GridLayout's first layout pass, because cell size is derived from the grid's measured
 * width. The modify menu item opens AddArchiveDiaryActivity with the current diary and customer;
 * an OK result replaces diaryObj, redraws everything, reloads both albums and hands the edited
 * diary back to this screen's caller.
 */
package com.jalralor.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.ViewImage;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.bean.ViewImageBean;
import com.jalralor.config.Config;
import com.jalralor.imageloader.ImageLoader;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.UrlUtils;
import com.jalralor.utils.UtilsDate;
import com.jalralor.view.CircularImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveDiaryDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the return from the diary edit
     * screen.
     */
    private static final int RC_MODIFY_DIARY = 2;

    private CircularImage ciPhoto;
    private TextView tvName;

    private ImageView ivServiceImage;

    private TextView tvServiceName;
    private TextView tvServiceTime;
    private GridLayout glBeforeImages;
    private GridLayout glAfterImages;
    private TextView tvSkinAnalyse;
    private TextView tvConstitutionAnalyse;
    private TextView tvNursingFocus;
    private TextView tvSalesFocus;
    private TextView tvCustomerFeedback;

    /**
     * Starts as an empty object so the archive-number path can put a key into it; it is replaced
     * wholesale when a diary JSON arrives at create time or from the edit screen. Its "id" is the
     * dataId sent by both album requests.
     */
    private JSONObject diaryObj = new JSONObject();
    /**
     * Set only when no diary JSON is passed in, and then copied into diaryObj under
     * "archivesNumber".
     */
    private String archiveNumber;
    /**
     * Parsed from the "customer" extra and forwarded unchanged to the edit screen.
     */
    private JSONObject customerObj;

    /**
     * Beans for the photos in each grid, cleared and refilled on every successful album response;
     * each grid cell carries the same bean as its tag, and the tap handler reads the tags rather
     * than these lists.
     */
    private List<DiaryImageBean> beforeImages = new ArrayList<DiaryImageBean>();
    private List<DiaryImageBean> afterImages = new ArrayList<DiaryImageBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_diary_detail);
        // Views are bound and the grid layout listeners registered before the extras are checked,
        // so the listeners are in place on whichever path follows.
        Bundle bundle = getIntent().getExtras();
        initViews();
        initEvents();
        // Order of requirements: no extras or an empty "customer" ends the screen; with a customer
        // present, a diary JSON takes precedence; otherwise a non-empty archiveNumber is required.
        if (bundle == null) {
            defaultFinish();
        } else {
            String customerJson = bundle.getString("customer");
            if (TextUtils.isEmpty(customerJson)) {
                defaultFinish();
            } else {
                customerObj = JSON.parseObject(customerJson);
                String jsonDiary = bundle.getString("jsonDiary");
                if (!TextUtils.isEmpty(jsonDiary)) {
                    diaryObj = JSON.parseObject(jsonDiary);
                    // After drawing the diary, the first album-image URLs for this diary id are
                    // passed to the image loader's force-load call.
                    showDiary();
                    clearImageCache();
                } else {
                    archiveNumber = bundle.getString("archiveNumber");
                    if (TextUtils.isEmpty(archiveNumber)) {
                        defaultFinish();
                        return;
                    }
                    // Only the archive number is stored on this path; showDiary is not called, so
                    // the service and text sections keep their layout defaults, and diaryObj has
                    // no "id" for the album requests.
                    diaryObj.put("archivesNumber", archiveNumber);
                }
                // Reached on both the diary-JSON and archive-number paths.
                showCustomerInfo();
            }
        }
    }

    @Override
    protected void initViews() {
        ciPhoto = (CircularImage) findViewById(R.id.ci_photo);
        tvName = (TextView) findViewById(R.id.tv_name);
        ivServiceImage = (ImageView) findViewById(R.id.iv_service_image);
        tvServiceName = (TextView) findViewById(R.id.tv_service_name);
        tvServiceTime = (TextView) findViewById(R.id.tv_service_time);
        glBeforeImages = (GridLayout) findViewById(R.id.gl_before_images);
        glAfterImages = (GridLayout) findViewById(R.id.gl_after_images);
        tvSkinAnalyse = (TextView) findViewById(R.id.tv_skinAnalyse);
        tvConstitutionAnalyse = (TextView) findViewById(R.id.tv_constitutionAnalyse);
        tvNursingFocus = (TextView) findViewById(R.id.tv_nursingFocus);
        tvSalesFocus = (TextView) findViewById(R.id.tv_salesFocus);
        tvCustomerFeedback = (TextView) findViewById(R.id.tv_customerFeedback);
        // getWidth() is zero until the grid is laid out, and addBeforeImage divides that width
        // into three cells, so the fetch waits for the first global layout. The listener removes
        // itself so it fires once; later reloads come from onActivityResult.
        glBeforeImages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                glBeforeImages.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                loadBeforeAlbumImages();
            }
        });
        glAfterImages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                glAfterImages.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                loadAfterAlbumImages();
            }
        });
    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 修改日记
        getMenuInflater().inflate(R.menu.modify_actionbar_menu, menu);
        // Returning true lets the inflated modify menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // 修改日记
            case R.id.modify:
                // The diary and customer go out as JSON strings under the same keys onCreate
                // reads, "jsonDiary" and "customer", so the edit screen receives the same shapes.
                Bundle bundle = new Bundle();
                bundle.putString("jsonDiary", diaryObj.toJSONString());
                bundle.putString("customer", customerObj.toJSONString());
                startActivityForResult(AddArchiveDiaryActivity.class, RC_MODIFY_DIARY, bundle);
                break;
            default:
                break;
        }
        // Both handled cases break out of the switch and still reach the superclass call.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for RC_MODIFY_DIARY is handled; any other result leaves the screen
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == RC_MODIFY_DIARY) {
                // The edited diary comes back under "diary"; it is parsed for local display and
                // also re-wrapped under the same key as this screen's own result, so whoever
                // opened this detail screen gets the edited diary when it finishes.
                String json = data.getStringExtra("diary");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("diary", json);
                diaryObj = JSON.parseObject(json);
                showDiary();
                // The grids were laid out long ago, so the albums reload directly instead of
                // through layout listeners.
                loadBeforeAlbumImages();
                loadAfterAlbumImages();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
            }
        }
    }

    /**
     * 日记信息
     */
    private void showDiary() {
        // 服务名称
        tvServiceName.setText(diaryObj.getString("serviceName"));
        // 服务时间
        tvServiceTime.setText(UtilsDate.getString(diaryObj.getDate("serviceTime"), "yyyy-MM-dd HH:mm"));
        // 服务图片
        String serviceNumber = diaryObj.getString("serviceNumber");
        // The service picture is addressed by the diary's serviceNumber with type "service" and
        // size "main", with a default drawable until it loads.
        String url = UrlUtils.createGetImageUrl(null, "service", serviceNumber, "main");
        CherryUtils.loadHttpImage(url, ivServiceImage, 90 * 1000, true, mAsyncTasks, R.drawable.default_image_middle,
                null);
        // All five optional text fields follow one rule: non-empty text is set and its parent row
        // shown; null or empty text hides the whole parent row, so its label disappears along with
        // the value.
        String skinAnalyse = diaryObj.getString("skinAnalyse");
        if (!TextUtils.isEmpty(skinAnalyse)) {
            tvSkinAnalyse.setText(skinAnalyse);
            ((View) tvSkinAnalyse.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) tvSkinAnalyse.getParent()).setVisibility(View.GONE);
        }
        String constitutionAnalyse = diaryObj.getString("constitutionAnalyse");
        if (!TextUtils.isEmpty(constitutionAnalyse)) {
            tvConstitutionAnalyse.setText(constitutionAnalyse);
            ((View) tvConstitutionAnalyse.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) tvConstitutionAnalyse.getParent()).setVisibility(View.GONE);
        }
        String nursingFocus = diaryObj.getString("nursingFocus");
        if (!TextUtils.isEmpty(nursingFocus)) {
            tvNursingFocus.setText(nursingFocus);
            ((View) tvNursingFocus.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) tvNursingFocus.getParent()).setVisibility(View.GONE);
        }
        String salesFocus = diaryObj.getString("salesFocus");
        if (!TextUtils.isEmpty(salesFocus)) {
            tvSalesFocus.setText(salesFocus);
            ((View) tvSalesFocus.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) tvSalesFocus.getParent()).setVisibility(View.GONE);
        }
        String customerFeedback = diaryObj.getString("customerFeedback");
        if (!TextUtils.isEmpty(customerFeedback)) {
            tvCustomerFeedback.setText(customerFeedback);
            ((View) tvCustomerFeedback.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) tvCustomerFeedback.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * 术前照片
     */
    private void loadBeforeAlbumImages() {
        // The response is handled in onPostExecute; a status other than 200 leaves the grid and
        // list as they were. The body is parsed as a JSON object whose "imageList" array supplies
        // only each element's "id".
        HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
            @Override
            protected void onPostExecute(HttpResult result) {
                super.onPostExecute(result);
                if (result.getStatusCode() == 200) {
                    JSONArray imgArr = JSON.parseObject(result.getData()).getJSONArray("imageList");
                    // 无图片隐藏术前照片
                    if (imgArr.size() == 0) {
                        ((View) glBeforeImages.getParent()).setVisibility(View.GONE);
                    } else {
                        ((View) glBeforeImages.getParent()).setVisibility(View.VISIBLE);
                    }
                    // Clearing the grid and the list before adding makes a reload after editing
                    // replace the photos instead of appending to them.
                    glBeforeImages.removeAllViews();
                    beforeImages.clear();
                    for (int i = 0; i < imgArr.size(); i++) {
                        Long imageId = imgArr.getJSONObject(i).getLong("id");
                        DiaryImageBean dib = new DiaryImageBean(imageId, null, null);
                        beforeImages.add(dib);
                        addBeforeImage(dib);
                    }
                }
            }
        };
        // The request names the diary category, the diary's id as dataId, and the "before" album;
        // loadAfterAlbumImages sends the same except for "after".
        String url = "http://crm.example:8616/crmAlbumManage/getOneAlbumWithImageList.action";
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("category", "diary");
        requestParams.put("dataId", diaryObj.getString("id"));
        requestParams.put("albumName", "before");
        task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
    }

    /**
     * 术后照片
     */
    private void loadAfterAlbumImages() {
        // Mirrors loadBeforeAlbumImages for the "after" album, filling glAfterImages and
        // afterImages.
        HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
            @Override
            protected void onPostExecute(HttpResult result) {
                super.onPostExecute(result);
                if (result.getStatusCode() == 200) {
                    JSONArray imgArr = JSON.parseObject(result.getData()).getJSONArray("imageList");
                    // 无图片隐藏术后照片
                    if (imgArr.size() == 0) {
                        ((View) glAfterImages.getParent()).setVisibility(View.GONE);
                    } else {
                        ((View) glAfterImages.getParent()).setVisibility(View.VISIBLE);
                    }
                    glAfterImages.removeAllViews();
                    afterImages.clear();
                    for (int i = 0; i < imgArr.size(); i++) {
                        Long imageId = imgArr.getJSONObject(i).getLong("id");
                        DiaryImageBean dib = new DiaryImageBean(imageId, null, null);
                        afterImages.add(dib);
                        addAfterImage(dib);
                    }
                }
            }
        };
        String url = "http://crm.example:8616/crmAlbumManage/getOneAlbumWithImageList.action";
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("category", "diary");
        requestParams.put("dataId", diaryObj.getString("id"));
        requestParams.put("albumName", "after");
        task.start(new HttpAsyncTask.HttpRequestParam[]{new HttpAsyncTask.HttpRequestParam(url, requestParams)});
    }

    /**
     * 强制更新照片
     */
    private void clearImageCache() {
        // Builds the index-0 album-image URLs for the "before" and "after" albums of this diary's
        // id and passes both to ImageLoader.addForceLoad; it is called only on the create path
        // that received a diary JSON.
        String url = UrlUtils.createGetAlbumImageUrl(null, "before", "diary",
                diaryObj.getLong("id"), 0);
        String url2 = UrlUtils.createGetAlbumImageUrl(null, "after", "diary",
                diaryObj.getLong("id"), 0);
        // 清楚图片缓存
        ImageLoader.addForceLoad(url);
        ImageLoader.addForceLoad(url2);
    }

    /**
     * 设置顾客基本信息
     */
    private void showCustomerInfo() {
        // The name is shown directly; the portrait is addressed by memberNumber with type "member"
        // and size "portrait".
        String memberNumber = customerObj.getString("memberNumber");
        String name = customerObj.getString("name");
        tvName.setText(name);
        String url = UrlUtils.createGetImageUrl(null, "member", memberNumber, "portrait");
        CherryUtils.loadHttpImage(url, ciPhoto, 90 * 1000, true, mAsyncTasks, R.drawable.employee_photo_default, null);
    }

    private void addBeforeImage(DiaryImageBean dib) {
        // Three square cells per row, each with margins on both sides, hence six margins. Example:
        // width 1080 px at density 3 gives margin 6 px and cell size (1080 - 36) / 3 = 348 px;
        // integer division drops any remainder.
        int totalWidth = glBeforeImages.getWidth();
        int margin = (int) (2 * Config.screenDensity);
        int imageWidth = (totalWidth - 6 * margin) / 3;
        int imageHeight = imageWidth;
        View view = View.inflate(this, R.layout.layout_add_diary_image, null);
        view.setTag(dib);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = imageWidth;
        lp.height = imageHeight;
        lp.leftMargin = margin;
        lp.topMargin = margin;
        lp.rightMargin = margin;
        lp.bottomMargin = margin;
        view.setLayoutParams(lp);
        // The shared cell layout has a delete icon, hidden here because this screen only displays
        // photos.
        ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        ivDelete.setVisibility(View.GONE);
        // On tap the full image list is rebuilt from the grid's children in order, so the list
        // position equals the tapped cell's index. Example: tapping the third cell sends index 2
        // with all cells' URLs to ViewImage; index stays 0 if no child matches.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<ViewImageBean> images = new ArrayList<ViewImageBean>();
                int index = 0;
                for (int i = 0; i < glBeforeImages.getChildCount(); i++) {
                    View iv = glBeforeImages.getChildAt(i);
                    DiaryImageBean idib = (DiaryImageBean) iv.getTag();
                    String url = UrlUtils.createGetImageUrl(idib.id, null, null, null);
                    ViewImageBean vib = new ViewImageBean(1, url, "");
                    images.add(vib);
                    if (v == iv) {
                        index = i;
                    }
                }
                Bundle b = new Bundle();
                b.putSerializable("images", images);
                b.putInt("index", index);
                startActivity(ViewImage.class, b);
            }
        });
        // The cell is attached before its image load starts. A bean with no id is loaded from its
        // local file path; otherwise the image URL is built from the id, which album responses
        // supply.
        glBeforeImages.addView(view);
        ImageView ivImage = (ImageView) ((ViewGroup) view).findViewById(R.id.iv_image);
        if (dib.id == null) {
            CherryUtils.loadFileImage(dib.path, ivImage, 90 * 1000, false, mAsyncTasks, -1, null);
        } else {
            String url = UrlUtils.createGetImageUrl(dib.id, null, null, null);
            CherryUtils.loadHttpImage(url, ivImage, 90 * 1000, true, mAsyncTasks, -1, null);
        }
    }

    /**
     * Mirrors addBeforeImage for glAfterImages, with the same three-column sizing and tap-to-view
     * behaviour.
     */
    private void addAfterImage(DiaryImageBean dib) {
        int totalWidth = glAfterImages.getWidth();
        int margin = (int) (2 * Config.screenDensity);
        int imageWidth = (totalWidth - 6 * margin) / 3;
        int imageHeight = imageWidth;
        View view = View.inflate(this, R.layout.layout_add_diary_image, null);
        view.setTag(dib);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = imageWidth;
        lp.height = imageHeight;
        lp.leftMargin = margin;
        lp.topMargin = margin;
        lp.rightMargin = margin;
        lp.bottomMargin = margin;
        view.setLayoutParams(lp);
        ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        ivDelete.setVisibility(View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<ViewImageBean> images = new ArrayList<ViewImageBean>();
                int index = 0;
                for (int i = 0; i < glAfterImages.getChildCount(); i++) {
                    View iv = glAfterImages.getChildAt(i);
                    DiaryImageBean idib = (DiaryImageBean) iv.getTag();
                    String url = UrlUtils.createGetImageUrl(idib.id, null, null, null);
                    ViewImageBean vib = new ViewImageBean(1, url, "");
                    images.add(vib);
                    if (v == iv) {
                        index = i;
                    }
                }
                Bundle b = new Bundle();
                b.putSerializable("images", images);
                b.putInt("index", index);
                startActivity(ViewImage.class, b);
            }
        });
        glAfterImages.addView(view);
        ImageView ivImage = (ImageView) ((ViewGroup) view).findViewById(R.id.iv_image);
        if (dib.id == null) {
            CherryUtils.loadFileImage(dib.path, ivImage, 90 * 1000, false, mAsyncTasks, -1, null);
        } else {
            String url = UrlUtils.createGetImageUrl(dib.id, null, null, null);
            CherryUtils.loadHttpImage(url, ivImage, 90 * 1000, true, mAsyncTasks, -1, null);
        }
    }

    /**
     * Holder for one grid photo, identified by a server id or, when the id is null, a local file
     * path; as a non-static inner class it holds a reference to the activity.
     */
    private class DiaryImageBean {
        public Long id;
        public String path;
        public String url;

        public DiaryImageBean(Long id, String path, String url) {
            this.id = id;
            this.path = path;
            this.url = url;
        }
    }

}
