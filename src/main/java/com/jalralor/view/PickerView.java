/*
 * Keeps the chosen index in selected and the unfinished drag in offset. onTouchEvent moves
 * selected by one each time offset passes half an item, onDraw lays the items out around the
 * centre shifted by offset, and lifting the finger clears offset and reports the selected text.
 */
package com.jalralor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of texts: dragging it up or down moves the selection, and letting go reports the text
 * now in the middle.
 */
public class PickerView extends View {

	public interface onSelectListener {
		void onSelect(String text);
	}

	private static final int VISIBLE_ITEMS = 5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float textSize;
	private final float itemHeight;
	private List<String> data = new ArrayList<String>();
	private int selected;
	private float offset;
	private float lastY;
	private onSelectListener selectListener;

	public PickerView(Context context) {
		this(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		textSize = 24 * density;
		itemHeight = 36 * density;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
	}

	public void setData(List<String> data) {
		this.data = data;
		// Starts on the middle item: 5 items select index 2, while an empty list selects 0 and
		// then draws and reports nothing.
		selected = data.size() / 2;
		invalidate();
	}

	public void setSelected(int index) {
		selected = index;
		offset = 0;
		invalidate();
	}

	public void setOnSelectListener(onSelectListener listener) {
		selectListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (textSize * 3), widthMeasureSpec),
				resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// One item beyond the visible five is drawn on each side, so items sliding in during a
		// drag show.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = selected + i;
			if (index < 0 || index >= data.size()) {
				continue;
			}
			float y = cy + i * itemHeight + offset;
			// near is 1 at the centre and falls to 0 half the view's height away, scaling the text
			// from full size down to 60% and the alpha from 255 down to 80.
			float near = 1 - Math.min(1f, Math.abs(y - cy) / cy);
			paint.setTextSize(textSize * (0.6f + 0.4f * near));
			paint.setAlpha((int) (80 + 175 * near));
			// Moving the baseline by half of ascent plus descent centres the text on y.
			canvas.drawText(data.get(index), cx, y - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			// A downward drag shows earlier items: with itemHeight 72, an offset of 100 selects
			// one item earlier and leaves 28. At either end the loops stop and offset just grows.
			while (offset > itemHeight / 2 && selected > 0) {
				selected--;
				offset -= itemHeight;
			}
			while (offset < -itemHeight / 2 && selected < data.size() - 1) {
				selected++;
				offset += itemHeight;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			if (selectListener != null && selected < data.size()) {
				selectListener.onSelect(data.get(selected));
			}
			break;
		}
		return true;
	}
}
