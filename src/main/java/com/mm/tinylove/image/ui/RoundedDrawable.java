/*
 * Paints a bitmap through a BitmapShader, so the shape drawn (an oval or a rounded rectangle) is
 * filled with the picture. draw rebuilds the shader matrix from the current bounds, border width
 * and scale type on every call, which means bounds changes need no extra hook. The fluent setters
 * change one field and call invalidateSelf so the host redraws. drawableToBitmap turns an
 * arbitrary Drawable into the Bitmap this class needs.
 */
package com.mm.tinylove.image.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Draws a bitmap inside a rounded rectangle or an oval, with an optional black border.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * CLAMP repeats edge pixels wherever the shape reaches past the mapped bitmap, for example the
     * margins left by FIT_CENTER.
     */
    private final BitmapShader mShader;
    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    /**
     * Also the stroke width of mBorderPaint. Zero or less means no border is drawn.
     */
    private float mBorderWidth;
    private float mCornerRadius;
    private boolean mOval;
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;

    public RoundedDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mBitmapPaint.setShader(mShader);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is returned without drawing anything.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size (a ColorDrawable) become a 2x2 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 2);
        int height = Math.max(drawable.getIntrinsicHeight(), 2);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public RoundedDrawable setBorderWidth(float width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setCornerRadius(float radius) {
        mCornerRadius = radius;
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setOval(boolean oval) {
        mOval = oval;
        invalidateSelf();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        mRect.set(getBounds());
        // The border stroke is centred on the shape's edge, so insetting by half its width keeps
        // it inside the bounds. With 100x100 bounds and a 4px border, the shape spans 2..98.
        mRect.inset(mBorderWidth / 2, mBorderWidth / 2);
        RectF src = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        if (mScaleType == ImageView.ScaleType.CENTER_CROP) {
            // The larger ratio fills the shape and lets the other side overflow. Example: a
            // 200x100 bitmap into a 96x96 rect gives max(0.48, 0.96) = 0.96, so it is drawn
            // 192x96.
            float scale = Math.max(mRect.width() / src.width(), mRect.height() / src.height());
            mMatrix.setScale(scale, scale);
            // Centres the scaled bitmap on the rect. In that example the rect spans 2..98 with
            // centre 50, so x = 50 - 96 = -46 and y = 50 - 48 = 2, cropping 46px on each side.
            mMatrix.postTranslate(mRect.centerX() - src.width() * scale / 2, mRect.centerY() - src.height() * scale / 2);
        } else {
            // FIT_XY stretches to fill. Every other scale type except CENTER_CROP is treated as
            // FIT_CENTER.
            mMatrix.setRectToRect(src, mRect, mScaleType == ImageView.ScaleType.FIT_XY
                    ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER);
        }
        // The shader maps the bitmap in canvas coordinates, so the matrix positions the picture.
        // The shape drawn next only cuts it out.
        mShader.setLocalMatrix(mMatrix);
        if (mOval) {
            canvas.drawOval(mRect, mBitmapPaint);
        } else {
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mBitmapPaint);
        }
        // The border uses the same rect and radius as the fill, so it traces the fill's edge
        // exactly.
        if (mBorderWidth > 0) {
            if (mOval) {
                canvas.drawOval(mRect, mBorderPaint);
            } else {
                canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mBorderPaint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the picture fades. The border paint keeps its full alpha.
        mBitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the rounded corners and oval edges leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
