/*
 * Clips everything the ImageView draws to a rounded rectangle the size of the view. The path is
 * rebuilt on every draw, so size changes need no extra handling. The radius comes from the
 * riv_corner_radius attribute when the view is inflated.
 */
package com.mm.tinylove.image.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mm.tinylove.R;

/**
 * An ImageView that clips its content to rounded corners (riv_corner_radius, 12px by default).
 */
public class RoundedImageView extends ImageView {

    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private float mCornerRadius = 12.0f;

    public RoundedImageView(Context context) {
        // Created in code, the view keeps the 12px default because no attributes are read.
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        // getDimension converts units such as dp to pixels. A missing attribute keeps the 12px
        // default.
        mCornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, mCornerRadius);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cleared first; otherwise each draw would add one more rectangle to the same path.
        mPath.reset();
        mRect.set(0, 0, getWidth(), getHeight());
        mPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        // The clip must be set before super.onDraw paints the drawable, or the corners would not
        // be cut.
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }
}
