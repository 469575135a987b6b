/*
 * Serializable value carried as an intent extra into CutVideoActivity, where mHintId chooses the
 * editing mode and the screen title.
 */
package com.cyrovia.md5.app.videoeditor;

import java.io.Serializable;

public class DemoInfo implements Serializable {

    public final int mHintId;
    public final int mTextId;
    public final boolean isOutVideo;
    public final boolean isOutAudio;

    public DemoInfo(int hintId, int textId, boolean isOutVideo, boolean isOutAudio) {
        mHintId = hintId;
        mTextId = textId;
        this.isOutVideo = isOutVideo;
        this.isOutAudio = isOutAudio;
    }
}
