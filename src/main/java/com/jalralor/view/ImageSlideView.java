/*
 * Shows an endlessly looping image carousel with a row of dot indicators and optional timed
 * advancing. Callers fill it with addItem and then call init, which builds one dot per item,
 * attaches an adapter that reports Integer.MAX_VALUE pages and maps each position back to an item
 * by remainder, and jumps to the middle of that range. A single-thread scheduler bumps the shared
 * currentItem counter and posts to a handler, which moves the pager on the thread that built the
 * view. Touches, detaching and restarts stop and recreate that scheduler, and page changes write
 * the visible position back into currentItem and recolor the dots.
 */
package com.jalralor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalralor.R;
import com.jalralor.utils.CherryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("HandlerLeak")
public class ImageSlideView extends FrameLayout implements View.OnClickListener {
    //图片滚动当前图片下标
    private int currentItem = 0;
    //定义指示点容器
    private LinearLayout llDotContainer;
    //自动播放图片
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Stays null until init runs with at least one item; attaching and touch handling check it
     * before starting playback.
     */
    private ViewPager viewPager;
    //滚动间隔时间，秒
    private int interval = 10;
    //是否自动播放图片
    private boolean autoPlay = true;
    /**
     * Width divided by height, as onMeasure applies it; 0 turns the aspect sizing off.
     */
    private float ratio = 0;
    /**
     * Order here is page order and dot order. Dots are built only in init, so items added later
     * need another init call.
     */
    private List<PageItem> itemList = new ArrayList<PageItem>();
    /**
     * Screen density, used to turn the dot sizes given in dp into pixels.
     */
    private float density;
    private Context context;

    public ImageSlideView(Context context) {
        this(context, null);
    }

