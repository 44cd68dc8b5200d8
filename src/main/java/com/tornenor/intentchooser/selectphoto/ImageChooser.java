package com.tornenor.intentchooser.selectphoto;

import android.content.Intent;

/**
 * A source of images for ImageChooserMaker: the gallery, several images at once when allowed.
 */
public class ImageChooser {
    private final boolean allowMultiple;

    public ImageChooser(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
    }

    public Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        return intent;
    }
}
