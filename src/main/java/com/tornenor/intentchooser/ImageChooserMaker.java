package com.tornenor.intentchooser;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.tornenor.intentchooser.selectphoto.ImageChooser;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one chooser Intent over the added image sources and reads the picked images back.
 */
public class ImageChooserMaker {
    private final List<Intent> intents = new ArrayList<>();

    public static ImageChooserMaker newChooser(Context context) {
        return new ImageChooserMaker();
    }

    public ImageChooserMaker add(ImageChooser chooser) {
        intents.add(chooser.getIntent());
        return this;
    }

    public Intent create(String title) {
        Intent chooser = Intent.createChooser(intents.get(0), title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.subList(1, intents.size()).toArray(new Parcelable[0]));
        return chooser;
    }

    /**
     * The picked images: several from the clip data, or the one in the data Uri.
     */
    public static List<Uri> getPickMultipleImageResultUris(Context context, Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
}
