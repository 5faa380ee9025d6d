/*
 * Lets the user build a store package from services and commodities, set its price and main image,
 * and save it to the server. Picked items come back through onActivityResult, go into the list
 * adapter as JSON objects with count, list price, discount price and total, and are merged when an
 * equal item is added again. Two price paths feed each other: item edits call calcTotalPrice to
 * rewrite the package price, while typing a package price calls calcItemPrice to rescale every
 * item. Saving posts the package and its items first, then uploads the image under the package
 * number the server returns, and only then finishes with the saved package as result.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.activity.SelectImage;
import com.jalralor.adapters.MapAdapter;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.asyncTask.UploadFileAsyncTask;
import com.jalralor.config.Config;
import com.jalralor.dialog.InputMoneyDialog;
import com.jalralor.dialog.SelectPhotoDialog;
import com.jalralor.utils.BucketHelper;
import com.jalralor.utils.CherryUtils;
import com.jalralor.utils.DataConvert;
import com.jalralor.utils.UrlUtils;
import com.jalralor.validation.TextValidator;
import com.jalralor.validation.ValidationModel;
import com.jalralor.validation.validations.NumberValidation;
import com.jalralor.validation.validations.RegexValidation;
import com.jalralor.view.ListViewForScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Add Shop Package.
 */
