package com.cyvotra.autodet.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the avatar to a circle.
 */
public class PicassoCircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = CircleTransform.circleCrop(source);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle";
    }
}
