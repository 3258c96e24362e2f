package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the crop library's CropImageIntentBuilder (not served by any registry): only what
 * the app calls. Builds the explicit intent for {@link CropImage}.
 */
public class CropImageIntentBuilder {
    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private Uri sourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, CropImage.class).setData(sourceImage)
                .putExtra("outputX", outputX).putExtra("outputY", outputY)
                .putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
    }
}