    public ImageSlideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageSlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageSlideView);
            // Index 0 of the ImageSlideView styleable; the default 0 leaves both dimensions to the
            // parent.
            ratio = typedArray.getFloat(0, 0);
            typedArray.recycle();
        }
        DisplayMetrics metric = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metric);
        density = metric.density;

        if (attrs != null) {
            // Read as plain attributes with no namespace, falling back to true and 10 seconds when
            // absent.
            autoPlay = attrs.getAttributeBooleanValue(null, "autoPlay", true);
            interval = attrs.getAttributeIntValue(null, "interval", 10);
        }

        // The inflated layout has to supply R.id.dot_container and R.id.viewPager, since both are
        // looked up by id.
        LayoutInflater.from(context).inflate(R.layout.view_image_slide, this, true);
        //小圆点指示器
        this.llDotContainer = (LinearLayout) findViewById(R.id.dot_container);
    }

    /**
     * Each call shuts down any previous executor and creates a new one. The first advance comes a
     * full interval after starting, then one every interval seconds.
     */
    private void startPlay() {
        stopPlay();
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The task runs off the UI thread; it only bumps the counter and hands the page change to
        // handler.
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), interval, interval, TimeUnit.SECONDS);
    }

    private void stopPlay() {
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            // shutdown cancels further periodic runs, but a run already in progress finishes, so
            // at most one more advance can arrive.
            scheduledExecutorService.shutdown();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before init, viewPager is null and no timer starts here; init starts it instead.
        if (autoPlay && viewPager != null) {
            startPlay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer stops whenever the view leaves the window, and a later attach restarts it.
        stopPlay();
        super.onDetachedFromWindow();
    }

    public void init(Context context) {
        // With no items init does nothing, leaving any earlier pager and dots as they were.
        if (!itemList.isEmpty()) {
            // Clearing first lets repeated init calls rebuild the dots instead of appending a
            // second row.
            llDotContainer.removeAllViews();
            for (PageItem pi : this.itemList) {
                addDot(pi);
            }
            //ViewPager
            viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.setFocusable(true);
            viewPager.setAdapter(new MyPagerAdapter());
            viewPager.setOnPageChangeListener(new MyPageChangeListener());
            // 从中间位置开始，便于向两侧循环滑动
            viewPager.setCurrentItem(itemList.size() * 10000, true);
            if (autoPlay) {
                startPlay();
            }
        }
    }

    /**
     * index is a raw pager position, not an item index; pages are mapped to items by position
     * modulo the item count.
     */
    public void setCurrentPage(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index, true);
        }
    }

    public void addItem(PageItem pageItem) {
        // Only stores the item; dots and paging reflect it after init.
        this.itemList.add(pageItem);
    }

    public void clearItem() {
        // Existing dots and the pager are left alone; refill and call init again to rebuild them.
        this.itemList.clear();
    }

    private View getPage(final PageItem pageItem) {
        ImageView view = new ImageView(context);
        view.setScaleType(pageItem.scaleType);
        // A source other than the three constants yields an empty ImageView.
        if (pageItem.imageSource == PageItem.SOURCE_RESOURCE) {
            view.setImageResource(pageItem.imageResId);
        } else if (pageItem.imageSource == PageItem.SOURCE_HTTP) {
            CherryUtils.loadHttpImage(pageItem.urlPath, view, Integer.MAX_VALUE, true, null, -1, null);
        } else if (pageItem.imageSource == PageItem.SOURCE_FILE) {
            CherryUtils.loadFileImage(pageItem.urlPath, view, Integer.MAX_VALUE, true, null, -1, null);
        }
        return view;
    }

    private void addDot(PageItem pageItem) {
        ImageView ivDot = new ImageView(context);
        // Each dot is 8 dp square with 2 dp on every side; at density 2.0 that is 16 px with 4 px
        // margins. Its color is set later in onPageSelected.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (density * 8), (int) (density * 8));
        int margin = (int) (density * 2);
        lp.setMargins(margin, margin, margin, margin);
        ivDot.setLayoutParams(lp);
        llDotContainer.addView(ivDot);
        // The item keeps its dot so onPageSelected can recolor it by index.
        pageItem.ivDot = ivDot;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Pauses the timer on touch down and restarts it on up or cancel. The event is always passed on, so the
     * pager still gets the gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //停止图片轮播
                stopPlay();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //重新开启图片轮播
                if (autoPlay && viewPager != null) {
                    startPlay();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingLeft() - getPaddingRight();

        // With an exact width and a nonzero ratio the height becomes exact at width / ratio,
        // rounded: width 300 and ratio 1.5 give 200.5, truncated to 200.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY && ratio != 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / ratio + 0.5f), MeasureSpec.EXACTLY);
        } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY && ratio != 0) {
            // The mirror case: an exact height of 200 with ratio 1.5 gives an exact width of 300.
            // When both or neither side is exact, the specs pass through unchanged.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * ratio + 0.5f), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * One slide: imageSource picks whether imageResId or urlPath is used, scaleType is applied in
     * getPage, data is an arbitrary payload, and the listener gets the page's clicks.
     */
    public static class PageItem {

        public static final int SOURCE_RESOURCE = 1;
        public static final int SOURCE_HTTP = 2;
        public static final int SOURCE_FILE = 3;
        public Object data;
        public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        /**
         * Filled in by addDot and null until init has built the dots.
         */
        public ImageView ivDot;
        public int imageSource;
        public int imageResId;
        public String urlPath;
        private PageItemClickListener itemClickListener;

        public PageItem(int imageSource, int imageResId, String urlPath, Object data) {
            super();
            this.imageSource = imageSource;
            this.imageResId = imageResId;
            this.urlPath = urlPath;
            this.data = data;
        }

        public PageItemClickListener getItemClickListener() {
            return itemClickListener;
        }

        public void setItemClickListener(PageItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public interface PageItemClickListener {
            void onItemClick(PageItem pageItem);
        }

    }

    /**
     * 轮播切换任务
     */
    private class SlideShowTask implements Runnable {

        @Override
        public void run() {
            // viewPager is non-null here, because every startPlay call happens only after init has
            // assigned it.
            synchronized (viewPager) {
                currentItem++;
                // The empty message is only a signal; handleMessage reads currentItem itself, so
                // bumps made before it runs collapse into the latest value.
                handler.obtainMessage().sendToTarget();
            }
        }

    }

    /**
     * Created with the looper of the thread constructing the view, normally the UI thread, so page
     * moves happen there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            viewPager.setCurrentItem(currentItem, true);
        }
    };

    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reporting the largest int makes the pager act endless; instantiateItem maps each
            // position back to an item.
            return Integer.MAX_VALUE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are not reused; a later visit builds a fresh ImageView and loads its image
            // again.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (itemList.size() == 0) {
                view = null;
            } else {
                // Position 30001 with 3 items maps to item 1.
                final int p = position % itemList.size();
                final PageItem item = itemList.get(p);
                view = getPage(itemList.get(p));
                // The listener is looked up at click time, so one set after the page exists still
                // takes effect.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (item.getItemClickListener() != null) {
                            item.getItemClickListener().onItemClick(item);
                        }
                    }
                });
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * True after settling and false once a drag starts; read when the pager goes idle.
         */
        boolean isAutoPlay = false;

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // Cases 1, 2 and 0 are ViewPager's SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING and
            // SCROLL_STATE_IDLE.
            switch (arg0) {
                case 1:// 手势滑动，暂停自动切换
                    isAutoPlay = false;
                    break;
                case 2:// 界面切换
                    isAutoPlay = true;
                    break;
                case 0:// 滑动结束，即切换完毕或者加载完毕
                    // 滑到最前端时跳回中间位置
                    if (viewPager.getCurrentItem() == 0 && isAutoPlay) {
                        viewPager.setCurrentItem(itemList.size() * 10000);
                    }
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int pos) {
            // Keeps the timer's counter in step with the visible page, so autoplay continues from
            // wherever the user swiped to. The dot at pos % size turns black and all the others
            // turn white. With no items (cleared and not yet filled) there is no dot to recolor.
            currentItem = pos;
            for (int i = 0; i < itemList.size(); i++) {
                if (i == pos % itemList.size()) {
                    itemList.get(i).ivDot.setBackgroundResource(R.drawable.dot_black);
                } else {
                    itemList.get(i).ivDot.setBackgroundResource(R.drawable.dot_white);
                }
            }
        }

    }
}
