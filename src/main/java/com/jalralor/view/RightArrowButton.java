/*
 * Builds a clickable row in code, with an optional image and a label on the left, a hint and a
 * gray right arrow on the right, and optional hairlines on top and bottom. Its looks come from the
 * RightArrowButton styleable, read by index in the constructor, and init then creates the child
 * views once. Only the hint can change afterward, through setHint.
 */
package com.jalralor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalralor.R;

public class RightArrowButton extends RelativeLayout {

    private int image;
    private int imageWidth;
    private int imageHeight;
    private boolean showEdge;
    private int edgeColor;
    private String text;
    private int textColor;
    private float textSize;
    private String hint;
    private int hintColor;
    private float hintSize;
    private float density;
    /**
     * Kept so setHint can update the text after construction; the other children are not stored.
     */
    private TextView tvHint;

    public RightArrowButton(Context context) {
        this(context, null);
    }

    public RightArrowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightArrowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DisplayMetrics metric = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metric);
        // Density scales the default text sizes and all margins from dp to pixels.
        density = metric.density;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RightArrowButton);
        try {
            image = typedArray.getResourceId(0, 0);
            // These defaults are raw pixels, so an unset size is 40 px on every screen, unlike the
            // text defaults below.
            imageWidth = typedArray.getDimensionPixelSize(1, 40);
            imageHeight = typedArray.getDimensionPixelSize(2, 40);
            showEdge = typedArray.getBoolean(3, false);
            edgeColor = typedArray.getColor(4, 0xaaaaaaaa);
            text = typedArray.getString(5);
            textColor = typedArray.getColor(6, 0xff555555);
            // The default is 18 × density pixels, 36 px at density 2.0, the same as 18 dp; sizes
            // are later applied with COMPLEX_UNIT_PX because they are already pixels.
            textSize = typedArray.getDimension(7, 18 * density);
            hint = typedArray.getString(8);
            hintColor = typedArray.getColor(9, 0xffaaaaaa);
            hintSize = typedArray.getDimension(10, 12 * density);
        } finally {
            // recycle sits in finally so the TypedArray is returned even if a read throws.
            typedArray.recycle();
        }
        init();
    }

    public void setHint(String hint) {
        this.hint = hint;
        if (this.tvHint != null) {
            tvHint.setText(hint);
        }
    }

    private void init() {
        // Makes the whole row take press states and click listeners, not only its children.
        setClickable(true);

        if (showEdge) {
            // Edges are added first, so the content groups are drawn over them.
            addEdge();
        }

        LinearLayout llLeft = new LinearLayout(getContext());
        llLeft.setOrientation(LinearLayout.HORIZONTAL);
        // Anchored left and filling the row's height, so the children's CENTER_VERTICAL centers
        // them in the row.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llLeft.setLayoutParams(layout);
        this.addView(llLeft);

        //image
        if (image != 0) {
            // Made only when an image resource was given; id 0 means none.
            ImageView iv1 = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageHeight);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins((int) (5 * density), 0, 0, 0);
            iv1.setLayoutParams(lp);
            iv1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv1.setImageResource(image);
            llLeft.addView(iv1);
        }

        //text
        TextView tvText = new TextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        // A 5 dp gap from the left edge or the image.
        lp.setMargins((int) (5 * density), 0, 0, 0);
        tvText.setText(text);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvText.setTextColor(textColor);
        tvText.setLayoutParams(lp);
        llLeft.addView(tvText);

        LinearLayout llRight = new LinearLayout(getContext());
        llRight.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams layout1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Anchored right; the hint comes first and the arrow sits at the outer edge.
        layout1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llRight.setLayoutParams(layout1);
        this.addView(llRight);

        //hint
        tvHint = new TextView(getContext());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.CENTER_VERTICAL;
        lp1.setMargins(0, 0, (int) (5 * density), 0);
        // A null hint leaves the view empty until setHint supplies one.
        tvHint.setText(hint);
        tvHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintSize);
        tvHint.setTextColor(hintColor);
        tvHint.setLayoutParams(lp1);
        llRight.addView(tvHint);

        //arrow
        ImageView ivArrow = new ImageView(getContext());
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_VERTICAL;
        // A 2 dp gap after the hint and 5 dp before the right edge.
        lp2.setMargins((int) (2 * density), 0, (int) (5 * density), 0);
        ivArrow.setLayoutParams(lp2);
        ivArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivArrow.setImageResource(R.drawable.arrow_right_gray);
        llRight.addView(ivArrow);
    }

    private void addEdge() {
        TextView topEdge = new TextView(getContext());
        // Half a dp thick, truncated to whole pixels; at density 2.0 that is 1 px.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 0.5));
        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topEdge.setLayoutParams(layout);
        // A TextView with only a background color serves as a plain colored strip.
        topEdge.setBackgroundColor(edgeColor);
        addView(topEdge);

        TextView bottomEdge = new TextView(getContext());
        RelativeLayout.LayoutParams layout1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (density * 0.5));
        layout1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomEdge.setLayoutParams(layout1);
        bottomEdge.setBackgroundColor(edgeColor);
        addView(bottomEdge);
    }
}
