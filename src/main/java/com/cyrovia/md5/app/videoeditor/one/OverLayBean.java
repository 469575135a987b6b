/*
 * A serializable holder of overlay settings: video and picture opacity, whether a picture overlay
 * is needed, whether the video is picked at random, a location text and a padding distance. A new
 * instance starts with video 55, picture 54, both flags true, a decoded location and padding 0.
 */
package com.cyrovia.md5.app.videoeditor.one;

import app.core.StringDecoder;

import java.io.Serializable;

public class OverLayBean implements Serializable {
    /**
     * Has no default and stays null until setVideoPath is called.
     */
    private String videoPath;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    /**
     * OverlayBsDg writes both opacity values as raw seek bar progress.
     */
    public int getVideoProgress() {
        return videoProgress;
    }

    public void setVideoProgress(int videoProgress) {
        this.videoProgress = videoProgress;
    }

    public boolean isNeedPic() {
        return isNeedPic;
    }

    public void setNeedPic(boolean needPic) {
        isNeedPic = needPic;
    }

    public int getPicProgress() {
        return picProgress;
    }

    public void setPicProgress(int picProgress) {
        this.picProgress = picProgress;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isRandom() {
        return isRandom;
    }

    /**
     * OverlayBsDg sets this to true when its random radio button is checked, and to false for any
     * other choice.
     */
    public void setRandom(boolean random) {
        isRandom = random;
    }

    ///*  视频透明度  */
    private int videoProgress = 55;
    ///*  图片透明度  */
    private int picProgress = 54;
    ///*  是否需要贴片  */
    private boolean isNeedPic = true;
    ///*  是否随机视频  */
    private boolean isRandom = true;
    /*  贴片位置  */
    private String location = StringDecoder.decode(new byte[]{}, new byte[]{});
    /*  距离  */
    private int padding;

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }
}
