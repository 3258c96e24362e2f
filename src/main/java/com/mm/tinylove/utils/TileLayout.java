/*
 * Flows non-GONE children left to right and wraps to a new row when the next child would pass the
 * inner width. onMeasure measures each child, counts the wraps and stores the tallest child plus
 * its vertical spacing in maxRowMeasureHeight. onLayout repeats the same wrap test and steps rows
 * by that stored height, so it relies on a measure pass having run first. Both passes cast each
 * child's params to this class's LayoutParams without a check.
 */
package com.mm.tinylove.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileLayout extends ViewGroup {

	static Logger LOG = LoggerFactory.getLogger(TileLayout.class);

	/**
	 * Written by onMeasure and read by onLayout; it is zero until the first measure.
	 */
	private int maxRowMeasureHeight;

	public TileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TileLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width must be bounded because its size is the wrap limit; the assert only fires when
		// assertions are enabled.
		assert (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED);
		int vaildWidth = MeasureSpec.getSize(widthMeasureSpec)
				- getPaddingLeft() - getPaddingRight();
		int vaildHeight = MeasureSpec.getSize(heightMeasureSpec)
				- getPaddingTop() - getPaddingBottom();

		int childCount = getChildCount();
		int curMeasureHeight = 0;
		int wraps = 0;
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		for (int i = 0; i < childCount; i++) {
			final View at = getChildAt(i);

			if (at.getVisibility() != View.GONE) {
				at.measure(MeasureSpec.makeMeasureSpec(vaildWidth,
						MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
						vaildHeight, MeasureSpec.UNSPECIFIED));

				LayoutParams atLayoutParams = (LayoutParams) at
						.getLayoutParams();
				final int width = at.getMeasuredWidth();
				// The max runs over all children and is never reset per row, so every row is
				// spaced by the tallest child of all, as onLayout steps them.
				curMeasureHeight = Math.max(
						curMeasureHeight,
						at.getMeasuredHeight()
								+ atLayoutParams.vertical_spacing);
				// paddingLeft starts at the left padding while vaildWidth excludes it. With no
				// padding, an inner width of 300, spacing of 10 and three children of 100, the
				// cursor goes 0, 110, 220. Then 220+100 = 320 > 300, so the third child wraps and
				// wraps becomes 1, giving two rows.
				if (paddingLeft + width > vaildWidth) {
					paddingLeft = getPaddingLeft();
					wraps++;
				}
				paddingLeft += width + atLayoutParams.horizontal_spacing;
			}
		}

		maxRowMeasureHeight = curMeasureHeight;
		// The rows above the last and the bottom padding: paddingTop + curMeasureHeight is the
		// content height.
		paddingTop += wraps * curMeasureHeight + getPaddingBottom();
		int measuredLayoutHeight;
		// UNSPECIFIED takes the content height, AT_MOST the smaller of content and given height,
		// and EXACTLY the given height. The content height includes the padding.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			measuredLayoutHeight = paddingTop + curMeasureHeight;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			measuredLayoutHeight = MeasureSpec.getSize(heightMeasureSpec);
			if (paddingTop + curMeasureHeight < MeasureSpec.getSize(heightMeasureSpec)) {
				measuredLayoutHeight = paddingTop + curMeasureHeight;
			}
		} else {
			measuredLayoutHeight = MeasureSpec.getSize(heightMeasureSpec);
		}

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredLayoutHeight);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children without params get 1 pixel of horizontal and vertical spacing.
		return new LayoutParams(1, 1);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = this.getChildCount();

		// Rows wrap at the inner width, as onMeasure counts them.
		int width = r - l - getPaddingLeft() - getPaddingRight();
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		for (int i = 0; i < childCount; i++) {
			final View childAt = getChildAt(i);
			if (childAt.getVisibility() != View.GONE) {
				final int measuredWidth = childAt.getMeasuredWidth();
				final int measuredHeight = childAt.getMeasuredHeight();
				final LayoutParams layoutParams = (LayoutParams) childAt
						.getLayoutParams();
				if (paddingLeft + measuredWidth > width) {
					paddingLeft = getPaddingLeft();
					paddingTop += maxRowMeasureHeight;
				}
				childAt.layout(paddingLeft, paddingTop, paddingLeft
						+ measuredWidth, paddingTop + measuredHeight);
				// Spacing is added after every child, including the last in a row; past a row's
				// end it only feeds the next child's wrap test.
				paddingLeft += measuredWidth + layoutParams.horizontal_spacing;
			}
		}
	}

	/**
	 * Holds the spacing in pixels that is added after a child's width and below its height. The
	 * base width and height are zero, and neither layout reads them, since children are measured
	 * from the inner width alone.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public final int horizontal_spacing;
		public final int vertical_spacing;

		public LayoutParams(int horizontal_spacing, int vertical_spacing) {
			super(0, 0);
			this.horizontal_spacing = horizontal_spacing;
			this.vertical_spacing = vertical_spacing;
		}
	}
}
