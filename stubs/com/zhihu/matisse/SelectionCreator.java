/**
 * Stand-in for Matisse 0.5.x (not served): SelectionCreator, the builder returned by
 * Matisse.choose(). forResult() starts the system picker (ACTION_GET_CONTENT) for the chosen
 * MIME types, allowing several items when maxSelectable > 1. The grid settings of Matisse's
 * own picker screen (countable, capture, spanCount, restrictOrientation, thumbnailScale,
 * imageEngine, showPreview) have no counterpart in the system picker and are accepted only.
 */
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class SelectionCreator {

    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;
    private int maxSelectable = 1;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes;
    }

    public SelectionCreator countable(boolean countable) {
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        if (maxSelectable < 1) {
            throw new IllegalArgumentException("maxSelectable must be greater than or equal to one");
        }
        this.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator spanCount(int spanCount) {
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        return this;
    }

    public SelectionCreator showPreview(boolean showPreview) {
        return this;
    }

    /** Starts the system picker; its result comes back to onActivityResult with requestCode. */
    public void forResult(int requestCode) {
        List<String> names = new ArrayList<>();
        boolean allImages = true;
        boolean allVideos = true;
        for (MimeType type : mimeTypes) {
            String name = type.toString();
            names.add(name);
            allImages &= name.startsWith("image/");
            allVideos &= name.startsWith("video/");
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(names.isEmpty() ? "*/*" : allImages ? "image/*" : allVideos ? "video/*" : "*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, names.toArray(new String[0]));
        if (maxSelectable > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        matisse.startActivityForResult(intent, requestCode);
    }
}
