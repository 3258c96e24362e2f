/*
 * A plain ImageView subclass whose three constructors only pass their arguments to ImageView, so
 * it behaves exactly like ImageView.
 */
package com.mm.tinylove.image.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that shows mood photos loaded by the ImageFetcher.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