@SuppressLint("DefaultLocale")
public class AddShopPackage extends BaseActivity implements OnClickListener {
    /**
     * Request code for the item picker; onActivityResult tells its result apart from the photo
     * codes 4, 5 and 6 by this value.
     */
    private static int RC_ADD_ITEM = 2; // request code for add item
    private ImageView packageImageView;
    private EditText packageName;
    /**
     * Sum of list price times count over all items; calcItemPrice divides the entered package
     * price by this value to get the rescaling ratio.
     */
    private TextView packageRegularPrice;
    private EditText packagePrice;
    private EditText packageDescription;
    private Button btnAddItem;
    private ListViewForScrollView lvItemList;
    /**
     * Holds the package items as JSON objects; every price calculation and the save request
     * iterate over it.
     */
    private PackageItemAdapter adapter; // adapter for item list
    private SelectPhotoDialog selectPhotoDialog;
    /**
     * Stays null until a photo is picked or cropped, and savePackageToServer refuses to save while
     * it is null.
     */
    private String imagePath; // path for the image
    private TextValidator validator;
    /**
     * Filled from the form fields on each save attempt, then replaced by the server's storePackage
     * object, which is what gets returned to the caller.
     */
    private JSONObject packageObj = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shop_package);
        initViews();
        initEvents();
        // The validator is built after initViews so that packageName and packagePrice already
        // exist; the name rule is marked required, and the price rule gets 0 and
        // Config.MAX_RECHARGE_AMOUNT as its bounds.
        validator = new TextValidator(this)
                .add(new ValidationModel(
                        packageName,
                        new RegexValidation(null, "\u8bf7\u5148\u8f93\u5165\u5957\u9910\u540d\u79f0", "", true)))
                .add(new ValidationModel(
                        packagePrice,
                        new NumberValidation(0l, Config.MAX_RECHARGE_AMOUNT, "\u8bf7\u8f93\u5165\u5957\u9910\u4ef7\u683c", "\u5957\u9910\u4ef7\u683c\u8303\u56f4\u662f0\u5230"
                                + Config.MAX_RECHARGE_AMOUNT, true))).execute();
    }

    @Override
    protected void initViews() {
        packageImageView = (ImageView) findViewById(R.id.packageImageView);
        // Height is 0.75 of the screen width, a 4:3 box matching the 600 by 450 size given to the
        // photo dialog and the crop; a 1080 wide screen gives 810.
        packageImageView.getLayoutParams().height = (int) (mScreenWidth * 0.75f);
        packageName = (EditText) findViewById(R.id.packageName);
        packageRegularPrice = (TextView) findViewById(R.id.packageRegularPrice);
        packageRegularPrice.setText("0");
        packagePrice = (EditText) findViewById(R.id.packagePrice);
        packageDescription = (EditText) findViewById(R.id.packageDescription);
        btnAddItem = (Button) findViewById(R.id.btn_add_item);
        lvItemList = (ListViewForScrollView) findViewById(R.id.lv_item_list);
        adapter = new PackageItemAdapter(this, lvItemList);
        // The dialog is created once here and reused on every tap of the image.
        selectPhotoDialog = new SelectPhotoDialog(AddShopPackage.this, 1, true, 600, 450);
    }

    @Override
    protected void initEvents() {
        packageImageView.setOnClickListener(this);
        btnAddItem.setOnClickListener(this);
        // The watcher is attached here, and calcTotalPrice detaches and reattaches this same
        // instance whenever it writes the package price itself.
        packagePrice.addTextChangedListener(packagePriceTextChangeListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes without saving; the ok action starts the save, which finishes the activity
        // itself only after the server replies.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.ok:
            savePackageToServer();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == packageImageView) {
            ViewGroup.LayoutParams params = packageImageView.getLayoutParams();
            // Reapplies the 4:3 height before opening the photo dialog, so a loaded image keeps
            // the same frame.
            params.height = (int) (mScreenWidth * 0.75f);
            selectPhotoDialog.show();
        } else if (v == btnAddItem) {
            Intent intent = new Intent();
            // Mode 2 is passed to the item picker, whose JSON result comes back to
            // onActivityResult under request code 2.
            intent.putExtra("mode", 2);
            intent.setClass(this, ServiceCommodityManage.class);
            startActivityForResult(intent, RC_ADD_ITEM);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Cancelled results are ignored for every request code, so nothing changes when the user
        // backs out of a picker.
        if (resultCode == RESULT_OK) {
            if (requestCode == RC_ADD_ITEM) {
                String itemJson = data.getExtras().getString("data");
                JSONObject item = JSON.parseObject(itemJson);
                Double price = 0d; // item price
                // The category is taken from which name key the JSON has; a service or commodity
                // item gets its own price key copied into "price", and an item with neither key
                // gets a price of 0.
                if (item.containsKey("serviceName")) {
                    item.put("category", "service");
                    price = item.getDouble("servicePrice");
                } else if (item.containsKey("commodityName")) {
                    item.put("category", "commodity");
                    price = item.getDouble("commodityPrice");
                }
                item.put("price", price);
                Double discountPrice = price;
                // Adding the same item again raises its count instead of adding a row; for
                // example, a service already at count 2 becomes 3, with its discount price reset
                // to the list price and its total set to price times 3.
                JSONObject sameItem = findSameItem(item);
                if (sameItem == null) {
                    // item count is 1 by default
                    item.put("count", 1);
                    // discount price is the same as price by default
                    item.put("discountPrice", discountPrice);
                    // total price
                    item.put("totalPrice", discountPrice);
                    adapter.addItem(item);
                } else {
                    int count = sameItem.getIntValue("count");
                    count++;
                    sameItem.put("count", count);
                    sameItem.put("discountPrice", discountPrice);
                    sameItem.put("totalPrice", discountPrice * count);
                    adapter.notifyDataSetChanged();
                }
                // Recomputes the regular and package price after any add or merge so both fields
                // match the list.
                calcTotalPrice();
            } else if (requestCode == 4) { // picked from album
                Bundle bundle = data.getExtras();
                imagePath = parseResultForAddPackageImageInAlbum(bundle);
                CherryUtils.loadFileImage(imagePath, packageImageView,
                        210000, false, mAsyncTasks, -1, null);
            } else if (requestCode == 6) { // by camera
                addPackageImageUseCROP();
            } else if (requestCode == 5) { // cropped
                addPackageImage();
            }
        }
    }

    /**
     * Two items match only if both the id and the type id match, so the same service with another
     * service type gets its own row; the type key is serviceTypeId for services and
     * commodityModelId for commodities.
     */
    private JSONObject findSameItem(JSONObject item) {
        Long id = item.getLong("id");
        // category is service or commodity
        String category = item.getString("category");
        String typeIdKey = null;
        if ("service".equals(category)) {
            typeIdKey = "serviceTypeId";
        } else if ("commodity".equals(category)) {
            typeIdKey = "commodityModelId";
        }
        Long typeId = item.getLong(typeIdKey);

        JSONObject candidate = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            candidate = (JSONObject) adapter.getItem(i);
            Long objId = candidate.getLong("id");
            // Rows without the type key are skipped, so a commodity row never matches a service
            // item with the same id.
            if (objId.equals(id) && candidate.containsKey(typeIdKey)) {
                if (typeId.equals(candidate.getLong(typeIdKey))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Calculate total price.
     */
    private void calcTotalPrice() {
        // Example: one item at price 50, discount 40, count 2, and one at price 30, discount 30,
        // count 1, gives a regular price of 130 and a package price of 110.
        double totalOriginalPrice = 0; // total original price of the package
        double totalPrice = 0; // package price
        for (int i = 0; i < adapter.getCount(); i++) {
            JSONObject item = (JSONObject) adapter.getItem(i);
            double discountPrice = item.getDoubleValue("discountPrice");
            double price = item.getDoubleValue("price");
            int count = item.getIntValue("count");
            totalOriginalPrice += price * count;
            totalPrice += discountPrice * count;
        }
        packageRegularPrice.setText(CherryUtils
                .formatAmount(totalOriginalPrice));
        // The watcher is removed while the package price is written; otherwise calcItemPrice would
        // run and rescale every item by one ratio, overwriting discount prices the user set one by
        // one.
        packagePrice.removeTextChangedListener(packagePriceTextChangeListener);
        packagePrice.setText(CherryUtils.formatAmount(totalPrice));
        packagePrice.addTextChangedListener(packagePriceTextChangeListener);
    }

    /**
     * Calculate item price according to package price.
     */
    private void calcItemPrice() {
        // Rescales each item so the item prices follow the typed package price, using the ratio of
        // the typed price to the regular price.
        if (!TextUtils.isEmpty(packageRegularPrice.getText())) {
            // package regular price
            double originalPackagePrice = DataConvert.toDouble(
                    packageRegularPrice.getText().toString());
            // input package price
            double totalPrice = originalPackagePrice;
            // An empty package price field counts as the regular price, which gives a ratio of 1
            // and resets every discount price to its list price.
            if (!TextUtils.isEmpty(packagePrice.getText())) {
                totalPrice = DataConvert.toDouble(packagePrice.getText()
                        .toString());
            }
            // package price rate
            double discount = totalPrice / originalPackagePrice;
            for (int i = 0; i < adapter.getCount(); i++) {
                JSONObject item = (JSONObject) adapter.getItem(i);
                double price = item.getDoubleValue("price");
                int count = item.getIntValue("count");
                // calculate discount price
                double discountPrice = price * discount;
                // total price of the item
                double totalDiscountPrice = discountPrice * count;
                item.put("discountPrice", discountPrice);
                item.put("totalPrice", totalDiscountPrice);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Package price listener. Recalculates item prices.
     */
    private TextWatcher packagePriceTextChangeListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of the package price field, including each typed character,
            // but not while calcTotalPrice writes the field.
            calcItemPrice();
        }
    };

    /**
     * Renders one row per package item from its JSON, and writes price and count edits back into
     * that same object before refreshing the totals.
     */
    private class PackageItemAdapter extends MapAdapter {

        public PackageItemAdapter(Context context, AdapterView<ListAdapter> adapterView) {
            super(context, adapterView);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The item is captured final because the listeners below change this JSON object in
            // place; they are bound again on every call since recycled views would otherwise act
            // on a stale item.
            final JSONObject item = (JSONObject) data.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_package_item, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.image);
                holder.ivCategory = (ImageView) convertView.findViewById(R.id.category);
                holder.tvName = (TextView) convertView.findViewById(R.id.name);
                holder.tvDescription = (TextView) convertView.findViewById(R.id.description);
                holder.tvType = (TextView) convertView.findViewById(R.id.type);
                holder.tvOriginalPrice = (TextView) convertView.findViewById(R.id.original_price);
                holder.tvDiscountPrice = (TextView) convertView.findViewById(R.id.discount_price);
                holder.tvTotalPrice = (TextView) convertView.findViewById(R.id.total_price);
                holder.tvCount = (TextView) convertView.findViewById(R.id.count);
                holder.ibLeft = (ImageButton) convertView.findViewById(R.id.left);
                holder.ibRight = (ImageButton) convertView.findViewById(R.id.right);
                holder.tvDelete = (TextView) convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvDelete.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removing a row changes both sums, so the regular and package prices are
                    // computed again right after.
                    removeItem(item);
                    calcTotalPrice();
                }
            });
            String number = item.getString("number");
            String category = item.getString("category");
            String url = null;
            // Looked up on every call rather than kept in the holder, and always made visible.
            LinearLayout llPrice = (LinearLayout) convertView.findViewById(R.id.ll_price);
            llPrice.setVisibility(View.VISIBLE);
            // Name, list price, type text and image source depend on the category; the image URL
            // is built from the category and the item number.
            if ("service".equals(category)) {
                // set category image
                holder.ivCategory.setImageResource(R.drawable.item_service);
                holder.tvName.setText(item.getString("serviceName"));
                holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("servicePrice")));
                holder.tvDescription.setText(item.getString("description"));
                holder.tvType.setText(item.getString("serviceType"));
                url = UrlUtils.createGetImageUrl(null, "service", number, "main");

            } else if ("commodity".equals(category)) {
                // set category image
                holder.ivCategory.setImageResource(R.drawable.item_commodity);
                holder.tvName.setText(item.getString("commodityName"));
                holder.tvOriginalPrice.setText(CherryUtils.formatAmount(item.getDouble("commodityPrice")));
                holder.tvDescription.setText(item.getString("description"));
                holder.tvType.setText(item.getString("commodityModel"));
                url = UrlUtils.createGetImageUrl(null, "commodity", number, "main");
            }
            holder.tvCount.setText(item.getString("count"));
            holder.tvDiscountPrice.setText(CherryUtils.formatAmount(item
                    .getDouble("discountPrice")));
            holder.tvTotalPrice.setText(CherryUtils.formatAmount(item
                    .getDouble("totalPrice")));
            // Tapping the discount price opens a money dialog prefilled with the current value so
            // the user can set one item's price alone.
            holder.tvDiscountPrice.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    double discountPrice = item.getDoubleValue("discountPrice");
                    new InputMoneyDialog(AddShopPackage.this, "更改套餐项目价格", discountPrice) {
                        @Override
                        public boolean onInputOk(String value) {
                            // An empty entry shows a toast and returns false, so no price is
                            // changed.
                            if (TextUtils.isEmpty(value)) {
                                AddShopPackage.this.showShortToast("请输入价格");
                                return false;
                            } else {
                                double discountPrice = DataConvert.toDouble(value);
                                item.put("discountPrice", discountPrice);
                                int count = item.getIntValue("count");
                                item.put("totalPrice", discountPrice * count);
                                // calcTotalPrice writes the package price with the watcher
                                // detached, so this custom item price is not overwritten by a
                                // rescale.
                                calcTotalPrice();
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    };
                }
            });
            // One listener serves both count buttons, telling left from right by view id.
            OnClickListener clickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int viewId = v.getId();
                    // The default upper bound is 100, but a row whose itemType is "prestore" is
                    // capped by its remainCount; for example, with remainCount 3 and count 3, the
                    // right button leaves the count at 3.
                    int max = 100;
                    // if pre-store card items, max number is remain count
                    if ("prestore".equals(item.get("itemType"))) {
                        max = item.getInteger("remainCount");
                    }

                    // A missing count is treated as 1; the left button never goes below 1.
                    Integer count = item.getInteger("count");
                    if (count == null) {
                        count = 1;
                    }
                    if (viewId == R.id.left) {
                        if (count > 1) {
                            count = count - 1;
                        }
                    } else {
                        if (count < max) {
                            count = count + 1;
                        }
                    }
                    // The total is the stored discount price times the new count, so a custom
                    // discount price is kept through count changes.
                    Double discountPrice = item.getDouble("discountPrice");
                    item.put("count", count);
                    item.put("totalPrice", discountPrice * count);
                    // refresh the UI
                    notifyDataSetChanged();
                    // calculate total price once the count changes
                    calcTotalPrice();
                }
            };
            // left count button
            holder.ibLeft.setOnClickListener(clickListener);
            // right count button
            holder.ibRight.setOnClickListener(clickListener);

            // The image loads asynchronously into the row, with the small default image as
            // placeholder, using the activity's task list.
            CherryUtils.loadHttpImage(url, holder.ivImage, 16384, true, AddShopPackage.this.mAsyncTasks,
                    R.drawable.default_image_small, null);
            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        private final class ViewHolder {
            public ImageView ivImage;
            public ImageView ivCategory;
            public TextView tvOriginalPrice;
            public TextView tvDiscountPrice;
            public TextView tvCount;
            public TextView tvName;
            public TextView tvDescription;
            public TextView tvType;
            public TextView tvTotalPrice;
            public TextView tvDelete;
            public ImageButton ibLeft;
            public ImageButton ibRight;
        }
    }

    private void savePackageToServer() {
        String pName = packageName.getText().toString();
        String pRegularPrice = packageRegularPrice.getText().toString();
        String pPrice = packagePrice.getText().toString();
        String pDescription = packageDescription.getText().toString();
        // The form values go into packageObj before any check, so a failed check still leaves them
        // stored there.
        packageObj.put("titleName", pName);
        packageObj.put("regularPrice", pRegularPrice);
        packageObj.put("price", pPrice);
        packageObj.put("description", pDescription);
        // Checks run in a fixed order: image chosen, then the name and price rules, then at least
        // one item; the first failure shows a toast and stops.
        if (imagePath == null) {
            showShortToast(R.string.no_service_main_image);
        } else {
            if (validator.validate()) {
                if (adapter.isEmpty()) {
                    showShortToast("请先选择套餐项目！");
                } else {
                    JSONArray jsonArr = new JSONArray();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        JSONObject item = (JSONObject) adapter.getItem(i);
                        JSONObject json = new JSONObject();
                        String category = item.getString("category");
                        // The category is sent upper-cased, so "service" becomes "SERVICE"; any
                        // category other than service takes its type number from
                        // commodityModelNumber.
                        json.put("itemtype", category.toUpperCase());
                        json.put("dataNumber", item.get("number"));
                        if ("service".equals(category)) {
                            json.put("dataTypeNumber", item.get("serviceTypeNumber"));
                        } else {
                            json.put("dataTypeNumber", item.get("commodityModelNumber"));
                        }
                        json.put("itemNumber", item.get("count"));
                        // Both the list price and the discount price per unit are sent, along with
                        // the count as itemNumber.
                        json.put("itemOriginalPrice", item.get("price"));
                        json.put("itemPrice", item.get("discountPrice"));
                        jsonArr.add(json);
                    }

                    HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
                        @Override
                        protected void onPostExecute(HttpResult result) {
                            super.onPostExecute(result);
                            // Success needs status 200 and a "type" of "info"; any other reply
                            // hides the loading dialog and shows a failure toast.
                            if (result.getStatusCode() == 200) {
                                String data = result.getData();
                                JSONObject resultJson = JSONObject
                                        .parseObject(data);
                                if (resultJson.getString("type").equals("info")) {
                                    // packageObj is replaced with the server's saved package,
                                    // whose number names the image upload and which is what gets
                                    // returned to the caller.
                                    packageObj = resultJson.getJSONObject("storePackage");
                                    String packageNumber = packageObj.getString("number");
                                    if (imagePath == null || "".equals(imagePath)) {
                                        hideLoadingDialog();
                                        Intent intent = new Intent();
                                        intent.putExtra("data", packageObj.toJSONString());
                                        setResult(RESULT_OK, intent);
                                        defaultFinish();
                                    } else {
                                        // The loading dialog stays open through the upload, which
                                        // rewrites its message and finishes the activity when
                                        // done.
                                        uploadImageToServer(imagePath, packageNumber);
                                    }
                                } else {
                                    hideLoadingDialog();
                                    showShortToast("保存套餐失败");
                                }
                            } else {
                                hideLoadingDialog();
                                showShortToast("保存套餐失败");
                            }
                        }
                    };
                    String url = "http://shop.example:8616/crmStorePackageManage/addStorePackage.action";
                    Map<String, String> mapParam = new HashMap<String, String>();
                    // The package and its item list are sent as two JSON string parameters.
                    mapParam.put("packageJson", packageObj.toJSONString());
                    mapParam.put("packageItemJson", jsonArr.toJSONString());
                    HttpAsyncTask.HttpRequestParam params = new HttpAsyncTask.HttpRequestParam(url, mapParam);
                    // The dialog is shown before the task starts and is hidden on each failure
                    // branch in onPostExecute.
                    showLoadingDialog("正在保存套餐...");
                    task.start(new HttpAsyncTask.HttpRequestParam[] { params });
                }
            }
        }
    }

    /**
     * Parse result for adding package image picked in select photo dialog.
     * 
     * @param bundle result extras holding the selected images
     * @return path of the first selected image
     */
    private String parseResultForAddPackageImageInAlbum(Bundle bundle) {
        // The result extras carry the selected images as a serializable list under "images"; only
        // the first one is used.
        @SuppressWarnings("unchecked")
        ArrayList<BucketHelper.ImageItem> images = (ArrayList<BucketHelper.ImageItem>) bundle.getSerializable("images");
        BucketHelper.ImageItem imageItem = images.get(0);
        return imageItem.imagePath;
    }

    private void addPackageImageUseCROP() {
        // The camera writes to a fixed temp file, and that same file is passed to the crop at the
        // same 600 by 450 size as the dialog.
        Uri uri = Uri.fromFile(new File(Config.TAKE_PHOTO_TEMP_FILE));
        SelectImage.imageCrop(this, uri, 600, 450);
    }

    private void addPackageImage() {
        // The crop output is always read from the fixed crop temp file, so imagePath points there
        // rather than at a copy.
        imagePath = Config.CROP_TEMP_FILE;
        CherryUtils.loadFileImage(imagePath, packageImageView, 16384, false, mAsyncTasks, -1, null);
    }

    /**
     * Upload add package image.
     * 
     * @param imagePath
     * @param packageNumber
     */
    private void uploadImageToServer(String imagePath, String packageNumber) {

        // After the upload task ends, the saved package JSON is returned as the OK result and the
        // activity finishes; the upload outcome is not read here.
        UploadFileAsyncTask uploadTask = new UploadFileAsyncTask(mAsyncTasks) {

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Intent intent = new Intent();
                intent.putExtra("data", packageObj.toJSONString());
                setResult(RESULT_OK, intent);
                defaultFinish();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The progress index starts at 0, so the first image is shown as number 1 in the
                // loading message.
                Integer index = values[0];
                setLoadingDialogMessage("正在上传第" + (index + 1) + "张图片...");
            }
        };

        List<UploadFileAsyncTask.UploadFileTaskParam> params = new ArrayList<UploadFileAsyncTask.UploadFileTaskParam>();
        String url = "http://shop.example:8616/crmImageManage/uploadImage.action";
        Map<String, String> requestParams = new HashMap<String, String>();
        // The upload marks the file as the package's main image and ties it to the server-assigned
        // package number.
        requestParams.put("category", "package");
        requestParams.put("dataId", packageNumber);
        requestParams.put("description", "套餐主图");
        requestParams.put("function", "main");
        File file = new File(imagePath);
        UploadFileAsyncTask.UploadFileTaskParam uploadParam = new UploadFileAsyncTask.UploadFileTaskParam(url,
                requestParams, file);
        params.add(uploadParam);
        // Exactly one file is queued, wrapped in a one-element array of lists for the task's start
        // method.
        uploadTask.start(new List[] { params });
    }

}
