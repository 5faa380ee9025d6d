/*
 * onMeasure and onLayout walk the children with the same line-break rule, so the lines laid out
 * are the ones measured. onLayout closes each line through layoutLine, which places the children
 * of that index range. GONE children are skipped everywhere. The layout-params overrides give
 * every child a FlowLayout.LayoutParams, which the casts need.
 */
package com.jalralor.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next one no longer fits.
 * Within a line, each child is placed by the vertical part of its LayoutParams.gravity.
 */
public class FlowLayout extends ViewGroup {

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public int gravity = Gravity.NO_GRAVITY;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		/**
		 * Built from XML, it takes only what MarginLayoutParams reads; gravity keeps NO_GRAVITY,
		 * which layoutLine places at the top.
		 */
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit, every child stays on one line.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int width = 0, height = 0, lineWidth = 0, lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// lineWidth > 0 lets a child wider than the line get a line of its own instead of
			// leaving an empty line before it. With maxWidth 300 and three children 120 wide, the
			// third starts a second line: the width is 240 and the height is the sum of both
			// lines' tallest children.
			if (lineWidth > 0 && lineWidth + cw > maxWidth) {
				width = Math.max(width, lineWidth);
				height += lineHeight;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += cw;
			lineHeight = Math.max(lineHeight, ch);
		}
		width = Math.max(width, lineWidth);
		height += lineHeight;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int lineStart = 0, lineWidth = 0, lineHeight = 0, top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			if (lineWidth > 0 && lineWidth + cw > maxWidth) {
				layoutLine(lineStart, i, top, lineHeight);
				top += lineHeight;
				lineStart = i;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += cw;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
		}
		// The last line has no following child to close it, so it is laid out after the loop.
		layoutLine(lineStart, getChildCount(), top, lineHeight);
	}

	private void layoutLine(int start, int end, int top, int lineHeight) {
		int left = getPaddingLeft();
		for (int i = start; i < end; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// space is the room the child leaves in its line: with lineHeight 60 and a 40 px child
			// without margins, CENTER_VERTICAL puts it 10 px down and BOTTOM 20 px.
			int space = lineHeight - child.getMeasuredHeight() - lp.topMargin - lp.bottomMargin;
			int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
			int y = top + lp.topMargin + (vertical == Gravity.CENTER_VERTICAL ? space / 2 : vertical == Gravity.BOTTOM ? space : 0);
			int x = left + lp.leftMargin;
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			left = x + child.getMeasuredWidth() + lp.rightMargin;
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// When a child is added with params of another type, ViewGroup replaces them through
		// generateLayoutParams(ViewGroup.LayoutParams), so the casts in measure and layout hold.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
